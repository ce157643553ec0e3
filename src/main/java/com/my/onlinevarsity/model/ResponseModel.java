package com.my.onlinevarsity.model;

/**
 * The server's answer to a submitted query: code "200" means it was taken, else message says why not.
 */
public class ResponseModel {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
