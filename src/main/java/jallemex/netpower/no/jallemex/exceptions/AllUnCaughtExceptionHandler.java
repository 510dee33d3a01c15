/*
 * Reports any uncaught exception on the thread it is installed on to Bugsnag and Crashlytics,
 * schedules WebAppActivity to start again in a fresh task about 100 ms later through AlarmManager,
 * finishes the held activity and ends the process. If reporting or scheduling throws, that second
 * error is reported instead, and the process still exits with status 2.
 */
package jallemex.netpower.no.jallemex.exceptions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bugsnag.android.Bugsnag;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jallemex.netpower.no.jallemex.WebAppActivity;

public class AllUnCaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Supplies the context for the restart intent and the alarm, and is finished before exit.
     */
    private Activity activity;

    public AllUnCaughtExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Bugsnag.notify(ex);
            FirebaseCrashlytics.getInstance().log(ex.getMessage());

            Intent intent = new Intent(activity, WebAppActivity.class);
            // These flags start the restart in a new task and clear any old one, so no stale back
            // stack returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager mgr = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The alarm is set 100 ms ahead so it fires after the process has exited below; RTC
            // does not wake a sleeping device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

            activity.finish();
        } catch (Exception e) {
            try {
                Bugsnag.notify(e);
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Runs on both the success and failure paths, so the crashed process never continues.
        System.exit(2);
    }
}
