/*
 * Receives the app's notification broadcasts and, by the integer type extra, posts a notification
 * carried in the intent, clears the standing one, or handles a tap by opening a URL or the main
 * activity and then cancelling that notification and its pending broadcast. The static helpers
 * return early on a null context, and wakeLockOn and wakeLockOff share one static wake lock.
 */
package jallemex.netpower.no.jallemex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import jallemex.netpower.no.jallemex.WebAppActivity;

public class NotificationPublisher extends BroadcastReceiver
{
  /**
   * Extra keys read by onReceive: the id to cancel, the parceled Notification to post, and the
   * code that selects the case.
   */
  public static String NOTIFICATION_ID = "NOTIFICATION_ID";
  public static String NOTIFICATION = "NOTIFICATION";
  public static String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

  // Shared so that wakeLockOff releases the lock taken by wakeLockOn
  private static PowerManager.WakeLock wakeLock;

  public static void openURL(Context context, String url)
  {
    if (context == null) return;

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.parse(url));
    context.startActivity(intent);
  }

  public static void cancelNotification(int notificationId, Context context)
  {
    if (context == null) return;

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(notificationId);
  }

  public static void cancelAllNotifications(Context context)
  {
    if (context == null) return;

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancelAll();
  }

  /**
   * PendingIntent matching ignores extras, so this cancels the broadcast to this receiver with
   * request code 0 whatever it carried; if none exists, one is created only to be cancelled.
   */
  public static void clearPendingIntent(Context context)
  {
    if (context == null) return;

    Intent intent = new Intent(context, NotificationPublisher.class);
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    pending.cancel();
  }

  /**
   * Sends an implicit broadcast to any receiver registered for the action; a null bundle sends no
   * extras.
   */
  public static void broadcastAction(Context context, String actionName, Bundle params)
  {
    if (context == null) return;

    Intent actionIntent = new Intent();
    actionIntent.setAction(actionName);

    if (params != null)
      actionIntent.putExtras(params);

    context.sendBroadcast(actionIntent);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Both default to 0, which matches no case, so an intent without the type extra does nothing.
    int notificationType = intent.getIntExtra(NOTIFICATION_TYPE, 0);
    int id = intent.getIntExtra(NOTIFICATION_ID, 0);

    switch (notificationType)
    {
      case NotificationHelper.ID_SHOW_NOTIFICATION :
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // Posted under the type code 5000 rather than the id extra, which is the id the OK case
        // later cancels.
        manager.notify(notificationType, notification);
        break;

      case NotificationHelper.ID_NOTIFICATION_OK :
        //Clear pending intent
        clearPendingIntent(context);

        //Cancel notification
        cancelNotification(NotificationHelper.ID_SHOW_NOTIFICATION, context);

        //Dismiss system alert dialog
        broadcastAction(context, NotificationHelper.ACTION_CLEAR_NOTIFICATION_SYSTEM_DIALOG, null);

        break;

      case NotificationHelper.ID_NOTIFICATION_NEW_MESSAGE          :
      case NotificationHelper.ID_NOTIFICATION_PICKUP_LEAVING       :
      case NotificationHelper.ID_NOTIFICATION_NEW_UPDATE           :
      case NotificationHelper.ID_NOTIFICATION_NOTIFICATION_ANY     :

        Bundle params = intent.getExtras();

        if (params != null)
        {
          // Update taps open the bundle's url string in whatever app handles it; the other three
          // types open the main activity with the same extras.
          if (notificationType == NotificationHelper.ID_NOTIFICATION_NEW_UPDATE)
          {
            openURL(context, params.getString("url"));
          }
          else
          {
            launchMainActivity(context, params);
          }

          //Cancel notification
          cancelNotification(id, context);

          // -- action intent -- //
          //   In case the existing pending intent already exist and must be replaced by another one
          PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          // Matched by request code id and this intent's action, data and component, not its
          // extras.
          pendingIntent.cancel();
        }

        break;
    }
  }

  /**
   * Sets WebAppActivity.isPush before starting and marks the launch with LAUNCH_FROM_BACKGROUND.
   * NEW_TASK is needed to start an activity from a receiver's non-activity context; SINGLE_TOP
   * hands the intent to a running top instance instead of stacking another.
   */
  private void launchMainActivity(Context context, Bundle params)
  {
    if (context == null) return;

    //Force open main activity
    WebAppActivity.isPush = true;
    Intent mainIntent = new Intent(context.getApplicationContext(), WebAppActivity.class);

    if (params != null)
    {
      params.putBoolean("LAUNCH_FROM_BACKGROUND", true);
      mainIntent.putExtras(params);
    }
    else
    {
      mainIntent.putExtra("LAUNCH_FROM_BACKGROUND", true);
    }

    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    context.startActivity(mainIntent);
  }

  //To wake up when notification
  public static void wakeLockOn(Context context)
  {
    // Created once and reused, so later calls ignore the context. The partial lock keeps the CPU
    // running while the screen may be off, with no timeout, until wakeLockOff; locks are reference
    // counted by default, so the isHeld check keeps repeated calls from stacking acquires that one
    // release could not undo.
    if (wakeLock == null)
    {
      final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NotificationPublisher.class.getCanonicalName());
    }

    // Acquire the lock
    if (!wakeLock.isHeld()) wakeLock.acquire();
  }

  /**
   * The context is unused; calling before wakeLockOn, or twice, does nothing.
   */
  public static void wakeLockOff(Context context)
  {
    // Release the lock
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }
}
