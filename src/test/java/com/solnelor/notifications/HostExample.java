/*
 * Runs Controller under Robolectric the way the host game would, driven by a file named in the
 * notifications system property. It reads the file, schedules each line and prints the time of the
 * alarm whose "id" extra matches. A bad line is printed with its exception and skipped. It then
 * fires every pending alarm in time order, printing each rendered notification, and finally calls
 * cancelAll and prints how many notifications remain shown.
 */
package com.solnelor.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Unity game's part: mvn -q test -Dtest=HostExample -Dnotifications=FILE, where FILE
 * holds one notification a line as dd-MM-yyyy HH:mm:ss|id|title|content.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = new Controller();
        controller.initialize(activity);
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Same pattern as the input lines, so each printed alarm time can be compared directly
        // with its source line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        for (String line : Files.readAllLines(Paths.get(System.getProperty("notifications")),
                StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            // The limit of 4 lets the content field itself contain '|'. A line with fewer fields
            // throws ArrayIndexOutOfBoundsException, which the catch below prints.
            String[] f = line.split("\\|", 4);
            try {
                int id = Integer.parseInt(f[1].trim());
                controller.ScehuleNotification(f[0], id, f[2], f[3]);
                // The shadow offers no lookup by id, so every pending alarm's saved intent is
                // scanned. An unparsable date sets no alarm, so nothing is printed for that line.
                for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                    if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) {
                        System.out.println("alarm set: " + sdf.format(new Date(a.getTriggerAtMs()))
                                + " id " + id);
                    }
                }
            } catch (Exception e) {
                System.out.println("'" + line + "': " + e);
            }
        }

        NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next;
        // Firing takes an alarm off the schedule, so the loop ends once every alarm has fired.
        while ((next = alarms.peekNextScheduledAlarm()) != null) {
            // The id is read from the alarm's intent before firing so the posted notification can
            // be fetched under it.
            int id = shadowOf(next.operation).getSavedIntent().getIntExtra("id", -1);
            alarms.fireAlarm(next);
            ShadowLooper.idleMainLooper();
            Notification nf = shadowOf(nm).getNotification(id);
            View v = nf.contentView.apply(activity, new FrameLayout(activity));
            System.out.println("shown: id " + id
                    + " | " + ((TextView) v.findViewById(R.id.title)).getText()
                    + " | " + ((TextView) v.findViewById(R.id.content)).getText()
                    + " | " + ((TextView) v.findViewById(R.id.date)).getText()
                    + " | tap opens " + shadowOf(nf.contentIntent).getSavedIntent().getComponent()
                            .getClassName());
        }

        // No alarms are pending by now, so this only clears the notifications shown above.
        controller.cancelAll(activity);
        System.out.println("after cancelAll: " + shadowOf(nm).size() + " shown");
    }
}
