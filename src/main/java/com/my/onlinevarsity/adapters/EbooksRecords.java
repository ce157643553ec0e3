package com.my.onlinevarsity.adapters;

import java.io.Serializable;

/**
 * One e-book of the ebooks table, handed to the book's screens as the "BookObject" extra.
 */
public class EbooksRecords implements Serializable {
    public String title, nId, url_path, img_path, timestamp, brand, status;

    public EbooksRecords(String title, String nId, String url_path, String img_path, String timestamp, String brand, String status) {
        this.title = title;
        this.nId = nId;
        this.url_path = url_path;
        this.img_path = img_path;
        this.timestamp = timestamp;
        this.brand = brand;
        this.status = status;
    }
}
