/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this receiver. initialize must run before ScehuleNotification, because scheduling reads
 * the stored activity and alarm service. The scheduled intent carries the action NOTIFICATION and
 * the extras id, title and content. onReceive reads these extras, builds a NotificationData
 * stamped with the current date and posts it under the same id. onReceive uses only its context
 * argument, not the fields set by initialize.
 */
package com.solnelor.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Controller extends BroadcastReceiver {

    /**
     * Context for the intents, PendingIntents and date formatting in ScehuleNotification; it stays
     * null until initialize runs.
     */
    private Activity mainActivity;
    private AlarmManager am;

    /**
     * Action that marks alarm broadcasts from ScehuleNotification; onReceive shows nothing for any
     * other action.
     */
    public final String NOTIFICATION = "com.solnelor.notifications.NOTIFICATION";

    public void initialize(Activity mainActivity) {
        try{
            this.mainActivity = mainActivity;
            am = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);
            Log.d("Android_nf", "Local Android Notifications Initialized");
        }catch (Error e){
            Log.e("Android_nf", e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundles = intent.getExtras();
        String actionID = intent.getAction();
        // An intent without an action makes this String switch throw NullPointerException.
        switch (actionID){
            case NOTIFICATION:
                Log.d("Android_nf","OnReceive: NOTIFICATION");
                // getInt returns 0 when the extra is absent.
                int id = bundles.getInt("id");
                String title = bundles.getString("title");
                String content = bundles.getString("content");
                Log.d("Android_nf","title: "+title);
                Log.d("Android_nf","content: "+content);
                Log.d("Android_nf","context: "+context);
                NotificationData nd = new NotificationData(title, content);
                if(nd != null){
                    Calendar now = Calendar.getInstance();
                    // This is the locale's date-only format, so the stamp shows the day of
                    // delivery and not the time of day.
                    DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(context);
                    nd.time = dtFormat.format(now.getTime());
                    Log.d("Android_nf", "Notification:\nTitle: " + nd.title + "\nContent: " + nd.content+"\nTime: "+nd.time);
                    NotificationCompat.Builder nf = nd.build(context, id);
                    Log.d("Android_nf", "nf builder: "+nf.toString());
                    // The id from the alarm is reused as the notification id, so a later
                    // notification with the same id replaces the shown one.
                    sendInstantNotification(context, nf, id);
                }
                break;
        }
    }

    public void cancelAll(Context context){
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only this app's shown notifications; alarms already scheduled with AlarmManager
        // still fire.
        nm.cancelAll();
    }

    private void sendInstantNotification(Context context, NotificationCompat.Builder nfBuilder, int id){
        Log.d("Android_nf", "Send Instant Notification");

        Intent notificationIntent = new Intent(context, Controller.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification nf = nfBuilder.build();
        // Auto-cancel dismisses the notification when tapped, and the default sound plays on
        // posting.
        nf.flags |= Notification.FLAG_AUTO_CANCEL;
        nf.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, nf );
    }

    /**
     * triggerDate must match dd-MM-yyyy HH:mm:ss and is read in the device's default time zone.
     * A triggerDate that doesn't parse is logged and schedules nothing.
     */
    public void ScehuleNotification(String triggerDate, int id, String title, String content){
        Log.d("Android_nf", "TriggerDate: "+triggerDate);
        Date date = null;
        try {
            // The pattern uses the default locale and is lenient, so out-of-range fields roll over
            // instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            ParsePosition pp = new ParsePosition(0);
            // This parse overload never throws; on failure it returns null and records the error
            // index. Text after the matched pattern is ignored.
            date = sdf.parse(triggerDate, pp);
            // Turns a null result into an exception so that the catch logs it and returns without
            // scheduling.
            if (date == null) throw new ParseException(triggerDate, pp.getErrorIndex());
        } catch (Exception e) {
            Log.e("Android_nf", e.toString());
            return;
        }finally{
            // Runs on both paths but logs only after a successful parse.
            if (date != null) Log.d("Android_nf", "Date: "+android.text.format.DateFormat.getDateFormat(mainActivity).format(date));
        }
        Calendar tDate = Calendar.getInstance();
        tDate.setTime(date);

        Intent intent = new Intent(mainActivity, Controller.class);
        intent.setAction(NOTIFICATION);
        intent.putExtra("id", id);
        intent.putExtra("title",title);
        intent.putExtra("content",content);

        Log.d("Android_nf", "Intent Build: ");
        // The id is the request code, so a later call with the same id matches this PendingIntent.
        // FLAG_UPDATE_CURRENT then replaces its title and content, and am.set replaces the earlier
        // alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("Android_nf", "PendingIntent Build: ");
        long triggerMills = tDate.getTimeInMillis();

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A time already past fires
        // at once, and from API 19 the delivery time may be inexact.
        am.set(AlarmManager.RTC_WAKEUP, triggerMills, broadcast);

    }

}
