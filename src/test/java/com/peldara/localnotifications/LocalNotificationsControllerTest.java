/*
 * Drives the static LocalNotificationsController methods under Robolectric and reads the results
 * back from the shadowed NotificationManager and AlarmManager. Immediate notifications are checked
 * for title, text, icon and the three custom strings that come back through the notification's
 * launch intent. Scheduled ones are checked for their alarm time, for not being posted before the
 * alarm fires, and for being posted once it does. Cancelling and dismissing are checked by
 * counting the alarms and shown notifications that remain.
 */
package com.peldara.localnotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.peldara.dungeoncrusher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsControllerTest {
    private Application context;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void setNotificationPostsItWithTitleTextIconAndCustomInfo() {
        // Only the title, the text and the last three strings are checked; the three null
        // arguments play no part in the assertions.
        LocalNotificationsController.SetNotification(context, "Boss", "The daily boss is back", null, null, null,
                "tok1", "2026-12-16 10:00", "2026-12-16 10:05");

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Boss", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The daily boss is back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());

        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        // Building an activity from the saved intent acts like the user tapping the notification,
        // and GetStartNotificationCustomInfo reads the three strings back off that activity's
        // intent in the order they were passed.
        Activity started = Robolectric.buildActivity(Activity.class, launch).get();
        assertArrayEquals(new String[] {"tok1", "2026-12-16 10:00", "2026-12-16 10:05"},
                LocalNotificationsController.GetStartNotificationCustomInfo(started));
    }

    @Test
    public void startInfoIsEmptyWithoutNotificationExtras() {
        // An intent with no extras gives three empty strings, not nulls.
        Activity started = Robolectric.buildActivity(Activity.class, new Intent()).get();
        assertArrayEquals(new String[] {"", "", ""},
                LocalNotificationsController.GetStartNotificationCustomInfo(started));
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        LocalNotificationsController.SetScheduledNotification(context, "Arena", "Your arena fight is ready",
                null, null, null, 2.5, "tok2", "p", "f");

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // A delay of 2.5 must land between 180 000 and 185 000 ms after before, that is three
        // minutes plus up to 5 s for the time spent in the call, so 2.5 is not used as 150 000 ms.
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue(delay >= 3 * 60_000L && delay < 3 * 60_000L + 5_000L);
        // Nothing is shown until the alarm fires.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Sending the alarm's PendingIntent only queues the broadcast; idling the main looper
        // delivers it, and only then is the notification posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Arena", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your arena fight is ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("tok2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(LocalNotificationsController.TokenKey));
    }

    @Test
    public void cancelRemovesScheduledAlarmsAndDismissClearsShown() {
        LocalNotificationsController.SetScheduledNotification(context, "a", "a", null, null, null, 5, "t", "p", "f");
        LocalNotificationsController.SetScheduledNotification(context, "b", "b", null, null, null, 10, "t", "p", "f");
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // The number passed removes one of the two alarms; which one is not checked, only that one
        // is left.
        LocalNotificationsController.CancelScheduledNotification(context, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        LocalNotificationsController.CancelScheduledNotifications(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        LocalNotificationsController.SetNotification(context, "c", "c", null, null, null, "t", "p", "f");
        LocalNotificationsController.SetNotification(context, "d", "d", null, null, null, "t", "p", "f");
        // Two notifications are counted, so the second SetNotification call did not replace the
        // first.
        assertEquals(2, shadowOf(notifications).size());
        LocalNotificationsController.DismissNotifications(context);
        assertEquals(0, shadowOf(notifications).size());
    }
}
