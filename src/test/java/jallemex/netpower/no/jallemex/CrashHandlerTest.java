/*
 * Drives the app's default uncaught-exception handler twice: once as WebAppActivity installed it,
 * and once for a bare Activity. It checks that the crash reaches Bugsnag, that a WebAppActivity
 * restart clearing the task is scheduled with the alarm manager, that the activity finishes, and
 * that each run exits with status 2. A SecurityManager turns each System.exit into a recorded
 * status and an exception, so the test JVM stays up.
 */
package jallemex.netpower.no.jallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import com.bugsnag.android.Bugsnag;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jallemex.netpower.no.jallemex.exceptions.AllUnCaughtExceptionHandler;

public class CrashHandlerTest extends AppTestBase {

    @Test
    public void crashIsReportedThenWebAppIsRestartedAndTheProcessExits() {
        startWebApp();
        List<String> reported = new ArrayList<>();
        // add returns true, so the callback returns false: each report is recorded here and not
        // sent.
        Bugsnag.beforeNotify(error -> reported.add(error.getExceptionMessage()) && false);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof AllUnCaughtExceptionHandler);

        List<Integer> exits = new ArrayList<>();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Throwing ends the handler's call to System.exit; the empty catch blocks below
                // swallow it.
                throw new SecurityException("the test runner goes on");
            }
        });
        try {
            try {
                handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            } catch (SecurityException exited) {
            }
            // When the restart can't be scheduled (here an activity without a context), the process still exits
            try {
                new AllUnCaughtExceptionHandler(new Activity()).uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
            } catch (SecurityException exited) {
            }
        } finally {
            // Restored in finally, so the other tests in this JVM run under the previous manager.
            System.setSecurityManager(previous);
        }

        assertEquals("crash", reported.get(0));
        // Only the first handler had a context to schedule with, so the next alarm is its restart.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(activity.isFinishing());
        // One exit with status 2 from each handler.
        assertEquals(List.of(2, 2), exits);
    }
}
