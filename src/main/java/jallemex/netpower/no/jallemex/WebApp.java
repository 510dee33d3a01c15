/*
 * Runs the server's web app inside a WebView and connects it to native phone features. The
 * WebViewClient inspects every navigation: it reads session keys from URLs and cookies, switches
 * the server address, opens downloads, phone numbers and foreign links natively, and turns "jsi:"
 * pseudo-URLs into calls to handleOnMessage. The page can also call the JavaScriptInterface bridge
 * directly, and native code answers through postMessage, which calls window.postMessage after a
 * short delay. A BroadcastReceiver, registered while the view exists, handles refresh, back, SMS,
 * sign-out and reload actions. The session key is kept in three places that must stay in step:
 * mConfigs, mCommonData.sessionKey and the LOGINKEY cookie.
 */
package jallemex.netpower.no.jallemex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import jallemex.netpower.no.jallemex.fcm.RegistrationIntentService;
import jallemex.netpower.no.jallemex.model.Attachment;
import jallemex.netpower.no.jallemex.service.HttpUtils;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;
import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.service.WebService;
import jallemex.netpower.no.jallemex.util.AppSettings;
import jallemex.netpower.no.jallemex.util.Common;

public class WebApp extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener {

    public static final String AUTO_VIEW = "AUTO_VIEW";

    /**
     * Passed to startActivityForResult by onShowFileChooser and matched again in onActivityResult
     * for the Lollipop and later file chooser.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Request codes that let onActivityResult tell apart the pre-Lollipop chooser, the KitKat
     * composer chooser and the phone-number hint picker.
     */
    private static final int FILECHOOSER_RESULTCODE = 501;
    private static final int FILECHOOSER_KITKAT_RESULTCODE = 200;
    private static final int SMS_RETRIEVER_RESOLVE_HINT = 165;

    /**
     * While this is false, cancelSessionRefreshTimer returns at once without touching
     * mSessionRefreshCDT.
     */
    private static final boolean useSessionUpdateTimer = false;

    /**
     * Every action name is built from AppSettings.getPackageVariant(). The receiver in
     * initializeNotificationReceiver matches on these exact strings, so sender and receiver must
     * use the same constants.
     */
    public static final String ACTION_REFRESH = AppSettings.getPackageVariant() + ".WepApp.ACTION_REFRESH";
    public static final String ACTION_BACK_NAVIGATION = AppSettings.getPackageVariant() + ".WepApp.ACTION_BACK_NAVIGATION";
    public static final String ACTION_RAISE_NAVIGATION = AppSettings.getPackageVariant() + ".WepApp.ACTION_RAISE_NAVIGATION";
    public static final String ACTION_NO_APPLICATION_TO_OPEN_ATTACHMENT = AppSettings.getPackageVariant() + ".WepApp.ACTION_NO_APPLICATION_TO_OPEN_ATTACHMENT";
    public static final String ACTION_ADD_ATTACHMENT_COMPOSER = AppSettings.getPackageVariant() + ".WepApp.ACTION_ADD_ATTACHMENT_COMPOSER";
    public static final String ACTION_CLEAR_BROWSER_CACHE = AppSettings.getPackageVariant() + ".WepApp.ACTION_CLEAR_BROWSER_CACHE";

    public static final String ACTIONS_SMS_RETRIEVER_SMS_RECEIVED = "parent." + AppSettings.getPackageVariant() + ".WepApp.ACTIONS_SMS_RETRIEVER_SMS_RECEIVED";

    public static final String ACTION_RELOAD_PAGE = AppSettings.getPackageVariant() + ".WepApp.ACTION_RELOAD_PAGE";
    public static final String ACTION_RETRY_WHEN_OFFLINE = AppSettings.getPackageVariant() + ".WepApp.ACTION_RETRY_WHEN_OFFLINE";

    /**
     * These static flags are set by onKeyDown and onTyping, and loadMessageView resets both to
     * false. isComposingMessage turns true only while isViewingMessage is already true.
     */
    public static boolean isComposingMessage = false;
    public static boolean isViewingMessage = false;

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that first loads
     * the class. The delayed runnables below all touch mWebView and rely on that being the main
     * thread.
     */
    private static Handler mHandler = new Handler();

    /**
     * One-time guards used by onSessionKeyObtained and sendDeviceTokenToServer.
     * clearCookiesAndSignOut resets them so the next sign-in sends the key and the push token
     * again.
     */
    private boolean didRegisterPushToken = false;
    private boolean didApplySessionKey = false;
    private CountDownTimer mSessionRefreshCDT;

    private ImageButton goHomeButton;

