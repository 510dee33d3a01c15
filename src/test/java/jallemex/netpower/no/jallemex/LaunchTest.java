/*
 * Starts the app as the launcher would and checks each step. The Application has already pointed
 * ServiceConstants.ServerAddress at the portal, built its settings and shared data, configured
 * Bugsnag with version 1.0 and logged one AppSignatures entry. The launch intent opens
 * SplashActivity, which starts WebAppActivity. Its WebView loads the portal's persistent-app page,
 * and app_support.json is then requested. The printed lines report each step and every request the
 * portal received.
 */
package jallemex.netpower.no.jallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.bugsnag.android.Bugsnag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jallemex.netpower.no.jallemex.service.ServiceConstants;

/**
 * Also the README's start: the app started as Android's launcher starts it, against the portal
 * stand-in, printing what it did.
 */
public class LaunchTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsTheAppWhichOpensTheWebApp() throws Exception {
        // Robolectric creates the app's Application subclass before the test, so its onCreate has
        // already run.
        SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();
        assertEquals(portal.url(), ServiceConstants.ServerAddress);
        assertNotNull(app.getConfigService());
        assertNotNull(app.getCurrentActiveData());
        assertEquals("1.0", Bugsnag.getClient().getConfig().getAppVersion());
        assertEquals(1, ShadowLog.getLogsForTag("AppSignatures").size());

        // The launch intent comes from the manifest's launcher entry, so a change of launcher
        // activity shows up here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(splash instanceof SplashActivity);
        // Robolectric has no Play services: their error dialog shows, and the app goes on
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());

        // The intent SplashActivity produced is reused, so whatever it put there reaches
        // WebAppActivity.
        startWebApp(next);
        // loaded first idles the main looper for 200 ms.
        String loaded = loaded();
        assertTrue(loaded.startsWith(portal.url() + "/persistent-app?"));
        // The request runs off the main thread, so waitFor polls while the looper runs.
        waitFor(() -> portalReceived("GET /app_support.json"));

        System.out.println("Launcher started:    " + splash.getClass().getName());
        System.out.println("Play services:       missing, error dialog shown");
        System.out.println("Then opened:         " + activity.getClass().getName() + " with " + webApp.getClass().getSimpleName());
        System.out.println("WebView loaded:      " + loaded);
        System.out.println("Portal stand-in at:  " + portal.url());
        // The list is read under its own lock, as portalReceived does, since requests arrive on
        // other threads.
        synchronized (portal.received) {
            portal.received.forEach(request -> System.out.println("Portal received:     " + request));
        }
    }
}
