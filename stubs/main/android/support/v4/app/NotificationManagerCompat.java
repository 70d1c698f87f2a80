// Stand-in for the support library's NotificationManagerCompat; bridges to
// android.app.NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {

    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Posts straight to the platform manager, skipping the support class's side channel for older
     * releases.
     */
    public void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
