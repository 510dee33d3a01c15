package jallemex.netpower.no.jallemex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jallemex.netpower.no.jallemex.portal.PortalStub;
import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.util.AppSettings;

/**
 * Starts WebAppActivity with its WebApp fragment as Android would, and plays the page's side:
 * links it follows and messages it sends go to the app's own WebViewClient and JSInterface.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    protected final PortalStub portal = PortalStub.shared();
    protected AppSettings settings;
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;
    protected WebApp webApp;
    protected WebView webView;

    @Before
    public void setUpSettings() {
        // getInstance makes new settings for each test's new Application, so no settings object is
        // shared between tests.
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    protected void startWebApp(Intent intent) {
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        webApp = activity.mWebAppFragment;
        webView = activity.findViewById(R.id.webContent_WebView);
    }

    /** WebAppActivity installs its crash handler for the whole JVM; it is the app's, not the runner's. */
    @After
    public void removeCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected void startWebApp() {
        startWebApp(new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class));
    }

    /** The page follows a link; true when the app took it over. */
    protected boolean follow(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The page calls JSInterface.onMessage. */
    protected void message(String text) {
        ((WebApp.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface")).onMessage(text);
    }

    /** What the app last posted to the page (WebApp posts after 500 ms). */
    protected String posted() {
        // 600 ms is past WebApp's 500 ms post delay, so the post has run.
        idle(600);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected String loaded() {
        idle(200);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** What the app evaluates to post a message to the page. */
    protected static String post(String message) {
        // Gson quotes and escapes the message. The target origin is the current ServerAddress.
        return "window.postMessage(" + new Gson().toJson(message) + ", " + new Gson().toJson(ServiceConstants.ServerAddress) + ");";
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (HTTP calls) while the main looper runs. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 tries of 20 ms give up after about 10 seconds.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the main looper between checks, so callbacks that workers posted to it can make
            // the condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pass runs what the finishing worker posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean portalReceived(String... parts) {
        // Read under the list's own lock, since requests are added from other threads.
        synchronized (portal.received) {
            // True when a single request contains every part.
            return portal.received.stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
        }
    }
}
