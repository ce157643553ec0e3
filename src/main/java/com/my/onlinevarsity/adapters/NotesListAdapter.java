/*
 * Shows NotesRecords in the two-line list item and reuses recycled rows. A tap opens EditNote with
 * the tapped note's fields as string extras.
 */
package com.my.onlinevarsity.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.onlinevarsity.EditNote;

import java.util.ArrayList;

/**
 * Rows of Fragment_MyNotes: each note's title and body. A tap opens the note in EditNote.
 */
public class NotesListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<NotesRecords> notes;

    public NotesListAdapter(Activity activity, ArrayList<NotesRecords> notes, String uid) {
        this.activity = activity;
        this.notes = notes;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts and listener until they are replaced below.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        NotesRecords note = notes.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(note.title);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(note.body);
        // setOnClickListener replaces any listener left from the row's earlier note, so a recycled
        // row opens the note it now shows.
        convertView.setOnClickListener(v -> {
            Intent i = new Intent(activity, EditNote.class);
            // EditNote must read these six keys, NID, VID, TITLE, BODY, CHANGED and STATUS, under
            // the same names; NID carries the server's note id.
            i.putExtra("NID", note.nid);
            i.putExtra("VID", note.vid);
            i.putExtra("TITLE", note.title);
            i.putExtra("BODY", note.body);
            i.putExtra("CHANGED", note.changed);
            i.putExtra("STATUS", note.status);
            activity.startActivity(i);
        });
        return convertView;
    }
}
