/*
 * Wraps a Context. On API 26 and later, constructing it registers a low-importance notification
 * channel with the fixed id "service_id", named from a string resource and shown on the lock
 * screen. createBuilder returns a Notification.Builder bound to the application context.
 */
package kr.ne.pridania.prmessage.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import kr.ne.pridania.prmessage.R;

public class NotificationContext extends ContextWrapper {
    private Context context;

    public NotificationContext(Context base) {
        super(base);
        this.context = base;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "service_id";

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.notification_service);
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            manager.createNotificationChannel(channel);
        }
    }

    public Notification.Builder createBuilder(String messageTitle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the string argument is used as the channel id, so it must match
            // a registered channel such as "service_id".
            return new Notification.Builder(getApplicationContext(), messageTitle);

        } else {
            return new Notification.Builder(getApplicationContext());
        }
    }


}
