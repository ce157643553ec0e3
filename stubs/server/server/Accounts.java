package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users: sign-up with a one-time code (there is no SMS gateway: the code is shown on the
 * server's console instead of being texted), log in, and the profile, password and photo updates.
 * Absent profile values go out as JSON null, which the app reads as "null".
 */
public class Accounts {
    static final String INVALID_USER = "Invalid user. Please log in again.";
    static final String PHOTOS = "sites/default/files/imagecache/profile_picture/";
    private static final String[] PROFILE = {"fname", "mname", "lname", "mobile", "email", "aemail",
            "nickname", "gender", "dob", "country", "photo_url", "type"};
    private final ReplacementServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    /** Users by username; each holds password, uid, user_token and the profile columns. */
    public final Map<String, Map<String, String>> users = new HashMap<>();
    /** Sign-ups waiting for their code, by uid: otp, mobile, email, nickname. */
    public final Map<String, String[]> pending = new HashMap<>();

    Accounts(ReplacementServer server) {
        this.server = server;
        server.add("register_user.php", this::registerUser);
        server.add("varify_otp.php", this::verifyOtp);
        server.add("login.php", this::login);
        server.add("update_email_password.php", this::updateEmailPassword);
        server.add("update_profile_details.php", this::updateProfileDetails);
        server.add("upload_profile_photo.php", this::uploadPhoto);
        server.add("update_profile_photo.php", this::updatePhoto);
    }

    private String registerUser(ReplacementServer.Request r) {
        String mobile = r.field("mobile_number");
        for (Map<String, String> user : users.values()) {
            if (mobile.equals(user.get("mobile"))) return answer(0, "This mobile number is already registered.");
        }
        String otp = String.format("%06d", random.nextInt(1_000_000));
        pending.put(r.field("uid"), new String[]{otp, mobile, r.field("email"), r.field("nickname")});
        ReplacementServer.log("one-time code for " + mobile + ": " + otp);
        return answer(1, "A verification code has been sent to " + mobile + ".");
    }

    private String verifyOtp(ReplacementServer.Request r) {
        String[] wait = pending.get(r.field("uid"));
        if (wait == null || !wait[0].equals(r.field("otp")) || !wait[1].equals(r.field("mobile_number"))) {
            return answer(0, "The verification code is not valid.");
        }
        pending.remove(r.field("uid"));
        String base = wait[3].toLowerCase().replaceAll("[^a-z0-9]", ""), username = base;
        for (int n = 2; users.containsKey(username); n++) username = base + n;
        Map<String, String> user = new HashMap<>();
        for (String column : PROFILE) user.put(column, null);
        user.put("mobile", wait[1]);
        user.put("email", wait[2]);
        user.put("nickname", wait[3]);
        user.put("uid", r.field("uid"));
        user.put("password", Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 8));
        users.put(username, user);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", 1);
        out.put("message", "Registration successful.");
        out.put("username", username);
        out.put("password", user.get("password"));
        return gson.toJson(out);
    }

    private String login(ReplacementServer.Request r) {
        Map<String, String> user = users.get(r.field("username"));
        if (user == null || !user.get("password").equals(r.fields.get("password"))) return "Invalid username or password.";
        user.put("user_token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        Map<String, String> out = new LinkedHashMap<>();
        out.put("uid", user.get("uid"));
        out.put("user_token", user.get("user_token"));
        for (String column : PROFILE) out.put(column, user.get(column));
        return gson.toJson(out);
    }

    /** The signed-in user that the request's uid and usertoken name, or null. */
    Map<String, String> user(ReplacementServer.Request r) {
        String uid = r.headers.getOrDefault("uid", r.field("UID"));
        for (Map<String, String> user : users.values()) {
            if (uid.equals(user.get("uid")) && user.get("user_token") != null
                    && user.get("user_token").equals(r.headers.get("usertoken"))) return user;
        }
        return null;
    }

    /** An empty answer means the update was made. */
    private String updateEmailPassword(ReplacementServer.Request r) {
        Map<String, String> user = user(r);
        if (user == null) return INVALID_USER;
        if (r.field("PASSWORD").isEmpty()) return "Please insert Password";
        user.put("email", r.field("EMAIL"));
        user.put("password", r.fields.get("PASSWORD"));
        return "";
    }

    private String updateProfileDetails(ReplacementServer.Request r) {
        Map<String, String> user = user(r);
        if (user == null) return INVALID_USER;
        user.put("aemail", r.field("AEMAIL"));
        user.put("nickname", r.field("NNAME"));
        user.put("gender", r.field("GENDER"));
        user.put("dob", r.field("DOB"));
        return "";
    }

    private String uploadPhoto(ReplacementServer.Request r) {
        Object[] file = r.uploads.get("uploaded_file");
        if (user(r) == null) return INVALID_USER;
        if (file == null) return "No file was uploaded.";
        server.files.put(PHOTOS + file[0], (byte[]) file[1]);
        return "success";
    }

    private String updatePhoto(ReplacementServer.Request r) {
        Map<String, String> user = user(r);
        if (user == null) return "";
        if (!server.files.containsKey(PHOTOS + r.field("FNAME"))) return "";
        user.put("photo_url", ReplacementServer.BASE + r.field("FPATH"));
        return "Profile photo updated.";
    }

    private String answer(int result, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", result);
        out.put("message", message);
        return gson.toJson(out);
    }
}
