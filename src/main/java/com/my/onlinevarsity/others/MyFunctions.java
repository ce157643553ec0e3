package com.my.onlinevarsity.others;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.my.onlinevarsity.database.DBAdapter;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Device, network, user and date helpers shared by the screens and services.
 */
public class MyFunctions {
    private final Context context;

    public MyFunctions(Context context) {
        this.context = context;
    }

    /**
     * Apps may no longer read the IMEI itself, so the device is named by its Android id.
     */
    public String getImei() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getUserToken() {
        return userInfo("user_token");
    }

    public String getUserId() {
        return userInfo("uid");
    }

    /**
     * Row 1 of userInfo holds the signed-in user.
     */
    private String userInfo(String column) {
        DBAdapter dba = new DBAdapter(context);
        dba.open();
        Cursor cursor = dba.selectByID(1);
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        cursor.close();
        dba.close();
        return value == null ? "" : value;
    }

    public Timestamp getTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * "2017-12-17" gives "17 Dec 2017"; a date that does not parse is returned as it came.
     */
    public String convertToDATE(String date) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * "09", "30" gives "09:30 AM"; "21", "05" gives "09:05 PM".
     */
    public String convertToTIME(String hh, String mm) {
        int hour = Integer.parseInt(hh);
        return String.format(Locale.ENGLISH, "%02d:%s %s", hour % 12 == 0 ? 12 : hour % 12, mm, hour < 12 ? "AM" : "PM");
    }
}
