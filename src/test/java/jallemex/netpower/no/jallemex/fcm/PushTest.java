/*
 * Follows pushes through the app. Tokens from Firebase or from RegistrationIntentService are
 * stored and registered with the portal. Pushes become notifications or, below Oreo, a dialog, and
 * silent pushes may play the notification tone. NotificationPublisher acts on each notification
 * type, and a retrieved SMS is passed to the page. push() builds each RemoteMessage from a Bundle,
 * and each messagingService call creates a new service, so state between steps lives in the
 * settings, the notification manager, the portal's records and the started or broadcast intents.
 */
package jallemex.netpower.no.jallemex.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jallemex.netpower.no.jallemex.AppTestBase;
import jallemex.netpower.no.jallemex.WebAppActivity;
import jallemex.netpower.no.jallemex.service.NotificationHelper;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;
import jallemex.netpower.no.jallemex.service.SMSRetrieverBroadcastReceiverService;

public class PushTest extends AppTestBase {

    /**
     * The running test application, whose notification manager and broadcasts the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Data arrives as key, value pairs, so ("threadId", "th-1") puts threadId=th-1 in the bundle;
     * an odd count reads past the array's end and throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String title, String clickAction, String... data) {
        Bundle bundle = new Bundle();
        // With a title the bundle carries the notification keys RemoteMessage reads; with null it
        // is a data-only push, as the silent-push test uses.
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", "Body of " + title);
            bundle.putString("gcm.n.click_action", clickAction);
        }
        // Every push has messageId 42, which the tests expect back on the tap intent.
        bundle.putString("messageId", "42");
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * A new service created through Robolectric for each call.
     */
    private MyFirebaseMessagingService messagingService() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void newTokensAreStoredAndRegisteredAtTheServer() {
        String fromFirebase = UUID.randomUUID().toString();
        messagingService().onNewToken(fromFirebase);
        assertEquals(fromFirebase, settings.getDeviceToken());
        waitFor(() -> portal.pushDevices.containsKey(fromFirebase));
        // The registration names the device type and the Firebase project the token belongs to.
        assertEquals("ANDROID-FCM", portal.pushDevices.get(fromFirebase).optString("deviceType"));
        assertEquals("jallemex-app", portal.pushDevices.get(fromFirebase).optString("fcmProjectId"));

        String fromIntent = UUID.randomUUID().toString();
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        // onHandleIntent is called directly with the token extra.
        service.onHandleIntent(new Intent(app, RegistrationIntentService.class).putExtra(RegistrationIntentService.TOKEN, fromIntent));
        assertEquals(fromIntent, settings.getDeviceToken());
        waitFor(() -> portal.pushDevices.containsKey(fromIntent));
        // An intent without the token extra makes the service throw.
        assertThrows(RuntimeException.class, () -> service.onHandleIntent(new Intent()));
    }

