package com.my.onlinevarsity.adapters;

/**
 * One event as the events table holds it. Fragment_Events stores the date ("d1" or "d1 - d2") as
 * the title, the event's name as the details and the start and end times as fdate and tdate.
 */
public class EventsRecords {
    public String title, details, img_path, fdate, tdate, timestamp, brand, status;

    public EventsRecords(String title, String details, String img_path, String fdate, String tdate,
                         String timestamp, String brand, String status) {
        this.title = title;
        this.details = details;
        this.img_path = img_path;
        this.fdate = fdate;
        this.tdate = tdate;
        this.timestamp = timestamp;
        this.brand = brand;
        this.status = status;
    }
}
