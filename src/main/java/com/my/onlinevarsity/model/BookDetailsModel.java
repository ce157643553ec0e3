package com.my.onlinevarsity.model;

import java.util.List;

/**
 * One component of a book (its title and details: a path, a URL or a text); as the server's
 * answer, its code (200 when found) and the components in data.
 */
public class BookDetailsModel {
    private int code;
    private String title;
    private String details;
    private List<BookDetailsModel> data;

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public List<BookDetailsModel> getData() {
        return data;
    }
}
