/*
 * Drives WebAppActivity and its web view through the app's own calls, then checks what the page,
 * the portal, the settings and the started intents see. It covers the first load with its session
 * cookie and deep-link hash, and the ways a session key is captured and passed to the page. It
 * also covers how links are routed to the hub, a tenant server, the dialer, the browser or SSO
 * pages, plus page messages, signing out and the back key. Reloads after a long pause,
 * connectivity loss and load errors close it out. Settings, CommonData, cookies and the portal's
 * records are the shared state each assertion reads.
 */
package jallemex.netpower.no.jallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.UUID;
import java.util.regex.Pattern;

import jallemex.netpower.no.jallemex.activities.NoInternetActivity;
import jallemex.netpower.no.jallemex.service.NotificationHelper;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;
import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.util.CommonData;

public class WebAppTest extends AppTestBase {

    /**
     * The start of every persistent-app URL loaded here; tests match it as a prefix because the
     * sdk value and any hash follow.
     */
    private String persistentApp() {
        return portal.url() + "/persistent-app?mobileJSInjectionV2=true&source=android-pwa&app-version=1.0.1&sdk=";
    }

    private void back() {
        // Sent to onKeyDown directly, as the activity receives a hardware back press.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(10);
    }

    /** Records what the app asks of WebView's remote debugging; Robolectric's own shadow drops it. */
    @Implements(WebView.class)
    public static class ShadowDebuggingWebView extends ShadowWebView {
        /**
         * Static because the shadowed method is static; it stays null until the app calls the
         * method, so null and false tell "never asked" apart from "asked to disable".
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * Only this test installs the recording shadow, so debugging is read only here.
     */
    @Test
    @Config(shadows = ShadowDebuggingWebView.class)
    public void loadsThePersistentAppWithTheDeepLinkHashAndTheStoredSessionCookie() {
        settings.setSessionKey("stored-key");
        // The navigateToHash extra must end up as the loaded URL's hash.
        startWebApp(new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class).putExtra("navigateToHash", "#/r/messages/7"));

