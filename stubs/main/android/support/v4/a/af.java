// Stand-in for the support library's NotificationCompat (its Builder and BigTextStyle), under the
// names the app's code uses; bridges to android.app.Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class af {

    /**
     * The big text style (BigTextStyle)
     */
    public static class c {

        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /**
         * setBigContentTitle
         */
        public c a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /**
         * setSummaryText
         */
        public c b(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        /**
         * bigText
         */
        public c c(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /**
     * The notification builder (Builder). From Android 8 on, notifications go through a channel:
     * the builder creates the app's one channel, named after the app, if it is not there yet.
     */
    public static class d {

        private static final String CHANNEL_ID = "notifications";

        private final Notification.Builder builder;

        public d(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                manager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /**
         * setContentIntent
         */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /**
         * setPriority: 1 is high.
         */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /**
         * setContentTitle
         */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /**
         * setSmallIcon
         */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /**
         * setColor
         */
        public d c(int color) {
            builder.setColor(color);
            return this;
        }

        /**
         * setContentText
         */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /**
         * setStyle
         */
        public d a(c style) {
            builder.setStyle(style.style);
            return this;
        }

        /**
         * build
         */
        public Notification a() {
            return builder.build();
        }
    }
}
