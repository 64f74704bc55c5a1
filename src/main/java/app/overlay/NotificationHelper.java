/*
 * Posts and cancels notifications whose title and text come from string resources. Tapping one
 * opens an activity, and dismissing it starts a service. On Android 8 and later, a high-importance
 * channel is registered under the same fixed name the builder uses. Callers pass the same id to
 * showNotification and cancelNotification to replace or remove one notification.
 */
package app.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.dalnonia.dalnonia.R;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    public static void showNotification(final Context context, final int id, final Intent contentIntent, final Intent deleteIntent, final int titleId, final int messageId ) {
        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Every call uses request code 1 with FLAG_CANCEL_CURRENT, so for an equal intent each
        // call cancels the previous delete PendingIntent. The content intent is keyed by the
        // notification id, so different ids keep separate ones.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent activityIntent = PendingIntent.getActivity( context, id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "";
        String appName = "Overlay";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setColor(Color.RED);
        // The pattern alternates 1000 ms waits and 1000 ms vibrations, starting with a wait. The
        // lights blink 3000 ms on and 3000 ms off.
        long[] pattern = { 1000, 1000, 1000, 1000, 1000 };
        builder.setVibrate(pattern);
        builder.setLights(Color.RED,3000,3000);
        builder.setContentTitle(context.getResources().getString(titleId)); // Set the title of Notification
        builder.setContentText(context.getResources().getString(messageId));
        builder.setDeleteIntent(pendingIntent); // on delete notification
        builder.setContentIntent(activityIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // The empty id given to the builder is replaced here by the name that also identifies the
        // channel created below.
        builder.setChannelId(appName);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later, the defaults are narrowed to vibration, and the
                // channel's light and vibration settings apply instead.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);

                final NotificationChannel channel = new NotificationChannel(appName, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.app_name));
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);

                // Android 8 and later do not show a notification whose channel does not exist, so
                // the channel is created before notify.
                manager.createNotificationChannel(channel);
            }
            manager.notify(id, builder.build());
        }
    }

    public static void cancelNotification(final Context context, final int id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

}
