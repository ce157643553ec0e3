/*
 * Shows the EventsRecords list in Android's two-line list item. It reuses a row the list hands
 * back when there is one and overwrites both lines for the event at that position.
 */
package com.my.onlinevarsity.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of Fragment_Events: the event's name, then its date and its times.
 */
public class EventsListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<EventsRecords> events;

    public EventsListAdapter(Activity activity, ArrayList<EventsRecords> events, String uid) {
        this.activity = activity;
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when there is no recycled row; a recycled row already has text1 and text2,
        // and both are reset below.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // For title "d1", fdate "09:00" and tdate "11:00", the second line reads "d1, 09:00 -
        // 11:00".
        EventsRecords event = events.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(event.details);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(event.title + ", " + event.fdate + " - " + event.tdate);
        return convertView;
    }
}
