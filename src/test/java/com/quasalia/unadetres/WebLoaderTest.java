/*
 * Robolectric tests that start WebLoader with a chosen intent and read back the URL its WebView
 * loaded. One intent is the content intent of a news notification built by
 * NotyPub.showItemNotification, and the other is the package's launcher intent. loadedUrl runs the
 * activity through setup and takes the first child of the content frame, which is the WebView set
 * as the content view. The launcher test also checks the side effects of onCreate: the alarm is
 * armed and notyinit is stored.
 */
package com.quasalia.unadetres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String loadedUrl(Intent start) {
        // setup drives the activity through create, start and resume, so onCreate has already run
        // when the view is read.
        WebLoader activity = Robolectric.buildActivity(WebLoader.class, start).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The shadow records the argument of the last loadUrl call, so no page is actually
        // fetched.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void aNewsNotificationOpensItsLinkInWebLoader() throws Exception {
        // The last argument, 5, is the notification id, and the posted notification is looked up
        // by that same id.
        NotyPub.showItemNotification(context, "https://unadetres.example/entrada/", "Entrada", "texto", 5);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(5);
        // The PendingIntent's saved intent starts WebLoader, so its data URI must be the item
        // link.
        assertEquals("https://unadetres.example/entrada/", loadedUrl(shadowOf(posted.contentIntent).getSavedIntent()));
    }

    @Test
    public void theLauncherOpensTheSiteArmsTheAlarmAndStartsTheWeek() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals("https://" + context.getString(R.string.app_domain) + "/", loadedUrl(launch));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNotNull(context.getSharedPreferences("shareprefs", Context.MODE_PRIVATE).getString("notyinit", null));
    }

}
