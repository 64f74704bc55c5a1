/*
 * Posts a notification through NotificationHelper with one intent used as both content and delete
 * intent, then reads it back from the shadow notification manager. It checks the channel and its
 * high importance, and the title. It checks that both pending intents are immutable and that the
 * content intent opens the given activity. Last it checks that cancelling by the same id leaves no
 * notifications.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalnonia.dalnonia.MonitorLaunchForXiaomiDevices;
import com.dalnonia.dalnonia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NotificationHelper.showNotification as MonitorLaunchForXiaomiDevices calls it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperJobTest {

    @Test
    public void notificationIsPostedOnTheOverlayChannelWithImmutableIntents() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MonitorLaunchForXiaomiDevices.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The id 9997 is used again below to look the notification up and to cancel it.
        NotificationHelper.showNotification(context, 9997, intent, intent,
                R.string.xiaomi_not_popup_title, R.string.xiaomi_not_popup_desc);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(9997);
        assertEquals("Overlay", notification.getChannelId());
        assertEquals(context.getString(R.string.xiaomi_not_popup_title), shadowOf(notification).getContentTitle());
        // getNotificationChannel must find "Overlay" here, or the call on its result would fail
        // before the importance is compared.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Overlay").getImportance());
        // Apps targeting Android 12+ must say whether a PendingIntent is mutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertTrue(shadowOf(notification.deleteIntent).isImmutable());
        assertEquals(MonitorLaunchForXiaomiDevices.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationHelper.cancelNotification(context, 9997);
        // A size of 0 means the cancel removed the only notification posted.
        assertEquals(0, shadowOf(manager).size());
    }
}