    /**
     * Exposed to page scripts under the name "JSInterface" in onCreateView.
     */
    private JavaScriptInterface mJSInterface = new JavaScriptInterface();
    /**
     * Handles the page's file inputs. Each variant stores the WebView's callback so that
     * onActivityResult can answer it later.
     */
    private WebChromeClient mChromeClient = new WebChromeClient() {

        //File Upload Support - Lollipop and Above
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filepathCallback, FileChooserParams fileChooserParams) {
            // The result defaults to true, which tells the WebView that the callback will be
            // answered. Only the failure branch below returns false, so the WebView falls back to
            // its default handling.
            boolean ret = true;
            WebAppActivity.isLaunchingExternalApp = true;
            // A callback still pending from an earlier chooser is answered with null before it is
            // replaced. The WebView expects every callback to be invoked once, and an unanswered
            // one can block later file inputs.
            if (WebApp.this.uploadMessage != null) {
                WebApp.this.uploadMessage.onReceiveValue(null);
                WebApp.this.uploadMessage = null;
            }
            WebApp.this.uploadMessage = filepathCallback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Intent intent = fileChooserParams.createIntent();
                    getActivity().startActivityForResult(intent, WebApp.REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    WebApp.this.uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), mActivity.getString(R.string.CannotOpenFileChooser), Toast.LENGTH_LONG).show();
                    ret = false;
                }
            }
            return ret;
        }

        //File Upload Support - Other Versions
        public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String acceptType2) {
            WebAppActivity.isLaunchingExternalApp = true;
            if (WebApp.this.mUploadMessage != null) {
                WebApp.this.mUploadMessage.onReceiveValue(null);
                WebApp.this.mUploadMessage = null;
            }
            WebApp.this.mUploadMessage = uploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            getActivity().startActivityForResult(Intent.createChooser(i, mActivity.getString(R.string.SelectExistingFile)), WebApp.FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType) {
            WebAppActivity.isLaunchingExternalApp = true;
            if (WebApp.this.mUploadMessage != null) {
                WebApp.this.mUploadMessage.onReceiveValue(null);
                WebApp.this.mUploadMessage = null;
            }
            WebApp.this.mUploadMessage = uploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            getActivity().startActivityForResult(Intent.createChooser(i, mActivity.getString(R.string.SelectExistingFile)), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMessage) {
            WebAppActivity.isLaunchingExternalApp = true;
            if (WebApp.this.mUploadMessage != null) {
                WebApp.this.mUploadMessage.onReceiveValue(null);
                WebApp.this.mUploadMessage = null;
            }
            WebApp.this.mUploadMessage = uploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            getActivity().startActivityForResult(Intent.createChooser(i, mActivity.getString(R.string.SelectExistingFile)), FILECHOOSER_RESULTCODE);
        }

    };

    /**
     * lastChangedHash holds the last href reported by the onHashChange message. lastNavigatedHash
     * is appended to the persistent-app URL, so a reload returns to the route most recently set by
     * navigateToHash.
     */
    private String lastChangedHash = "";
    private String lastNavigatedHash = "#/";
    /**
     * Set in shouldOverrideUrlLoading when a navigation goes to one of the two login providers.
     * onPageFinished reads them and clears them when it retries a page load.
     */
    private boolean isFeideRedirecting = false;
    private boolean isIDportenRedirecting = false;

    private WebViewClient mWebViewClient = new WebViewClient() {

        // This callback runs on a thread other than the UI thread. It only observes the request
        // through interceptRequest and returns the default response, so nothing is replaced.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            interceptRequest(url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String urlLowerCase = url.toLowerCase();

            if (!urlLowerCase.startsWith("jsi:usersession")) {
                Log.d("Webview", "shouldOverrideUrlLoading: " + url + " vs " + ServiceConstants.ServerAddress);
            }

            if (urlLowerCase.contains("authkey=") && (url.endsWith("#"))) {
                String urlNew = url.substring(0, url.length() - 1);
                navigateToLocationHref(urlNew);
                return true;
            }

            // Switches to the hub: it stores the hub as ServerAddress, hides the WebView,
            // navigates there, and shows the view again after 1000 ms so the jump between pages is
            // not visible.
            if (url.contains("https://auth.tenant-hub.example") && ServiceConstants.ServerAddress != "https://auth.tenant-hub.example") {

                ServiceConstants.ServerAddress = "https://auth.tenant-hub.example";

                mWebView.setVisibility(View.GONE);
                navigateToLocationHref("https://auth.tenant-hub.example");

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                },1000);

                return true;
            }

            // A "." is put in front of the host so the suffix tests match the bare domain and its
            // subdomains only. For example, "a.tenant-home.example" becomes
            // ".a.tenant-home.example" and matches, while "othertenant-home.example" becomes
            // ".othertenant-home.example" and does not.
            String urlHost = "." + Uri.parse(url).getHost();
            if (ServiceConstants.ServerAddress.equals("https://auth.tenant-hub.example") && !url.contains("https://auth.tenant-hub.example")
                && (urlHost.endsWith(".tenant-home.example") || urlHost.endsWith(".tenant-hub.example"))) {
                try {
                    URL requestUrl = new URL(url);
                    String protocol = requestUrl.getProtocol();
                    String host = requestUrl.getHost();
                    String serverAddress = protocol + "://" + host;

                    mConfigs.setServerURL(serverAddress);
                    ServiceConstants.ServerAddress = serverAddress;

                    mConfigs.setNextVersionCheckTimestamp(1);

                    mWebView.setVisibility(View.GONE);
                    // Reloads the persistent-app URL built from the new ServerAddress, hiding the
                    // WebView for 1000 ms as in the hub branch.
                    navigateToLocationHref(makeURLPersistentApp());

                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mWebView.setVisibility(View.VISIBLE);
                        }
                    },1000);

                    return true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            if (urlLowerCase.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // The "http" prefix also matches "https". Any other scheme is consumed here. Only
            // "jsi:" URLs, such as the ones produced by the hashchange listener added in
            // onPageFinished, carry a message; a failure while handling one is reported to Bugsnag
            // rather than thrown.
            if (!url.startsWith("http")) {//DEEP LINK
                if (url.startsWith("jsi:")) {
                    try {
                        handleOnMessage(url.substring("jsi:".length()));
                    } catch (Exception ex) {
                        Bugsnag.notify(ex);
                    }
                }
                return true;
            } //Feide
            else if (urlLowerCase.contains("auth.tenant-home.example") || urlLowerCase.contains("feide/redirectfeide") || urlLowerCase.contains("idp.feide.no")
                    || urlLowerCase.contains("idporten/redirectidporten") || urlLowerCase.contains("idporten.difi.no") || urlLowerCase.contains("idporten-ver")
                    || urlLowerCase.contains("no/adfs") || urlLowerCase.contains("firebase.com")) {
                // Single sign-on pages are loaded by the WebView itself. The home button is shown
                // so the user can leave the flow, and the provider flags are reset and then set
                // for the provider this URL belongs to.
                Log.d("Webview", "shouldOverrideUrlLoading: SSO");
                goHomeButton.setVisibility(View.VISIBLE);
                isFeideRedirecting = false;
                isIDportenRedirecting = false;
                if (urlLowerCase.contains("idp.feide.no") || urlLowerCase.contains("feide/redirectfeide")) {
                    isFeideRedirecting = true;
                }
                if (urlLowerCase.contains("idporten.difi.no") || urlLowerCase.contains("idporten/redirectidporten")) {
                    isIDportenRedirecting = true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            } else if (!url.replace("http:", "https:").contains(ServiceConstants.ServerAddress)) {
                NotificationPublisher.openURL(getActivity(), url);
                return true;
            }

            // Downloads from the server never load in the WebView; handleAttachmentURL opens or
            // fetches them natively.
            if (urlLowerCase.contains("file/download")) {
                handleAttachmentURL(url);
                return true;
            } else if (urlLowerCase.contains("authkey=")) {

                goHomeButton.setVisibility(View.GONE);

                // The key is the text after "authkey=" (8 characters) up to the next "&". For
                // example, "...?authkey=K1&x=2" gives "K1". The key is then saved, written to the
                // cookie and announced before the app page is reloaded.
                String authKey = url.substring(urlLowerCase.indexOf("authkey=") + 8);
                if (authKey.contains("&")) {
                    authKey = authKey.substring(0, authKey.indexOf("&"));
                }
                mConfigs.setSessionKey(authKey);
                mCommonData.sessionKey = authKey;
                applySessionKey(authKey);
                onSessionKeyObtained();

                navigateToLocationHref(makeURLPersistentApp());
                return true;
            } else if (urlLowerCase.contains("applywebsession")) {
                // The same extraction as the authkey branch, but starting after "secret=::" (9
                // characters). The current page is kept and not reloaded.
                String authKey = url.substring(urlLowerCase.indexOf("secret=::") + 9);
                if (authKey.contains("&")) {
                    authKey = authKey.substring(0, authKey.indexOf("&"));
                }
                mConfigs.setSessionKey(authKey);
                mCommonData.sessionKey = authKey;

                applySessionKey(authKey);
                onSessionKeyObtained();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("Webview", "onPageFinished - " + view.getProgress() + " - " + url);
            if (mWebView.getVisibility() != View.VISIBLE) mWebView.setVisibility(View.VISIBLE);

            String urlLowerCase = url.toLowerCase();

            //Feide
            if (view.getProgress() < 100 && (
                    (urlLowerCase.contains("/login-method"))
                            || (urlLowerCase.contains("idporten/redirectidporten"))
                            || (urlLowerCase.contains("feide/redirectfeide"))
            )
                    || (isFeideRedirecting && !urlLowerCase.contains("feide/login.php"))
                    || (isIDportenRedirecting && !urlLowerCase.contains("opensso/ui/login"))) {
                Log.d("Webview", "onPageFinished - Retry SSO Login - " + url);

                isFeideRedirecting = false;
                isIDportenRedirecting = false;

                mWebView.loadUrl(url);
            }
            else {
                // Injected into every other finished page. It turns each hash change into a
                // navigation to "jsi:onHashChange:<href>", which shouldOverrideUrlLoading passes
                // to handleOnMessage.
                view.loadUrl("javascript: window.addEventListener('hashchange', function(){ window.location.href = 'jsi:onHashChange:' + window.location.href; });");
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("Webview", "onReceivedError - " + description);

            // Every load error is reported before the branches below decide how to recover.
            Bugsnag.notify(new Exception("onReceivedError: " + failingUrl + ", description: " + description));

            //Feide
            if ((failingUrl.contains("/login-method"))
                    || (failingUrl.contains("idporten/redirectidporten") || failingUrl.contains("feide/redirectfeide"))) {
                Log.e("onReceivedError", "SSO - retry to load login page");
                view.loadUrl(failingUrl);
            } else if (description.contains("ERR_INTERNET_DISCONNECTED")) {
                mWebView.setVisibility(View.GONE);
            } else if (failingUrl.startsWith("http") || description.contains("BAD_GATEWAY")) {
                // For other web failures the page is blanked and an alert is shown. Pressing OK
                // clears isWebviewLoaded so that loadMessageView loads the app URL again.
                view.loadUrl("about:blank");
                Common.showAlertWithOkButtonAndTitleKey(mActivity, R.string.Notice, R.string.FailedToLoadData, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isWebviewLoaded = false;
                        loadMessageView();
                    }
                });
            } else {
                Log.e("WebApp", "Load error: =====>" + failingUrl);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    };

    /**
     * Builds 15 random characters from the 62-character alphabet. Math.random() * 62 lies in [0,
     * 62), so the floor picks an index from 0 to 61. It is used to make each back-press message
     * unique.
     */
    public static String makeId() {
        String str = "";
        String possible = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 15; i++)
            str += possible.charAt((int) Math.floor(Math.random() * possible.length()));
        return str;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCachedAttachments = new HashMap<>();

        initializeNotificationReceiver();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initializeNotificationReceiver();//again when the view is made again after onDestroyView

        View _view = viewCache;
        if (_view == null) {
            _view = View.inflate(getActivity(), R.layout.webapp, null);
            viewCache = _view;

            mWebView = _view.findViewById(R.id.webContent_WebView);
            mWebView.getSettings().setJavaScriptEnabled(true);//need to enable Javascript

            // JavaScript, DOM storage and script-opened windows are enabled for the web app, while
            // scripts on file: pages may not read other files or origins.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            mWebView.getSettings().setDomStorageEnabled(true);

            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setWebChromeClient(mChromeClient);

            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            } else {
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            // Registers the bridge before the first load, so page scripts can find JSInterface,
            // and shows a Loading placeholder until loadMessageView loads the real URL.
            mWebView.addJavascriptInterface(mJSInterface, "JSInterface");
            mWebView.loadData(getString(R.string.Loading), "text/html; charset=UTF-8", "UTF-8");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging of the WebView is turned on only when the installed app has the
                // debuggable flag.
                WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }

            // Cookies, including third-party cookies on Lollipop and later, are accepted so that
            // the LOGINKEY cookie and the login providers' cookies persist.
            CookieSyncManager.createInstance(mWebView.getContext());
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            }

            // A stored session key is written into the cookie before the app page first loads, so
            // the user stays signed in. With imported settings an empty key is only logged.
            if (mConfigs.importReactSettings()) {
                String sessionKey = mConfigs.getSessionKey();
                if (sessionKey != null && sessionKey.length() != 0) {
                    applySessionKey(sessionKey);
                } else {
                    Log.e("WebApp", "Imported session key empty !!!");
                }
            } else {

                if (mConfigs.getSessionKey() != null) {
                    applySessionKey(mConfigs.getSessionKey());
                }
            }

            // The home button starts hidden and is shown during single sign-on. Tapping it hides
            // it again and reloads the persistent-app URL.
            goHomeButton = _view.findViewById(R.id.goHomeButton);
            goHomeButton.setVisibility(View.GONE);
            goHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHomeButton.setVisibility(View.GONE);
                    mWebView.loadUrl(makeURLPersistentApp());
                }
            });
        }

        return _view;
    }

    /**
     * Stores the key as a LOGINKEY cookie for the current ServerAddress that expires three months
     * from now, with the date written as "EEE, dd MMM yyyy HH:mm:ss UTC" in English. It then
     * flushes the cookie store, or syncs it before Lollipop, so the cookie reaches disk.
     */
    private void applySessionKey(String authKey) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 3);

        String pattern = "EEE, dd MMM yyyy HH:mm:ss";
        SimpleDateFormat adf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String expires = adf.format(cal.getTime()) + " UTC;";
        String cookie = "LOGINKEY=" + authKey + ";expires=" + expires;
        Log.e("WebApp", "maxAge = " + expires);

        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(ServiceConstants.ServerAddress, cookie);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Key of a cloned session. loadServiceData fills it from the cached response and
     * sendRequestToCloneSession fills it from the server.
     */
    private String mSessionKey;

    @Override
    protected void loadServiceData() {
        String dataCloneSession = mConfigs.getData("/api/app/v2/session/cloneSession", false);
        if (dataCloneSession != null) {
            try {
                JSONObject o = new JSONObject(dataCloneSession);
                mSessionKey = o.optString("key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success it caches the raw response under the path loadServiceData reads, stores the key
     * and broadcasts ACTION_REFRESH. The receiver handles that broadcast by reloading the WebView
     * unless a push is pending. Failures are ignored.
     */
    private void sendRequestToCloneSession() {
        WebService.cloneSession(mCommonData.sessionKey, new HttpUtils.HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    mConfigs.saveData("/api/app/v2/session/cloneSession", result, false);
                    mSessionKey = object.optString("key");
                    NotificationPublisher.broadcastAction(mActivity, ACTION_REFRESH, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e("WebApp", "VIEW CREATED");
        super.onViewCreated(view, savedInstanceState);
        loadMessageView();
    }

    /**
     * Both the total time and the tick interval are 50 × 1000 ms, so only onFinish matters. It
     * clones the session and starts a new timer, so a clone request repeats every 50 seconds until
     * cancelSessionRefreshTimer stops it.
     */
    private void startSessionRefreshTimer() {
        if (mSessionRefreshCDT != null) {
            mSessionRefreshCDT.cancel();
        }
        mSessionRefreshCDT = new CountDownTimer(50 * 1000, 50 * 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Log.e("WebApp", "Reaching timeout and need new session");
                sendRequestToCloneSession();
                startSessionRefreshTimer();
            }
        }.start();
    }

    @Override
    public void onResume() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
        super.onResume();
    }

    /**
     * Closes any pending file chooser the same way onResume does before the base class handles the
     * keyboard.
     */
    protected void onKeyboardDown() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }

        super.onKeyboardDown();
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        Log.e("WebApp", "typing....");
        if (isViewingMessage) isComposingMessage = true;
        super.onKeyDown(keyCode, event);
    }

    private void cancelSessionRefreshTimer() {
        if (!useSessionUpdateTimer) return;
        if (mSessionRefreshCDT != null) {
            mSessionRefreshCDT.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        unregisterReceiver();//all registered receivers in this fragment

        cancelSessionRefreshTimer();

        CookieSyncManager.getInstance().stopSync();

        super.onDestroyView();
    }

    public void reloadPage() {
        mWebView.reload();
    }

    /**
     * An exception from unregistering, such as when the receiver was never registered, is
     * swallowed. mReceiver is nulled either way, so initializeNotificationReceiver will create a
     * fresh receiver.
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            try {
                getActivity().unregisterReceiver(mReceiver);
            } catch (Exception ex) {

            }
            mReceiver = null;
        }
    }

    /**
     * Guard checked by loadMessageView. Reload paths set it to false first so that the load is not
     * skipped.
     */
    public boolean isWebviewLoaded;

    /**
     * loadServiceData runs even when the load itself is skipped because there is no WebView yet or
     * the page is already loaded.
     */
    private void loadMessageView() {
        loadServiceData();
        if (mWebView == null || isWebviewLoaded) return;

        Log.e("WebApp", "LOADING");
        isComposingMessage = false;
        isViewingMessage = false;

        mWebView.loadUrl(makeURLPersistentApp());
    }

    /**
     * Blanks the page and clears its history and cache, including files on disk because of the
     * true argument, before the ACTION_REFRESH reload.
     */
    private void releaseWebViewResources() {

        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.clearHistory();
            mWebView.clearCache(true);
        }
        isWebviewLoaded = false;
    }

    /**
     * Signs out the key that mCommonData holds at call time. clearCookiesAndSignOut therefore
     * calls this before it clears the key.
     */
    private void sendAPISignOut() {
        WebService.signOutSessionKey(mCommonData.sessionKey, new HttpUtils.HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.e("Signout", "Result: " + result);
            }

            @Override
            public void onFailure(String error) {
                Log.e("Signout", "ERROR: " + error);
            }
        });
    }

    private void viewAttachment(File fileDownloaded) {

        String fileName = fileDownloaded.getName();
        String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        if (mimeType == null) {
            mimeType = "*/*";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri file = FileProvider.getUriForFile(mActivity, "no.netpower.schoollink.mobileskole.provider", fileDownloaded);
        intent.setDataAndType(file, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.e("viewAttachment", "File = " + file);

        try {
            startActivity(intent);
            WebAppActivity.isLaunchingExternalApp = true;
        } catch (Exception ex) {
            NotificationPublisher.broadcastAction(mActivity, ACTION_NO_APPLICATION_TO_OPEN_ATTACHMENT, null);
            ex.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog while the file is downloaded to the attachment's stored path. The
     * dialog is hidden on success, and the file is opened only if the result is a File that
     * exists; failures go to failedToConnectToServer.
     */
    private void downloadAndViewAttachment(final Attachment attachment) {

        showProgressDialog(R.string.Loading, false);

        File fileDownloaded = new File(attachment.getStoredPath());
        WebService.downloadAttachmentWithSessionKey(mCommonData.sessionKey, attachment, fileDownloaded, true, new HttpUtils.HttpRequestFileCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
                if (result instanceof File) {
                    File file = (File) result;
                    if (file.exists()) {
                        attachment.name = file.getName();
                        FirebaseCrashlytics.getInstance().log("Test message");
                        viewAttachment(file);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                failedToConnectToServer(error);
            }

            @Override
            public void onUploadProgressUpdate(int percentage, String fileName, File file) {

            }
        });
    }

    /**
     * mUploadMessage is the single-file callback of the pre-Lollipop chooser, uploadMessage is the
     * multi-file callback used from Lollipop on, and tempFile is the local path chosen by the
     * KitKat composer chooser.
     */
    private ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    private String tempFile;

    /**
     * Requests to GetUserData reveal the current session. Their LOGINKEY cookie is parsed out, for
     * example "a=1; LOGINKEY=K2; b=3" gives "K2; b=3" after the 9 characters of "LOGINKEY=", and
     * then "K2" at ";". The key is saved and announced, and device details are attached to both
     * crash reporters.
     */
    private void interceptRequest(String url) {

        if (url.contains("GetUserData")) {
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(url);

            if (cookies != null && cookies.contains("LOGINKEY")) {
                String key = cookies.substring(cookies.indexOf("LOGINKEY=") + 9);
                if (key.contains(";")) {
                    key = key.substring(0, key.indexOf(";"));
                }
                mConfigs.setSessionKey(key);

                mCommonData.sessionKey = key;

                onSessionKeyObtained();

                Bugsnag.setAppVersion(AppSettings.getAppVersion());
                MetaData metaData = new MetaData();
                metaData.addToTab("DeviceInfo", "AndroidSDK", Build.VERSION.SDK_INT + "");
                metaData.addToTab("DeviceInfo", "Model", Build.MANUFACTURER + " " + Build.MODEL);
                metaData.addToTab("DeviceInfo", "Session", mConfigs.getSessionKey());
                metaData.addToTab("DeviceInfo", "Device token", mConfigs.getDeviceToken());
                metaData.addToTab("DeviceInfo", "OS language", getResources().getConfiguration().locale.getDisplayName());
                metaData.addToTab("DeviceInfo", "App language", mConfigs.getLanguage());
                Bugsnag.setMetaData(metaData);

                FirebaseCrashlytics.getInstance().setCustomKey("AppVersion", AppSettings.getAppVersion());
                FirebaseCrashlytics.getInstance().setCustomKey("AndroidSDK", Build.VERSION.SDK_INT + "");
                FirebaseCrashlytics.getInstance().setCustomKey("Model", Build.MANUFACTURER + " " + Build.MODEL);
                FirebaseCrashlytics.getInstance().setCustomKey("OS language", getResources().getConfiguration().locale.getDisplayName());
                FirebaseCrashlytics.getInstance().setCustomKey("Session", mConfigs.getSessionKey());
                FirebaseCrashlytics.getInstance().setCustomKey("PushToken", mConfigs.getDeviceToken());
            }
        } else if (url.contains("sso/logout")) {
            Log.e("Web", "Sign out clear flags");

            NotificationPublisher.broadcastAction(getContext(), ACTION_CLEAR_BROWSER_CACHE, null);
        }

    }

    /**
     * Copies the stored key into mCommonData, sends it to the page only once per sign-in, and
     * registers the push token if that has not been done yet.
     */
    private void onSessionKeyObtained() {
        mCommonData.sessionKey = mConfigs.getSessionKey();

        if (!didApplySessionKey) {
            didApplySessionKey = true;
            postMessage("UserSession-SessionKeyIs:::" + mCommonData.sessionKey);
        }
        if (!didRegisterPushToken) sendDeviceTokenToServer();
    }

    /**
     * The order matters: the sign-out request goes out with the old key, push is unsubscribed, the
     * one-time flags are reset, and only then are the key and all cookies removed.
     */
    private void clearCookiesAndSignOut() {
        sendAPISignOut();

        WebService.unsubscribPushSession(mConfigs);
        didApplySessionKey = false;
        didRegisterPushToken = false;

        mConfigs.setSessionKey(null);
        mCommonData.sessionKey = null;

        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().removeAllCookies(null);
        }else{
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
        }

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Navigates from inside the page after 100 ms by setting window.location.href. Gson's toJson
     * turns the URL into a quoted, escaped JavaScript string, for example a"b becomes "a\"b".
     */
    private void navigateToLocationHref(final String hrefLocation) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript: window.location.href = " + new Gson().toJson(hrefLocation));
            }
        }, 100);

    }

    /**
     * If the URL encoding fails, encodedDeviceModel stays null and "null" ends up in the URL.
     */
    private String makeURLPersistentApp() {

        String encodedDeviceModel = null;
        try {
            encodedDeviceModel = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        boolean isSessionKeyAvailable = ServiceConstants.ServerAddress != "https://auth.tenant-hub.example";

        return isSessionKeyAvailable ? ServiceConstants.ServerAddress + "/persistent-app?mobileJSInjectionV2=true&source=android-pwa&app-version=" + AppSettings.getAppVersion() + "." + AppSettings.getVersionCode() + "&sdk=" + Build.VERSION.SDK_INT + "&device-model=" + encodedDeviceModel + lastNavigatedHash : ServiceConstants.ServerAddress;
    }

    /**
     * Registers only when both a session key and a device token exist. Setting the flag first
     * makes onSessionKeyObtained skip later calls, but handleOnMessage calls this method directly
     * and bypasses that check.
     */
    public void sendDeviceTokenToServer() {
        if (mCommonData != null && mCommonData.sessionKey != null && mConfigs.getDeviceToken() != null) {
            didRegisterPushToken = true;

            RegistrationIntentService.registerPushSession(mConfigs, mConfigs.getDeviceToken());
        }
    }

    /**
     * Delivers a message to the page after 500 ms, with ServerAddress as the target origin. Gson
     * quotes both strings, so message text cannot break the script.
     */
    private void postMessage(final String _message) {
        mHandler.postDelayed(() -> {
            // Keep the session key out of the log
            String loggedMessage = _message.startsWith("UserSession-SessionKeyIs") ? "UserSession-SessionKeyIs:::***" : _message;
            Log.d("WebApp", "postMessage ====> " + loggedMessage);

            mWebView.evaluateJavascript("window.postMessage(" + new Gson().toJson(_message) + ", " + new Gson().toJson(ServiceConstants.ServerAddress) + ");",
                    value -> Log.d("WebApp", value)
            );
        }, 500);
    }

    /**
     * The hash is stored even when there is no WebView, so the next persistent-app URL opens on
     * it.
     */
    void navigateToHash(String hash) {
        lastNavigatedHash = hash;
        if(mWebView!=null){
            Log.d("Current URL", mWebView.getUrl());
            mWebView.evaluateJavascript("window.location.hash = " + new Gson().toJson(hash),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println(value);
                        }
                    });
        }
    }

    /**
     * Central dispatcher for messages from the page, whether they come through
     * JSInterface.onMessage or "jsi:" URLs. Replies go back through postMessage.
     */
    private void handleOnMessage(String message) {
        // Keep the session key out of the log
        Log.e("WebApp", "onMessage ====>" + (message.startsWith("UserSession-SetSessionKey") ? "UserSession-SetSessionKey" : message));

        if (message.startsWith("UserSession-SetSessionKey")) {
            // The key is everything after the last ":", for example
            // "UserSession-SetSessionKey:::K3" gives "K3", so a key containing ":" would be cut
            // short.
            String sessionKey = message.substring(message.lastIndexOf(":") + 1);
            mConfigs.setSessionKey(sessionKey);
            mCommonData.sessionKey = sessionKey;
            sendDeviceTokenToServer();
        } else if (message.equals("UserSession-GetSessionKey")) {
            // The page gets an answer only when a key is stored. Setting didApplySessionKey stops
            // onSessionKeyObtained from sending the same key a second time.
            mCommonData.sessionKey = mConfigs.getSessionKey();
            if (mCommonData.sessionKey != null) {
                didApplySessionKey = true;
                postMessage("UserSession-SessionKeyIs:::" + mCommonData.sessionKey);
                sendDeviceTokenToServer();
            }
        } else if (message.equals("FingerprintAPIv2-IsCapable")) {
            // The answer is True only on API 23 or later with fingerprint hardware and at least
            // one enrolled fingerprint. Any exception is reported, and the answer stays False.
            boolean fingerprintIsSupported = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    FingerprintManager manager = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                    if (manager != null) {
                        fingerprintIsSupported = manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
                    }
                } catch (Exception ex) {
                    Bugsnag.notify(ex);
                }
            }

            postMessage("FingerprintAPIv2-IsCapable-" + (fingerprintIsSupported ? "True" : "False"));
        } else if (message.equals("MobileUtils-GetAndroidPackage")){
            postMessage("MobileUtils-AndroidPackageId:no.netpower.schoollink.mobileskole");
        } else if (message.equals("SmsRetrieverApi-StartSmsRetriever")) {
            // Once started, the retriever's SMS reaches this fragment as the
            // ACTIONS_SMS_RETRIEVER_SMS_RECEIVED broadcast. A failure to start is logged and not
            // reported to the page.
            SmsRetrieverClient client = SmsRetriever.getClient(this.getContext());
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(aVoid -> postMessage("SmsRetrieverApi-SmsRetrieverStarted"));
            task.addOnFailureListener(e -> {
                Log.e("SmsRetrieverApi", "Failure");
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            });
        } else if (message.equals("SmsRetrieverApi-GetPhoneNumber")) {
            // Opens the phone-number hint picker. The chosen number comes back in onActivityResult
            // under SMS_RETRIEVER_RESOLVE_HINT.
            HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
            try {
                startIntentSenderForResult(
                        Auth.CredentialsApi.getHintPickerIntent(getGoogleApiClient(), hintRequest).getIntentSender(),
                        SMS_RETRIEVER_RESOLVE_HINT,
                        null,
                        0,
                        0,
                        0,
                        null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                Bugsnag.notify(ex);
            }
        } else if (message.equals("FingerprintAPIv2-Authenticate")) {
            // On API 28 and later, "Starting" is sent before the prompt opens.
            // onAuthenticationFailed fires for each rejected attempt while the prompt stays open,
            // so the page may receive several Fail messages before a Success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                postMessage("FingerprintAPIv2-Authenticate-Starting");
                final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setDescription("Description")
                        .setTitle("Title")
                        .setSubtitle("Subtitle")
                        .setNegativeButtonText("Cancel")
                        .build();

                final BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) mActivity, getContext().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        postMessage("FingerprintAPIv2-Authenticate-Success");
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        postMessage("FingerprintAPIv2-Authenticate-Fail");
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        postMessage("FingerprintAPIv2-Authenticate-Fail");
                    }
                });
                prompt.authenticate(promptInfo);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    FingerprintManager manager = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                    if (manager != null) {
                        CancellationSignal cancelationSignal = new CancellationSignal();
                        cancelationSignal.setOnCancelListener(() -> postMessage("FingerprintAPIv2-Authenticate-Fail"));
                        manager.authenticate(null, cancelationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errMsgId, final CharSequence errString) {
                                postMessage("FingerprintAPIv2-Authenticate-Fail");
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                postMessage("FingerprintAPIv2-Authenticate-Fail");
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                postMessage("FingerprintAPIv2-Authenticate-Success");
                            }
                        }, null);
                    } else {
                        postMessage("FingerprintAPIv2-Authenticate-Fail");
                    }
                } catch (Exception ex) {
                    Bugsnag.notify(ex);
                }
            } else {
                postMessage("FingerprintAPIv2-Authenticate-Fail");
            }
        } else if (message.equals("UserApplicationLock.onUnlock")) {
            mCommonData.sessionKey = mConfigs.getSessionKey();
            sendDeviceTokenToServer();
        } else if (message.equals("User.Signout")) {
            Log.e("WebApp", "onMessage =>>> SIGN OUT");

            // After signing out, ACTION_RELOAD_PAGE makes the receiver load the app URL again.
            clearCookiesAndSignOut();

            NotificationPublisher.broadcastAction(getActivity(), ACTION_RELOAD_PAGE, null);
        } else if (message.startsWith("OpenInExternalBrowser:")) {
            // The URL is the text after the prefix. Download links still open inside the app; all
            // others open externally.
            String url = message.substring(message.indexOf("OpenInExternalBrowser:") + "OpenInExternalBrowser:".length());

            if (url.contains("file/download")) {
                handleAttachmentURL(url);
            } else {
                NotificationPublisher.openURL(getActivity(), url);
            }
        } else if (message.contains("onHashChange:")) {
            // The text after "onHashChange:" is the full href sent by the injected listener, not
            // only the fragment. Only a change from the last one resets mPrevBackPress to 0, as
            // the back-navigation branch also does.
            String hash = message.substring(message.indexOf("onHashChange:") + "onHashChange:".length());
            Log.e("WebApp", "Hash change: " + hash);
            if (lastChangedHash == null || !lastChangedHash.equals(hash)) {
                lastChangedHash = hash;
                mPrevBackPress = 0;
            }
        }
    }

    /**
     * Builds a new client with the Credentials API on each call. It is only used to create the
     * hint picker intent.
     */
    private GoogleApiClient getGoogleApiClient() {
        return new GoogleApiClient.Builder(mActivity)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    /**
     * Attachments keyed by their full download URL, so repeated taps reuse the same object. The
     * map is created in onCreate.
     */
    private HashMap<String, Attachment> mCachedAttachments;

    private void handleAttachmentURL(String url) {

        // If either storage permission is missing, both are requested and this call stops there;
        // the link is not opened.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    39087);

        } else {
            AppSettings.createFolderStucture();

            Attachment attachment = null;
            if (mCachedAttachments.containsKey(url)) {
                attachment = mCachedAttachments.get(url);
            } else {
                // For example, ".../file/download/ID7/M9" gives id "ID7" and messageId "M9". A
                // final "dl" gives an empty messageId. An icalendar URL uses its last part plus
                // ".ics" as the id.
                String[] urlParts = url.split("/");

                attachment = new Attachment();
                attachment.id = (url.contains("icalendar") ? (urlParts[urlParts.length - 1] + ".ics") : urlParts[urlParts.length - 2]);
                attachment.messageId = urlParts[urlParts.length - 1];
                if (attachment.messageId.equals("dl")) {
                    attachment.messageId = "";
                }
                mCachedAttachments.put(url, attachment);
            }

            // A file already stored locally opens straight away; otherwise it is downloaded first.
            if (attachment.exists(false)) {
                viewAttachment(new File(attachment.getStoredPath()));
            } else {
                downloadAndViewAttachment(attachment);
            }
        }
    }

    private BroadcastReceiver mReceiver;

    /**
     * Does nothing when the fragment has no activity yet or a receiver is already registered, so
     * each view lifetime has at most one receiver.
     */
    private void initializeNotificationReceiver() {

        Activity activity = getActivity();
        if (activity == null) return;

        if (mReceiver != null) return;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ACTION_REFRESH)) {

                    Log.e("WebApp", "Action refresh called...");
                    // A pending push consumes one refresh: the flag is cleared and this reload is
                    // skipped.
                    if (WebAppActivity.isPush) {
                        WebAppActivity.isPush = false;
                        return;
                    }

                    isWebviewLoaded = false;
                    releaseWebViewResources();
                    loadMessageView();

                } else if (action.equals(ACTION_NO_APPLICATION_TO_OPEN_ATTACHMENT)) {
                    Common.showAlertWithOkButtonAndTitleKey(getActivity(), R.string.Warning, R.string.NoApplicationToHandleThisFileFormat);
                } else if (action.equals(ACTION_ADD_ATTACHMENT_COMPOSER)) {
                    // Composer attachments use this fragment's own chooser only on API 19 exactly.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        WebAppActivity.isLaunchingExternalApp = true;
                        openFileChooserKitkat();
                    }
                } else if (action.equals(ACTION_BACK_NAVIGATION)) {

                    // On the login and main routes, back asks whether to exit the app. Elsewhere
                    // it sends the page a "PersistentApp-HwBack-" message with a fresh makeId
                    // suffix, so each press is a distinct message.
                    if (mWebView.getUrl().endsWith("#/select-login-method") || mWebView.getUrl().endsWith("#/") || mWebView.getUrl().endsWith("#/r") || mWebView.getUrl().endsWith("#/r/messages")) {
                        exitWithConfirmation();
                    } else {
                        mPrevBackPress = 0;
                        postMessage("PersistentApp-HwBack-" + makeId());
                    }

                } else if (action.equals(ACTIONS_SMS_RETRIEVER_SMS_RECEIVED)) {
                    // Forwards the retrieved SMS text to the page.
                    postMessage("SmsRetrieverApi:MessageReceived:" + intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
                } else if (action.equals(ACTION_CLEAR_BROWSER_CACHE)) {
                    clearCookiesAndSignOut();
                } else if (action.equals(ACTION_RELOAD_PAGE)) {
                    isWebviewLoaded = false;
                    loadMessageView();
                } else if (action.equals(ACTION_RETRY_WHEN_OFFLINE)) {
                    mWebView.setVisibility(View.GONE);
                    isWebviewLoaded = false;
                    loadMessageView();
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH);
        filter.addAction(ACTION_BACK_NAVIGATION);
        filter.addAction(ACTION_RAISE_NAVIGATION);
        filter.addAction(ACTION_ADD_ATTACHMENT_COMPOSER);
        filter.addAction(ACTION_NO_APPLICATION_TO_OPEN_ATTACHMENT);
        filter.addAction(ACTIONS_SMS_RETRIEVER_SMS_RECEIVED);
        filter.addAction(ACTION_CLEAR_BROWSER_CACHE);
        filter.addAction(ACTION_RELOAD_PAGE);
        filter.addAction(ACTION_RETRY_WHEN_OFFLINE);
        activity.registerReceiver(mReceiver, filter);

    }

    /**
     * Result arrives under FILECHOOSER_KITKAT_RESULTCODE and is uploaded natively rather than
     * handed to a WebView callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void openFileChooserKitkat() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        getActivity().startActivityForResult(Intent.createChooser(i, mActivity.getString(R.string.SelectExistingFile)), FILECHOOSER_KITKAT_RESULTCODE);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SMS_RETRIEVER_RESOLVE_HINT) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                //User chose a phone number. Otherwise they cancelled hinting.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                String phoneNumber = credential.getId();

                postMessage("SmsRetrieverApi-PhoneNumberIs:" + phoneNumber);
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // parseResult turns the result code and intent into the Uri array, or null when
                // the chooser was cancelled. Clearing the field afterwards keeps onResume from
                // answering the callback a second time.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
            }
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == this.mUploadMessage) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                Uri result = null;

                // A cancelled pick or missing data answers the callback with null.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }

                this.mUploadMessage.onReceiveValue(result);
                this.mUploadMessage = null;
            } else if (requestCode == FILECHOOSER_KITKAT_RESULTCODE) {
                if (data != null) {
                    // processPickFile turns the picked content into a local path. A null or empty
                    // path, or a path whose file does not exist, gives an "invalid file" alert.
                    tempFile = Common.processPickFile(getActivity(), data);

                    if (tempFile == null || tempFile.length() == 0) {
                        Common.showAlertWithOkButtonAndTitleKey(getActivity(), R.string.Warning, R.string.InvalidFile);
                    } else {
                        File file = new File(tempFile);

                        if (file.exists()) {

                            // 20971520 bytes is 20 × 1024 × 1024. Larger files are refused with an
                            // alert instead of being uploaded.
                            if (file.length() > 20971520) { // 20 MB
                                Common.showAlertWithOkButtonAndTitleKey(getActivity(), R.string.Notice, R.string.AttachmentExceedSizeLimit);
                            } else {
                                sendRequestToUploadAttachment(tempFile);
                            }
                        } else {
                            Common.showAlertWithOkButtonAndTitleKey(getActivity(), R.string.Warning, R.string.InvalidFile);
                        }
                    }
                }
            } else {
                // Any other request code below Lollipop goes to the base class and also shows an
                // "attachment failed" toast.
                super.onActivityResult(requestCode, resultCode, data);
                Toast.makeText(getActivity().getApplicationContext(), R.string.FailedToAddAttachment, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void sendRequestToUploadAttachment(String _fileToUpload) {

        File fileToUpload = new File(_fileToUpload);
        WebService.uploadAttachment(mCommonData.sessionKey, fileToUpload, true, new HttpUtils.HttpRequestFileCallback() {
            @Override
            public void onSuccess(Object result) {
                // The upload result is taken as the attachment's JSON string and passed to the
                // page.
                notifyAttachmentAddedViaInjection((String) result);
            }

            @Override
            public void onFailure(String error) {
                failedToConnectToServer(error);
            }

            @Override
            public void onUploadProgressUpdate(int percentage, String fileName, File file) {

            }

        });
    }

    private void notifyAttachmentAddedViaInjection(final String jsonAttachment) {
        if (mWebView == null) return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON is Base64-encoded with NO_WRAP so it fits in a single-quoted JavaScript
                // literal with no quotes or line breaks. The call runs on the UI thread, as
                // WebView methods require.
                mWebView.loadUrl("javascript:JSInjection.View.moUpdateUploadFile('" + Base64.encodeToString(jsonAttachment.getBytes(), Base64.NO_WRAP) + "')");
            }
        });
    }

    /**
     * Required by OnConnectionFailedListener; connection failures of the hint client are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The page calls these methods as JSInterface.*, and they run on a WebView bridge thread
     * rather than the UI thread. onMessage sends its text through the same handleOnMessage as
     * "jsi:" URLs, and any exception is reported instead of reaching the page.
     */
    class JavaScriptInterface {
        @JavascriptInterface
        public void onMessage(String arg) {
            try {
                handleOnMessage(arg);
            } catch (Exception e) {
                Bugsnag.notify(e);
            }
        }

        @JavascriptInterface
        public void onAddAttachmentMessageComposer() {
            Log.e("WebApp", "Add file attachment");
            // The broadcast reaches this fragment's receiver, which opens the KitKat chooser on
            // API 19.
            NotificationPublisher.broadcastAction(mActivity, ACTION_ADD_ATTACHMENT_COMPOSER, null);
        }

        @JavascriptInterface
        public void onTyping(String arg) {
            Log.e("WebApp", "onTyping: " + arg);
            if (isViewingMessage) isComposingMessage = true;
        }
    }
}
