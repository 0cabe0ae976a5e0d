/*
 * Registers one of two Android notification channels, chosen by a flag. Both the channel name and
 * the description come from the app_name string resource, and importance is default. Vibration is
 * enabled only when a NotificationModel was supplied and it enables vibration. The context-only
 * constructor leaves the model null, so channels created through it get no vibration settings.
 */
package app.notify.channel;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.NotificationModel;

@SuppressWarnings("WeakerAccess")
public class NotificationChannelHelper {

    public Context context;
    public NotificationModel notificationModel;

    public NotificationChannelHelper(Context context, NotificationModel notificationModel) {
        this.context = context;
        this.notificationModel = notificationModel;
    }

    public NotificationChannelHelper(Context context) {
        this.context = context;
    }

    /**
     * TargetApi only silences lint. NotificationChannel exists from API 26, so callers must check
     * the SDK level before calling.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void createChannel(NotificationManager notificationManager, boolean isSettingsChannel) {
        String channelId = isSettingsChannel ? "NOTIFICATION_CHANNEL_ID_SETTINGS" : "NOTIFICATION_CHANNEL_ID_ADVANTAGE";
        String channelName = context.getString(R.string.app_name);
        String channelDescription = context.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        if (this.notificationModel != null) {
            if (this.notificationModel.isEnableVibration()) {
                // The pattern is in milliseconds and starts with a delay: wait 1000, vibrate 1000,
                // pause 1000, vibrate 1000, pause 1000.
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notificationChannel.enableVibration(true);
            }
        }
        // Re-creating a channel with an existing ID only updates its name and description. The
        // vibration set here takes effect only when the ID is first created.
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