        String url = loaded();
        assertTrue(url, url.startsWith(persistentApp()) && url.endsWith("#/r/messages/7"));
        assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("LOGINKEY=stored-key"));
        // A build that is not debuggable can't be inspected remotely
        assertEquals(Boolean.FALSE, ShadowDebuggingWebView.debugging);
    }

    @Test
    public void sessionKeyOfTheEarlierReactNativeBuildIsTakenOnce() {
        // Rebuilds the RKStorage database and its catalystLocalStorage table before start, so the
        // app finds a session key where the earlier React Native build kept it.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("RKStorage", 0, null);
        db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("INSERT INTO catalystLocalStorage VALUES ('sessionKey', 'RN-KEY'), ('theme', 'dark')");
        db.close();
        startWebApp();

        assertEquals("RN-KEY", settings.getSessionKey());
        assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("LOGINKEY=RN-KEY"));
        // Calling the import again returns false once the key has been taken.
        assertFalse(settings.importReactSettings());
    }

    @Test
    public void authkeyLinkStoresTheSessionTellsThePageAndRegistersThePushToken() {
        // A random token, so the wait below can only be satisfied by this test's registration.
        String token = UUID.randomUUID().toString();
        settings.setDeviceToken(token);
        startWebApp();

        assertTrue(follow(portal.url() + "/login/done?authkey=KEY-1&lang=no"));

        assertEquals("KEY-1", settings.getSessionKey());
        assertEquals("KEY-1", CommonData.getInstance(activity).sessionKey);
        assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("LOGINKEY=KEY-1"));
        assertEquals(post("UserSession-SessionKeyIs:::KEY-1"), posted());
        // After the key is stored, the page is sent to the persistent app through a javascript:
        // URL.
        assertTrue(loaded().startsWith("javascript: window.location.href = \"" + portal.url() + "/persistent-app?"));
        // Registration with the portal completes later than follow returns, so the test waits for
        // it.
        waitFor(() -> portal.pushDevices.containsKey(token));
        assertEquals("KEY-1", portal.pushDevices.get(token).optString("session"));
    }

    @Test
    public void sessionKeyCaptureRules() {
        startWebApp();
        // An authkey URL ending in "#" is first loaded again without it
        assertTrue(follow(portal.url() + "/login?authkey=A#"));
        // Gson quotes the URL as a JavaScript string literal, so the expected text is
        // "…/login?authkey=A" with the trailing # dropped, and no key is stored yet.
        assertEquals("javascript: window.location.href = " + new Gson().toJson(portal.url() + "/login?authkey=A"), loaded());
        assertNull(settings.getSessionKey());

        // The secret's value "::WEB-2" yields the key WEB-2, and the extra x=1 parameter is not
        // part of it.
        assertTrue(follow(portal.url() + "/Account/applywebsession?secret=::WEB-2&x=1"));
        assertEquals("WEB-2", settings.getSessionKey());
        assertEquals(post("UserSession-SessionKeyIs:::WEB-2"), posted());

        // The page's GetUserData request carries the session cookie; the page was told once already
        CookieManager.getInstance().setCookie(portal.url() + "/Api/GetUserData", "LOGINKEY=COOKIE-3");
        // Called directly, as the web view would for the page's own request.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, portal.url() + "/Api/GetUserData");
        assertEquals("COOKIE-3", settings.getSessionKey());
        assertEquals("COOKIE-3", CommonData.getInstance(activity).sessionKey);
        // posted() still returns the WEB-2 message, so capturing from the cookie did not message
        // the page again.
        assertEquals(post("UserSession-SessionKeyIs:::WEB-2"), posted());

        // The parameter's name is matched in any case
        assertTrue(follow(portal.url() + "/login/done?AuthKey=UPPER-4&lang=no"));
        assertEquals("UPPER-4", settings.getSessionKey());
    }

    @Test
    public void hubLinkSwitchesToTheHubAndATenantLinkBecomesTheServer() {
        startWebApp();
        assertTrue(follow("https://auth.tenant-hub.example/select-school"));
        // The hub's root, not the /select-school path, becomes the server address, and the web
        // view is hidden while it loads.
        assertEquals("https://auth.tenant-hub.example", ServiceConstants.ServerAddress);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("javascript: window.location.href = \"https://auth.tenant-hub.example\"", loaded());

        // Only the link's host counts, not a tenant domain in its query
        assertTrue(follow("https://example.org/go?to=school.tenant-home.example"));
        assertEquals("https://auth.tenant-hub.example", ServiceConstants.ServerAddress);

        assertTrue(follow("https://school.tenant-home.example/start?x=1"));
        assertEquals("https://school.tenant-home.example", ServiceConstants.ServerAddress);
        assertEquals("https://school.tenant-home.example", settings.getServerURL());
        // 1 makes the version check due at once for the new tenant.
        assertEquals(1, settings.getNextVersionCheckTimestamp());
        assertTrue(loaded().startsWith("javascript: window.location.href = \"https://school.tenant-home.example/persistent-app?"));
        // After this wait the web view is shown again.
        idle(1000);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void telLinksDialForeignLinksOpenTheBrowserSsoPagesShowTheHomeButton() {
        startWebApp();
        assertTrue(follow("tel:+4712345678"));
        // A tel: link starts a dial intent for the number.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(follow("https://example.org/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/news"), browser.getData());

        View home = activity.findViewById(R.id.goHomeButton);
        // Among these links follow returns false only for the SSO page, and that page is what
        // reveals the home button.
        assertEquals(View.GONE, home.getVisibility());
        assertFalse(follow("https://idp.feide.no/simplesaml/login"));
        assertEquals(View.VISIBLE, home.getVisibility());
        // Tapping home hides the button again and loads the persistent app.
        home.performClick();
        assertEquals(View.GONE, home.getVisibility());
        assertTrue(loaded().startsWith(persistentApp()));
    }

    @Test
    public void pageMessagesAreAnswered() {
        String token = UUID.randomUUID().toString();
        settings.setDeviceToken(token);
        startWebApp();

        // Page messages use the form Name:::value; setting a key also registers the push token,
        // which is waited for before GetSessionKey is sent.
        message("UserSession-SetSessionKey:::SET-1");
        assertEquals("SET-1", settings.getSessionKey());
        waitFor(() -> portal.pushDevices.containsKey(token));
        message("UserSession-GetSessionKey");
        assertEquals(post("UserSession-SessionKeyIs:::SET-1"), posted());

        message("FingerprintAPIv2-IsCapable");
        assertEquals(post("FingerprintAPIv2-IsCapable-False"), posted());
        // With hardware and enrolled fingerprints reported, the same question is answered True.
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        message("FingerprintAPIv2-IsCapable");
        assertEquals(post("FingerprintAPIv2-IsCapable-True"), posted());

        message("FingerprintAPIv2-Authenticate");
        assertEquals(post("FingerprintAPIv2-Authenticate-Starting"), posted());
        // The prompt's success reaches the page as a separate message after Starting.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(post("FingerprintAPIv2-Authenticate-Success"), posted());

        message("MobileUtils-GetAndroidPackage");
        assertTrue(posted().startsWith("window.postMessage(\"MobileUtils-AndroidPackageId:"));

        // The phone number the user picks in the hint picker goes to the page
        Intent picked = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+4799999999").build());
        // The hint picker's result is delivered straight to onActivityResult; the picked
        // credential's id becomes the posted phone number.
        activity.onActivityResult(165, Activity.RESULT_OK, picked);
        assertEquals(post("SmsRetrieverApi-PhoneNumberIs:+4799999999"), posted());

        assertTrue(follow("jsi:OpenInExternalBrowser:https://example.org/doc"));
        assertEquals(Uri.parse("https://example.org/doc"), shadowOf(activity).getNextStartedActivity().getData());

        // Unlocking the app lock takes the stored key again and registers the push token with it
        portal.pushDevices.remove(token);
        settings.setSessionKey("UNLOCKED-2");
        message("UserApplicationLock.onUnlock");
        assertEquals("UNLOCKED-2", CommonData.getInstance(activity).sessionKey);
        waitFor(() -> portal.pushDevices.containsKey(token));
        assertEquals("UNLOCKED-2", portal.pushDevices.get(token).optString("session"));
    }

    @Test
    public void signOutEndsTheSessionAtTheServerClearsItAndReloads() {
        String token = UUID.randomUUID().toString();
        String session = UUID.randomUUID().toString();
        settings.setDeviceToken(token);
        startWebApp();
        message("UserSession-SetSessionKey:::" + session);
        waitFor(() -> portal.pushDevices.containsKey(token));
        // Moving to the settings page first makes the reload after sign-out visible in loaded().
        webView.loadUrl(portal.url() + "/persistent-app#/r/settings");

        assertTrue(follow("jsi:User.Signout"));

        // Both the server-side sign-out and the push device's removal finish after follow returns,
        // so the test waits for both.
        waitFor(() -> portal.endedSessions.contains(session) && !portal.pushDevices.containsKey(token));
        // The request body carries the session, the brand and the web domain.
        assertTrue(portalReceived("/api/app/v2/session/signOut", session, "\"brand\":\"jallemex\"", "\"webDomain\""));
        assertNull(settings.getSessionKey());
        assertNull(CommonData.getInstance(activity).sessionKey);
        // The portal's cookies are gone entirely, not only LOGINKEY.
        assertNull(CookieManager.getInstance().getCookie(portal.url()));
        assertTrue(loaded().startsWith(persistentApp()));
    }

    @Test
    public void ssoLogoutRequestSignsOutToo() {
        String session = UUID.randomUUID().toString();
        startWebApp();
        message("UserSession-SetSessionKey:::" + session);

        // A logout request to the tenant's auth host, seen by shouldInterceptRequest, signs out as
        // jsi:User.Signout does.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://auth.tenant-home.example/sso/logout");
        idle(10);

        waitFor(() -> portal.endedSessions.contains(session));
        assertNull(settings.getSessionKey());
    }

    @Test
    public void backKeyAtARootPageExitsOnASecondPress() {
        startWebApp();
        back();
        // The first back press at a root page only shows a toast.
        assertEquals(activity.getString(R.string.PressBackAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A hash change starts the confirmation again
        assertTrue(follow("jsi:onHashChange:" + portal.url() + "/persistent-app#/r"));
        // After the hash change one press is again not enough: this one only warns, and the next
        // finishes the activity.
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyElsewhereTellsThePage() {
        startWebApp();
        // A view made again, as after back-stack navigation, still gets the key
        activity.getSupportFragmentManager().beginTransaction().detach(webApp).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(webApp).commitNow();
        webView.loadUrl(portal.url() + "/persistent-app#/r/messages/12");
        back();
        // The page gets PersistentApp-HwBack with a 15-character alphanumeric suffix, posted to
        // the portal's origin, and the activity stays open.
        assertTrue(posted().matches("window\\.postMessage\\(\"PersistentApp-HwBack-[A-Za-z0-9]{15}\", \"" + Pattern.quote(portal.url()) + "\"\\);"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumingAfterMoreThanTenMinutesReloadsThePage() {
        startWebApp();
        controller.pause();
        // 601 seconds earlier is more than the 600 of ten minutes, so resume reloads once and
        // resets the timestamp to 0.
        settings.setExitAppTimestamp(settings.getExitAppTimestamp() - 601);
        controller.resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(0, settings.getExitAppTimestamp());

        controller.pause();
        // The pause stored a fresh timestamp; 599 seconds back is under ten minutes, so the reload
        // count stays 1.
        settings.setExitAppTimestamp(settings.getExitAppTimestamp() - 599);
        controller.resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void goingOfflineShowsTheOfflineScreenWhoseRetryReloads() {
        startWebApp();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Removing both Wi-Fi and mobile networks and then announcing the change makes the app
        // start the offline screen.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);

        Intent offline = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoInternetActivity.class.getName(), offline.getComponent().getClassName());

        // A blank page first, so the retry's reload of the persistent app shows in loaded().
        webView.loadUrl("about:blank");
        NoInternetActivity noInternet = Robolectric.buildActivity(NoInternetActivity.class, offline).setup().get();
        noInternet.findViewById(R.id.reload_button).performClick();
        assertTrue(noInternet.isFinishing());
        assertTrue(loaded().startsWith(persistentApp()));
    }

    @Test
    public void connectivityChangeWithANetworkStaysInTheApp() {
        startWebApp();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        NotificationPublisher.broadcastAction(activity, NotificationHelper.ACTION_ETHERNET_CONNECTION, null);
        idle(10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageLoadErrorShowsANoticeAndReloads() {
        startWebApp();
        // A load error for the main page replaces it with about:blank and shows a notice whose OK
        // button loads the persistent app again.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", portal.url() + "/persistent-app");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.FailedToLoadData), shadowOf(notice).getMessage());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(loaded().startsWith(persistentApp()));

        // An error for a data: URL leaves the web view hidden.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", "data:text/html");
        assertEquals(View.GONE, webView.getVisibility());
    }
}
