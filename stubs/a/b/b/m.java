/*
 * Stand-in for the shrunk notification-compat builder that NotyPub imports as a.b.b.m, which no
 * registry serves under that name. It keeps only the members NotyPub calls and hands them on to
 * android.app.Notification.Builder.
 */
package a.b.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

public class m {

    /** The notification builder. */
    public static class c {

        public Notification N = new Notification();
        public CharSequence d, e;
        public PendingIntent f;
        public int k;
        public String A;
        public int D;
        public ArrayList<a_2> b = new ArrayList<>();

        private final Context context;
        private final String channelId;
        private boolean autoCancel;
        private Bitmap largeIcon;
        private b_2 style;

        public c(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public static CharSequence a(CharSequence text) {
            return text;
        }

        public c a(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public c a(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public c a(b_2 style) {
            this.style = style;
            return this;
        }

        public Notification a() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
            builder.setSmallIcon(N.icon).setContentTitle(d).setContentText(e).setContentIntent(f)
                    .setPriority(k).setCategory(A).setVisibility(D).setAutoCancel(autoCancel)
                    .setLargeIcon(largeIcon);
            if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.e));
            for (a_2 action : b) builder.addAction(action.action);
            return builder.build();
        }
    }

    /** The big-text style. */
    public static class b_2 {
        public CharSequence e;
    }

    /** An action button. */
    public static class a_2 {

        private final Notification.Action action;

        private a_2(Notification.Action action) {
            this.action = action;
        }

        public static class a_3 {

            private final Notification.Action.Builder builder;

            public a_3(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public a_2 a() {
                return new a_2(builder.build());
            }
        }
    }
}
