/*
 * Turns an error's code into a message for the user. Related codes share one sentence, and unknown
 * codes get a generic one. Every message ends with the code in brackets and a retry hint.
 */
package com.ralronia.aegis.core.error;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * The message shown to the user for an error, by its code.
 */
public final class ErrorMessageProvider {

    /**
     * error must not be null. Only its errorCode picks the text.
     */
    public static String getMessage(ErrorDescription error) {
        String message;
        switch (error.errorCode) {
            case 1220:
                message = "This video cannot be played on this device";
                break;
            case 2013:
            case 2018:
                message = "This video's playback session has expired";
                break;
            case 3103:
            case 3104:
            case 3105:
                message = "The video's details could not be read";
                break;
            case 4101:
                message = "The video's playback parameters are not valid";
                break;
            case 5122:
                message = "The video service refused this video (wrong or expired OTP)";
                break;
            case 5123:
                message = "The video service had an error";
                break;
            case 5120:
            case 5124:
                message = "The video service cannot be reached";
                break;
            default:
                message = "The video could not be played";
        }
        // For example, code 2018 gives "This video's playback session has expired (2018). Tap to
        // try again.", and code 7 gives the default sentence followed by (7).
        return message + " (" + error.errorCode + "). Tap to try again.";
    }
}
