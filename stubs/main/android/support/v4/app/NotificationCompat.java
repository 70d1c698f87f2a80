// Stand-in for the support library's NotificationCompat (its Builder and BigTextStyle); bridges to
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static class BigTextStyle {

        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /**
     * From Android 8 on, notifications go through a channel:
     * the builder creates the app's one channel, named after the app, if it is not there yet.
     */
    public static class Builder {

        private static final String CHANNEL_ID = "notifications";

        private final Notification.Builder builder;

        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                // The support library's Builder(Context) never creates a channel; this stub calls
                // createNotificationChannel every time a Builder is made on Android 8 and later,
                // and builds every notification on that channel.
                manager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /**
         * 1 is high.
         */
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /**
         * Only BigTextStyle is accepted here, where the support library takes any
         * NotificationCompat.Style.
         */
        public Builder setStyle(BigTextStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
