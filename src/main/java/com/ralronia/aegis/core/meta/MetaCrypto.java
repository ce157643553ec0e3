package com.ralronia.aegis.core.meta;

import android.util.Base64;

import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.core.util.TrackUtil;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's encoding between the player and the video service, the same on both sides.
 * <ul>
 * <li>A playbackInfo, as the service issues it, is URL-safe base64 of a UTF-8 JSON object that
 * names the video ("videoId").</li>
 * <li>The meta request carries it in its path as that JSON again in URL-safe base64 without
 * padding, URL-escaped; the otp goes with the request (see MetaFetcher#metaUrl).</li>
 * <li>An encrypted licence URL is URL-safe base64 of a 16-byte IV followed by the URL encrypted
 * with AES/CBC/PKCS5Padding, under the first 16 bytes of the SHA-256 of the otp (or signature).</li>
 * </ul>
 */
public final class MetaCrypto {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * The JSON object a playbackInfo holds. A playbackInfo that is not base64 throws
     * IllegalArgumentException.
     */
    public static JSONObject readPlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        if (playbackInfo == null) throw new JSONException("no playbackInfo");
        return new JSONObject(new String(Base64.decode(playbackInfo, FLAGS), "UTF-8"));
    }

    /**
     * The playbackInfo in the form the meta request's path carries.
     */
    public static String encryptPlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        JSONObject info = readPlaybackInfo(playbackInfo);
        return URLEncoder.encode(Base64.encodeToString(info.toString().getBytes("UTF-8"), FLAGS), "UTF-8");
    }

    /**
     * The key the params' encrypted values open with.
     */
    public static SecretKey keyOf(VdoInitParams params) {
        String secret = params.otp != null ? params.otp : String.valueOf(params.signature);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens an encrypted value; one that does not open under the key throws
     * IllegalArgumentException.
     */
    public static String decrypt(String encrypted, SecretKey key) throws UnsupportedEncodingException {
        byte[] data = Base64.decode(encrypted, FLAGS);
        if (data.length <= 16) throw new IllegalArgumentException("encrypted value too short");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }

    /**
     * The media the meta describes for these params: offline params name their media id, online
     * ones give it through their playbackInfo.
     */
    public static MediaInfo parseMediaInfo(String meta, VdoInitParams params) throws UnsupportedEncodingException, JSONException {
        String mediaId = params.mediaId != null ? params.mediaId : TrackUtil.encodePlaybackInfo(params.playbackInfo);
        return new MediaInfo(mediaId, new VideoMeta(meta).getTitle());
    }
}
