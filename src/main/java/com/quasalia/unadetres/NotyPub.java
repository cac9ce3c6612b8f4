/*
 * Schedules a repeating background alarm and, when it fires, shows notifications for new feed
 * posts and an occasional reminder to open the app. scheduleReminder creates the two notification
 * channels and registers an inexact alarm repeating every 36 hours, but only when no manufacturer
 * autostart settings screen resolves. onReceive handles that alarm's action by fetching the site's
 * feed through RssParser, passing the items to notifyNewItems, and then deciding on the reminder.
 * On boot or package replacement it calls scheduleReminder again. Both notification builders open
 * WebLoader, and the last seen post date and counters persist in two SharedPreferences files.
 */
package com.quasalia.unadetres;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import app.core.util.LinkNavigator;
import app.rss.FeedItem;
import app.rss.RssParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotyPub extends BroadcastReceiver {

    /**
     * The check resolves an intent aimed at one named autostart screen for each of five
     * manufacturers, matched case-insensitively against Build.MANUFACTURER. If that activity
     * resolves, the method does nothing else: no channels and no alarm. For any other brand the
     * intent has no component or action. An exception during the check also leaves
     * noAutostartScreen true, so that path schedules as well.
     */
    public static void scheduleReminder(Context context) {
        boolean noAutostartScreen = true;
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                noAutostartScreen = false;
            }
        } catch (Exception ignored) { }
        if (noAutostartScreen) {
            NotificationManager mgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            Resources resources = context.getResources();
            // Channels exist only from API 26 on; on older versions NotificationCompat ignores the
            // channel id. Each channel is created only if its id is not yet registered, so
            // repeated calls leave an existing channel as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // This id must match the one showLauncherNotification posts to.
                    if (mgr.getNotificationChannel("unahistowebviewappreminder") == null) {
                        CharSequence channelName = resources.getString(R.string.notify_channel_title);
                        String description = resources.getString(R.string.notify_channel_desc);
                        NotificationChannel channel = new NotificationChannel("unahistowebviewappreminder", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription(description);
                        channel.enableVibration(false);
                        channel.enableLights(true);
                        channel.setShowBadge(true);
                        channel.setLightColor(Color.BLUE);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        mgr.createNotificationChannel(channel);
                    }
                } catch (Exception ignored) { }
                try {
                    // This id must match the one showItemNotification posts to.
                    if (mgr.getNotificationChannel("unahistowebviewapprssnews") == null) {
                        CharSequence channelName = resources.getString(R.string.notify_channel_title_2);
                        String description = resources.getString(R.string.notify_channel_desc_2);
                        NotificationChannel channel = new NotificationChannel("unahistowebviewapprssnews", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription(description);
                        channel.enableVibration(false);
                        channel.enableLights(true);
                        channel.setShowBadge(true);
                        channel.setLightColor(Color.GREEN);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        mgr.createNotificationChannel(channel);
                    }
                } catch (Exception ignored) { }
            }
            try {
                Intent alarmIntent = new Intent(context.getApplicationContext(), NotyPub.class);
                // onReceive compares incoming actions against this same string built from app_id,
                // so both places must build it identically.
                alarmIntent.setAction(context.getResources().getString(R.string.app_id) + ".NOTYPUBALARM");
                // Request code 0 with an identical intent yields the same PendingIntent each time,
                // so scheduling again replaces the earlier alarm rather than adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // ELAPSED_REALTIME does not wake the device, so a due alarm waits until the device
                // is awake.
                long initialDelay = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 36;
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The first firing and the repeat interval are both 36 hours (3,600,000 ms times
                // 36 = 129,600,000 ms). Because the alarm is inexact, the system may shift each
                // delivery.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, initialDelay, AlarmManager.INTERVAL_HOUR * 36, pendingIntent);
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The feed fetch has its own try so that a failure there still lets the reminder check
        // below run. A null action makes equals throw, and both blocks swallow it.
        try {
            if (intentAction.equals(context.getResources().getString(R.string.app_id) + ".NOTYPUBALARM")) {
                String url = "https://" + context.getResources().getString(R.string.app_domain) + "/feed/";
                List<FeedItem> items = new ArrayList<>();
                // Without a connection the list stays empty and notifyNewItems returns at once.
                // With one, the fetch runs synchronously inside onReceive.
                if (LinkNavigator.isOnline(context)) items.addAll(RssParser.fetchItems(url));
                notifyNewItems(context, items);
            }
        } catch (Exception ignored) { }
        try {
            if (intentAction.equals(context.getResources().getString(R.string.app_id) + ".NOTYPUBALARM")) {
                String nowtime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
                Calendar aweek = Calendar.getInstance();
                aweek.add(Calendar.DAY_OF_MONTH, -7);
                // The cutoff is now minus 7 days plus 3 hours, that is 6 days 21 hours ago. Times
                // are round-tripped through strings at second precision in local time.
                aweek.add(Calendar.HOUR, 3);
                String awtime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(aweek.getTime());
                SharedPreferences settings = context.getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
                Date dateA = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(settings.getString("notyinit", nowtime));
                Date dateB = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(awtime);
                // If notyinit was stored 7 days ago, it is before the cutoff, so the reminder
                // shows and notyinit is reset to now. If it was stored 5 days ago, nothing
                // happens. A missing notyinit defaults to now, which is never before the cutoff.
                if (dateA.before(dateB)) {
                    showLauncherNotification(context);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("notyinit", nowtime);
                    editor.apply();
                }
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") || intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                // Alarms registered with AlarmManager are cleared on reboot, so the schedule is
                // rebuilt here.
                scheduleReminder(context);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Shows one notification for each item whose pubDate is later than the stored fint5 time. It
     * then stores the later of that starting limit and the newest pubDate as the new fint5. With
     * no fint5 stored, the limit is now, so only items dated after now notify on the first run. A
     * pubDate that fails to parse, including the empty default, throws and ends the call before
     * anything is saved. Notifications already shown by then remain.
     */
    public static void notifyNewItems(Context context, List<FeedItem> items) {
        try {
            if (items.isEmpty()) return;
            String nowtime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
            SharedPreferences settings = context.getSharedPreferences("amordedios2", Context.MODE_PRIVATE);
            Date limit = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(settings.getString("fint5", nowtime));
            Date dateA;
            Date dateB = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(settings.getString("fint5", nowtime));
            // Notification ids come from the notify counter and run from 1 to 1000. At 1000, the
            // post is shown with id 1000, then the counter becomes 1001 and is reset to 1. A later
            // post with a reused id replaces any notification still showing with that id. Id 1 is
            // also the reminder's id.
            int notynum = settings.getInt("notify", 1);
            for (FeedItem item : items) {
                // kk is the 1–24 hour field. Locale.ENGLISH makes day and month abbreviations
                // parse in English, and Z takes a numeric offset such as +0200.
                dateA = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH).parse(item.pubDate);
                if (dateA.after(limit)) {
                    showItemNotification(context, item.link, item.title, context.getResources().getString(R.string.not_subtitle), notynum);
                    notynum++;
                    if (notynum > 1000) notynum = 1;
                }
                // dateB tracks the newest date seen, whether or not that item notified.
                if (dateA.after(dateB)) dateB = dateA;
            }
            String lastinserted = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(dateB.getTime());
            SharedPreferences.Editor editor = settings.edit();
            // feed5 records when this check ran; this method never reads it.
            editor.putString("feed5", nowtime);
            editor.putString("fint5", lastinserted);
            editor.putInt("notify", notynum);
            editor.apply();
        } catch (Exception ignored) { }
    }

    /**
     * Posts to the feed channel. Tapping the notification or its single action button sends an
     * ACTION_VIEW for the post link directly to WebLoader. setAutoCancel(false) keeps the
     * notification in the shade after a tap.
     */
    public static void showItemNotification(Context context, String link, String title, String content, int notynumid) {
        NotificationManager mgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Resources resources = context.getResources();
        Bitmap icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context.getApplicationContext(), "unahistowebviewapprssnews");
        nb.setSmallIcon(R.drawable.ic_stat_name);
        nb.setContentTitle(title);
        nb.setContentText(content);
        nb.setAutoCancel(false);
        nb.setLargeIcon(icon);
        nb.setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(content + "\n\n" + resources.getString(R.string.notify_longsubt) + "\n");
        nb.setStyle(textStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) nb.setCategory(NotificationCompat.CATEGORY_REMINDER);
        nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(link));
        viewIntent.setComponent(new ComponentName(context.getPackageName(), WebLoader.class.getName()));
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intents that differ in their link data give distinct PendingIntents even with request
        // code 0, so each notification keeps its own link. Two posts with the same link share one.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(viewPendingIntent);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_name, resources.getString(R.string.notify_boton), viewPendingIntent).build();
        nb.addAction(action);
        try {
            mgr.notify(notynumid, nb.build());
        } catch (Exception ignored) { }
    }

    /**
     * Posts the reminder with the same layout as feed notifications, but with fixed texts from
     * resources. Its intent starts WebLoader the way a launcher would, with ACTION_MAIN and
     * CATEGORY_LAUNCHER.
     */
    public static void showLauncherNotification(Context context) {
        NotificationManager mgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Resources resources = context.getResources();
        Bitmap icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context.getApplicationContext(), "unahistowebviewappreminder");
        nb.setSmallIcon(R.drawable.ic_stat_name);
        nb.setContentTitle(resources.getString(R.string.notify_title));
        nb.setContentText(resources.getString(R.string.notify_subtitle));
        nb.setAutoCancel(false);
        nb.setLargeIcon(icon);
        nb.setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(resources.getString(R.string.notify_subtitle) + "\n\n" + resources.getString(R.string.notify_longsubt) + "\n");
        nb.setStyle(textStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) nb.setCategory(NotificationCompat.CATEGORY_REMINDER);
        nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent viewIntent = new Intent(Intent.ACTION_MAIN);
        viewIntent.setComponent(new ComponentName(context.getPackageName(), WebLoader.class.getName()));
        viewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(viewPendingIntent);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_name, resources.getString(R.string.notify_boton), viewPendingIntent).build();
        nb.addAction(action);
        try {
            // The fixed id 1 makes a new reminder replace an older one. Feed notifications can
            // also use id 1.
            mgr.notify(1, nb.build());
        } catch (Exception ignored) { }
    }

}
