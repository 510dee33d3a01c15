/*
 * Receives Firebase push messages and token refreshes. A new token is stored in AppSettings and
 * sent to the server through RegistrationIntentService.registerPushSession. Messages with a
 * notification part are posted as a system notification; before Android O they are also broadcast
 * for WebAppActivity to show as a dialog, and a tap opens WebAppActivity with the click action and
 * data as extras. Data-only messages just play the default tone, unless a notification was posted
 * within the last 1.2 seconds, as tracked by a static timestamp. A wake lock from
 * NotificationPublisher is held while each message is handled.
 */
package jallemex.netpower.no.jallemex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jallemex.netpower.no.jallemex.R;
import jallemex.netpower.no.jallemex.WebAppActivity;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel every posted notification is assigned to; it is created on Android O and later
     * before posting.
     */
    private static final String CHANNEL_ID = "any-message";
    /**
     * Static, so shared by all instances in the process; it starts at 0, so the first data-only
     * message always passes the 1200 ms check.
     */
    private static long prevNotifSoundPlayTime;

    @Override
    public void onNewToken(String token) {
        AppSettings.getInstance(this).setDeviceToken(token);
        RegistrationIntentService.registerPushSession(AppSettings.getInstance(this), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM Listener", "onMessageReceived");
        NotificationPublisher.wakeLockOn(this);

        if (remoteMessage.getNotification() != null) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The "new-message" channel given here is replaced by the setChannelId call at the end
            // of the chain.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "new-message")
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setContentText(remoteMessage.getNotification().getBody())
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setSound(defaultSoundUri)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setChannelId(CHANNEL_ID);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // Channels are required from Android O; creating one that already exists with the same
            // values changes nothing, so doing it per message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mgr = getSystemService(NotificationManager.class);
                NotificationChannel channel =
                        new NotificationChannel(CHANNEL_ID, "PUSH", NotificationManager.IMPORTANCE_DEFAULT);
                mgr.createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            } else {
                // The broadcast carries title, body, click action and every data entry; a data key
                // named "title", "body" or "click_action" overwrites the notification value.
                Intent intent = new Intent(WebAppActivity.INTENT_SHOW_NOTIFICATION_DIALOG);
                intent.putExtra("title", remoteMessage.getNotification().getTitle());
                intent.putExtra("body", remoteMessage.getNotification().getBody());
                intent.putExtra("click_action", remoteMessage.getNotification().getClickAction());
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                sendBroadcast(intent);
            }

            // Random id in the range 0 to 9,999,999; it is both the notification id and the
            // pending-intent request code, and a repeated id replaces the earlier notification.
            int id = (int) (Math.random() * 10000000);

            // Without a click action no content intent is set, so a tap only dismisses the
            // notification through auto-cancel.
            if (remoteMessage.getNotification().getClickAction() != null) {
                Intent intent = new Intent(getApplicationContext(), WebAppActivity.class);
                // REORDER_TO_FRONT brings an existing WebAppActivity forward instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction(remoteMessage.getNotification().getClickAction());
                intent.putExtra("title", remoteMessage.getNotification().getTitle());
                intent.putExtra("body", remoteMessage.getNotification().getBody());
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }

                // The notification's id is the request code, so each tap keeps its own extras.
                builder.setContentIntent(PendingIntent.getActivity(this, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }

            Notification notification = builder.build();
            // Recorded so the data-only branch can skip its tone: a data-only message 800 ms later
            // gives 800 > 1200 false and stays silent, while one 1500 ms later plays the tone.
            prevNotifSoundPlayTime = System.currentTimeMillis();

            notificationManager.notify(id, notification);
        } else {
            if (System.currentTimeMillis() - prevNotifSoundPlayTime > 1200) {

                playNotificationTone();
            }
        }

        // Reached only if no exception escapes above.
        NotificationPublisher.wakeLockOff(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FCM", "started");
    }

    /**
     * Plays the default notification sound once; any failure in lookup or playback is printed and
     * ignored.
     */
    public void playNotificationTone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
