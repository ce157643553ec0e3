package com.my.onlinevarsity.entities.response;

/**
 * The answer of register_user.php and varify_otp.php: result 1 on success, a message to show, and
 * after verification the username and password the server made.
 */
public class RegisterUserResponse {
    private int result;
    private String message;
    private String username;
    private String password;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
