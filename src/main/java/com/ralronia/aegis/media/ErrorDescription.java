package com.ralronia.aegis.media;

/**
 * An error the player reports: the library's error code, a message, and the HTTP status of the
 * request that failed (-1 when no HTTP request was involved).
 */
public class ErrorDescription {
    public final int errorCode;
    public final String errorMsg;
    public final int httpStatusCode;

    public ErrorDescription(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMsg + (httpStatusCode > 0 ? " (HTTP " + httpStatusCode + ")" : "");
    }
}
