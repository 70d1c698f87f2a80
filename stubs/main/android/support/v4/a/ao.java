// Stand-in for the support library's NotificationManagerCompat, under the name the app's code
// uses; bridges to android.app.NotificationManager.
package android.support.v4.a;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class ao {

    private final NotificationManager notificationManager;

    private ao(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * from
     */
    public static ao a(Context context) {
        return new ao(context);
    }

    /**
     * notify
     */
    public void a(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