    @Test
    public void pushShowsANotificationThatOpensTheClickAction() {
        messagingService().onMessageReceived(push("New message", "NEW_MESSAGE", "threadId", "th-1"));

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("New message", shadowOf(notification).getContentTitle());
        assertEquals("any-message", notification.getChannelId());
        // The PendingIntent's saved intent carries the click action as its action, targets
        // WebAppActivity, and keeps the push's messageId.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("NEW_MESSAGE", tap.getAction());
        assertEquals(WebAppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("messageId"));

        // Each tap keeps its own push's extras
        messagingService().onMessageReceived(push("Second", "NEW_MESSAGE", "threadId", "th-2"));
        // The first notification's intent still holds th-1 after the second push, so the second
        // did not overwrite it.
        assertEquals("th-1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("threadId"));
        // A tap while the app is in the background starts the click action in the app's package
        Intent background = new Intent("NEW_MESSAGE").setPackage(app.getPackageName());
        // The manifest maps the NEW_MESSAGE action in the app's package to WebAppActivity.
        assertEquals(WebAppActivity.class.getName(), app.getPackageManager().resolveActivity(background, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    public void belowOreoThePushIsShownAsADialogWhoseViewButtonOpensTheClickAction() {
        startWebApp();
        // SDK 25 lies below Oreo, so this push takes the dialog path; finally restores 35 even if
        // the call throws, so later code sees the higher level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            messagingService().onMessageReceived(push("Pickup", "NEW_MESSAGE"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        idle(10);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pickup", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("NEW_MESSAGE", opened.getAction());
        assertEquals("42", opened.getStringExtra("messageId"));

        // The click action arriving at the app opens the new message page
        controller.newIntent(opened);
        assertEquals("window.location.hash = \"#/r/messages/AllInboxes/new-message\"", shadowOf(webView).getLastEvaluatedJavascript());
        // A navigateToHash extra is applied the same way.
        controller.newIntent(new Intent().putExtra("navigateToHash", "#/r/calendar"));
        assertEquals("window.location.hash = \"#/r/calendar\"", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationDialogWithoutClickActionHasNoViewButton() {
        startWebApp();
        // The broadcast has a title but no click action.
        activity.sendBroadcast(new Intent(WebAppActivity.INTENT_SHOW_NOTIFICATION_DIALOG).putExtra("title", "Info"));
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Info", shadowOf(dialog).getTitle());
        // Without a click action the View button is not shown.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    }

    @Test
    public void silentPushPlaysTheToneUnlessANotificationJustSoundedIt() throws InterruptedException {
        // Registers the default notification sound with the media shadow, 500 ms long, so a player
        // created for it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each player the app creates, so the tone can be checked after each push.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        messagingService().onMessageReceived(push("Shown", null));
        // A silent push right after a shown notification does not start the tone.
        messagingService().onMessageReceived(push(null, null));
        assertTrue(players.stream().noneMatch(MediaPlayer::isPlaying));

        // After 1250 ms the shown notification's sound no longer holds back the tone, so the next
        // silent push plays it.
        Thread.sleep(1250);
        messagingService().onMessageReceived(push(null, null));
        assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
        // Only the first push, the one with a title, produced a notification.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void notificationPublisherShowsClearsAndOpensByType() {
        NotificationPublisher publisher = new NotificationPublisher();
        Notification shown = new Notification.Builder(app, "any-message").setContentTitle("Reminder").build();
        // The show type posts the given notification under ID_SHOW_NOTIFICATION.
        publisher.onReceive(app, new Intent().putExtra(NotificationPublisher.NOTIFICATION_TYPE, NotificationHelper.ID_SHOW_NOTIFICATION)
                .putExtra(NotificationPublisher.NOTIFICATION, shown));
        assertNotNull(shadowOf(notifications()).getNotification(NotificationHelper.ID_SHOW_NOTIFICATION));

        // The OK type cancels that notification and, as its last broadcast, sends the clear-dialog
        // action.
        publisher.onReceive(app, new Intent().putExtra(NotificationPublisher.NOTIFICATION_TYPE, NotificationHelper.ID_NOTIFICATION_OK));
        assertNull(shadowOf(notifications()).getNotification(NotificationHelper.ID_SHOW_NOTIFICATION));
        assertEquals(NotificationHelper.ACTION_CLEAR_NOTIFICATION_SYSTEM_DIALOG,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // The new-message type opens WebAppActivity marked as launched from the background with
        // the given hash, and sets the static isPush flag.
        publisher.onReceive(app, new Intent().putExtra(NotificationPublisher.NOTIFICATION_TYPE, NotificationHelper.ID_NOTIFICATION_NEW_MESSAGE)
                .putExtra("navigateToHash", "#/r/messages/9"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(WebAppActivity.LAUNCH_FROM_BACKGROUND, false));
        assertEquals("#/r/messages/9", opened.getStringExtra("navigateToHash"));
        assertTrue(WebAppActivity.isPush);

        // The update type opens the given URL.
        publisher.onReceive(app, new Intent().putExtra(NotificationPublisher.NOTIFICATION_TYPE, NotificationHelper.ID_NOTIFICATION_NEW_UPDATE)
                .putExtra("url", "https://example.org/update"));
        assertEquals("https://example.org/update", shadowOf(app).getNextStartedActivity().getDataString());

        // An intent without a type starts nothing.
        publisher.onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void retrievedSmsGoesToThePage() {
        startWebApp();
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456");
        // The receiver is called directly with a successful status and the message text.
        new SMSRetrieverBroadcastReceiverService().onReceive(activity, retrieved);
        idle(600);
        assertEquals(post("SmsRetrieverApi:MessageReceived:Your code is 123456"),
                shadowOf(webView).getLastEvaluatedJavascript());
        // Only this app gets the code
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is limited to the app's package, so no other app receives the code.
        assertEquals(activity.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }
}
