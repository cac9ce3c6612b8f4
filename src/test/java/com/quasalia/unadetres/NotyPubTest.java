/*
 * Robolectric tests that drive NotyPub through broadcasts. A boot broadcast creates the two
 * notification channels and arms a repeating alarm. Firing that alarm's PendingIntent makes
 * NotyPub read the RSS feed and the reminder start time from shared preferences. A local HTTPS
 * server answers /feed/ with whatever the static feed string holds. Each test sets feed, seeds the
 * preferences, fires the alarm and then inspects the posted notifications and stored values. The
 * server is shared by all tests and stopped once after the class.
 */
package com.quasalia.unadetres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/**
 * NotyPub as the manifest registers it. The feed is served at https://unadetres.example/feed/ on
 * this machine: the hosts file and the trust store come from surefire's argLine.
 */
@RunWith(RobolectricTestRunner.class)
public class NotyPubTest {

    /**
     * Pattern of the dates stored under fint5 and notyinit. Expected values are formatted with it
     * so they match the stored strings exactly.
     */
    private static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    /**
     * Parses pubDate strings such as Tue, 15 Dec 2026 10:00:00 +0000 into a Date, so STORED can
     * render the same instant in the local zone.
     */
    private static final SimpleDateFormat PUB = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
    private static HttpsServer server;
    /**
     * Volatile because the server's handler reads it on the server thread while each test writes
     * it on the test thread.
     */
    private static volatile String feed = "";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * Each test starts with an empty feed. The server is started from the first test, inside the
     * sandbox, so that both ends use its TLS provider.
     */
    @Before
    public void serveFeed() throws Exception {
        // Reset before the server check, so later tests also begin with an empty feed and post no
        // news unless they set one.
        feed = "";
        // The server is static and is built only by the first test that runs.
        if (server != null) return;
        // One PKCS12 file and password serve as both the server's key store and the client's trust
        // store, so the certificate the server presents is one the client already trusts.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given because the server asks for no client certificate. Nulls
        // select the defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // The server listens on loopback port 443, so an https URL with no port reaches it. A
        // backlog of 0 means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The handler reads feed on every request, so a new value takes effect without restarting
        // the server.
        server.createContext("/feed/", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // text is framed correctly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopFeed() {
        server.stop(0);
        // Clearing the field lets a later run in the same JVM start a fresh server.
        server = null;
    }

    private static String rss(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sitio</title>" + String.join("", items) + "</channel></rss>";
    }

    private static String item(String title, String pubDate) {
        return "<item><title>" + title + "</title><link>https://unadetres.example/" + title + "/</link><pubDate>" + pubDate + "</pubDate></item>";
    }

    private void boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The alarm exists only after a boot. The test sends its PendingIntent directly instead of
     * advancing the clock, then idles again so the receiver's work finishes.
     */
    private void fireAlarm() throws Exception {
        boot();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootCreatesBothChannelsAndArmsTheAlarm() {
        boot();
        assertEquals(context.getString(R.string.notify_channel_title), notifications.getNotificationChannel("unahistowebviewappreminder").getName());
        assertEquals(context.getString(R.string.notify_channel_title_2), notifications.getNotificationChannel("unahistowebviewapprssnews").getName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Thirty-six hours is 36 × 3,600,000 = 129,600,000 ms between repeats.
        assertEquals(AlarmManager.INTERVAL_HOUR * 36, alarm.getIntervalMs());
        assertEquals("com.quasalia.unadetres.NOTYPUBALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void aVendorAutostartScreenLeavesNoChannelNorAlarm() {
        ShadowBuild.setManufacturer("xiaomi");
        // With the manufacturer set to xiaomi and this autostart screen present, the boot creates
        // no channels and sets no alarm.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        boot();
        assertTrue(notifications.getNotificationChannels().isEmpty());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsTheItemsNewerThanFint5AndStoresTheNewestDate() throws Exception {
        // The feed lists the newest item first. Against fint5, Mon 14 Dec 12:00 UTC, nueva at Tue
        // 15 10:00 is newer and vieja at Mon 14 10:00 is older, so only nueva is posted.
        feed = rss(item("nueva", "Tue, 15 Dec 2026 10:00:00 +0000"), item("vieja", "Mon, 14 Dec 2026 10:00:00 +0000"));
        SharedPreferences prefs = context.getSharedPreferences("amordedios2", Context.MODE_PRIVATE);
        // fint5 is written in local time through STORED, so the comparison holds in any time zone.
        prefs.edit().putString("fint5", STORED.format(PUB.parse("Mon, 14 Dec 2026 12:00:00 +0000"))).apply();
        fireAlarm();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("nueva", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("unahistowebviewapprssnews", posted.get(0).getChannelId());
        // fint5 advances to the newest posted pubDate.
        assertEquals(STORED.format(PUB.parse("Tue, 15 Dec 2026 10:00:00 +0000")), prefs.getString("fint5", null));
        // The counter was unset before and ends at 2 after one posted item.
        assertEquals(2, prefs.getInt("notify", 0));
    }

    @Test
    public void aDateThatDoesNotParseEndsTheLoopAndKeepsFint5AndTheCounter() throws Exception {
        // The item that follows rota is newer than nueva yet is never posted, so the unparseable
        // date stops the loop instead of being skipped.
        feed = rss(item("nueva", "Tue, 15 Dec 2026 10:00:00 +0000"), item("rota", "ayer"), item("otra", "Tue, 15 Dec 2026 11:00:00 +0000"));
        SharedPreferences prefs = context.getSharedPreferences("amordedios2", Context.MODE_PRIVATE);
        prefs.edit().putString("fint5", "2026/12/14 12:00:00").putInt("notify", 7).apply();
        fireAlarm();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // nueva was posted, but fint5 and notify keep their seeded values after the parse failure.
        assertEquals("2026/12/14 12:00:00", prefs.getString("fint5", null));
        assertEquals(7, prefs.getInt("notify", 0));
    }

    private SharedPreferences reminderSetDaysBack(int days) {
        Calendar then = Calendar.getInstance();
        // Adding negative days rolls back across month and year boundaries.
        then.add(Calendar.DAY_OF_MONTH, -days);
        SharedPreferences prefs = context.getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
        prefs.edit().putString("notyinit", STORED.format(then.getTime())).apply();
        return prefs;
    }

    @Test
    public void theAlarmPostsTheReminderOnceAWeekHasPassedAndRestartsTheWait() throws Exception {
        // Eight days is past the one-week threshold.
        SharedPreferences prefs = reminderSetDaysBack(8);
        fireAlarm();
        // The reminder is posted with notification id 1 on the reminder channel.
        assertEquals("unahistowebviewappreminder", shadowOf(notifications).getNotification(1).getChannelId());
        long sinceStored = System.currentTimeMillis() - STORED.parse(prefs.getString("notyinit", null)).getTime();
        // notyinit is rewritten to roughly now, which restarts the weekly wait.
        assertTrue(sinceStored < 60 * 1000);
    }

    @Test
    public void noReminderBeforeAWeek() throws Exception {
        // Six days is short of a week. The feed is still the empty reset value, so no news
        // notification appears either.
        reminderSetDaysBack(6);
        fireAlarm();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

}
