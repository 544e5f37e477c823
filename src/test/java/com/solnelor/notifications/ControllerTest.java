/*
 * Robolectric tests that drive Controller through scheduling, alarm firing and cancelling. Each
 * test starts from a fresh activity and controller built in setUp. The tests then check two things
 * through the shadow AlarmManager and NotificationManager: what ScehuleNotification leaves
 * pending, and what is posted once those alarms fire. Posted notifications are checked by
 * inflating their custom views and reading the title, content and date TextViews.
 */
package com.solnelor.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private Activity activity;
    private Controller controller;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new Controller();
        controller.initialize(activity);
        // Alarms set by ScehuleNotification land in this shadow, which lets the tests list them
        // and fire them by hand.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the earliest scheduled alarm as the Android system would. */
    private void fireNext() {
        // peekNextScheduledAlarm picks the earliest trigger time, so repeated calls fire alarms in
        // time order. Callers use it only while an alarm is pending.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing only hands the broadcast to the main looper, and idling it runs the receiver so
        // the notification is posted before any assertion.
        ShadowLooper.idleMainLooper();
    }

    private String shownText(int id, int viewId) {
        Notification nf = shadowOf(nm).getNotification(id);
        // The RemoteViews are inflated into a throwaway FrameLayout parent only so the TextView
        // with viewId can be found and its text read.
        return ((TextView) nf.contentView.apply(activity, new FrameLayout(activity))
                .findViewById(viewId)).getText().toString();
    }

    @Test
    public void schedulesAlarmsAndShowsEachNotificationWhenItsAlarmFires() {
        controller.ScehuleNotification("24-12-2030 18:30:05", 1, "Chest", "Your chest is ready");
        controller.ScehuleNotification("02-01-2031 09:00:00", 2, "Energy", "Energy is full");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // These times are local, zero-based-month calendar values, so "24-12-2030 18:30:05" read
        // as dd-MM-yyyy HH:mm:ss must equal DECEMBER 24, 18:30:05 in the default time zone.
        long[] expected = {
                new GregorianCalendar(2030, Calendar.DECEMBER, 24, 18, 30, 5).getTimeInMillis(),
                new GregorianCalendar(2031, Calendar.JANUARY, 2, 9, 0, 0).getTimeInMillis()};
        for (int i = 0; i < 2; i++) {
            assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(i).getType());
            assertEquals(expected[i], scheduled.get(i).getTriggerAtMs());
        }

        fireNext();
        fireNext();

        assertEquals(2, shadowOf(nm).size());
        assertEquals("Chest", shownText(1, R.id.title));
        assertEquals("Your chest is ready", shownText(1, R.id.content));
        assertEquals("Energy", shownText(2, R.id.title));
        assertEquals("Energy is full", shownText(2, R.id.content));
        // The date view carries the current day in the device's short date format, not the alarm's
        // date.
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(new Date()),
                shownText(2, R.id.date));

        Notification nf = shadowOf(nm).getNotification(1);
        assertTrue((nf.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((nf.defaults & Notification.DEFAULT_SOUND) != 0);
        // Tapping the notification opens the Unity player activity, checked here by class name.
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(nf.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDateThatDoesNotParseSetsNoAlarm() {
        // The string breaks the pattern in several ways: day 31 of February, hour 25, minute 61
        // and no seconds. The test only requires that no alarm results.
        controller.ScehuleNotification("31-02-2030 25:61", 3, "Broken", "b");

        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void schedulingTheSameIdAgainLeavesOneAlarmWithTheNewTitle() {
        controller.ScehuleNotification("24-12-2030 18:30:00", 7, "Old", "old");
        controller.ScehuleNotification("25-12-2030 18:30:00", 7, "New", "new");

        // A second call with the same id replaces the first alarm instead of adding one, and
        // firing it shows the later title.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireNext();
        assertEquals("New", shownText(7, R.id.title));
    }

    @Test
    public void aBroadcastWithAnotherActionShowsNothing() {
        // The broadcast goes straight to Controller with the extras an alarm would carry but a
        // different action, so nothing being posted shows that the action is checked.
        activity.sendBroadcast(new Intent(activity, Controller.class).setAction("other")
                .putExtra("id", 1).putExtra("title", "t").putExtra("content", "c"));
        ShadowLooper.idleMainLooper();

        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void cancelAllRemovesShownNotificationsAndKeepsScheduledAlarms() {
        controller.ScehuleNotification("24-12-2030 18:30:00", 1, "One", "1");
        controller.ScehuleNotification("25-12-2030 18:30:00", 2, "Two", "2");
        controller.ScehuleNotification("26-12-2030 18:30:00", 3, "Three", "3");
        fireNext();
        fireNext();
        assertEquals(2, shadowOf(nm).size());

        // Two alarms have fired and the third is still pending. cancelAll must clear the shown
        // notifications yet leave that pending alarm in place.
        controller.cancelAll(activity);

        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
