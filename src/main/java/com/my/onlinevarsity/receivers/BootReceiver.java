package com.my.onlinevarsity.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.services.MyService;

import java.util.Calendar;

/**
 * Description:
 * This will run every time the device boot complete
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                // MyService never calls startForeground, which a service started with
                // startForegroundService must do, so it is started as a plain service everywhere.
                Intent i = new Intent(context, MyService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startService(i);
                } else {
                    context.startService(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is kept apart from the service start, so the alarm is still set when starting the
        // service throws.
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                try {
                    setAlarm(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a daily repeating alarm for MyReceiver unless the check finds one already pending.
     */
    private void setAlarm(Context c) {
        AppLog.d(TAG, "setAlarm() called with: c = [" + c + "]");

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, MyReceiver.class);
        i.setAction("com.my.aptech.receivers.MyReceiver");
        boolean alarmUp;
        // FLAG_IMMUTABLE only exists from API 23, so older releases look up with FLAG_NO_CREATE
        // alone. The lookup creates nothing: it finds only the alarm's PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmUp = (PendingIntent.getBroadcast(c, 0, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        } else {
            alarmUp = (PendingIntent.getBroadcast(c, 0, i,
                    PendingIntent.FLAG_NO_CREATE) != null);
        }
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        if (!alarmUp) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is the next 8:00:00; at 14:37:12 that is tomorrow's.
            cal.set(Calendar.HOUR_OF_DAY, 8);//set alarm every 8:00AM
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1);
            // Inexact repeating lets the system move delivery to batch wakeups. RTC_WAKEUP wakes
            // the device when the alarm is due.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,//alarm will repeat every day
                    pi);
        }

    }
}
