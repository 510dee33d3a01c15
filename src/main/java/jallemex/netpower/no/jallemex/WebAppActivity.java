/*
 * Hosts one WebApp fragment and connects it to Android. Launch and new intents become hash
 * navigations, the back key is sent out as a broadcast, and successful activity results reach the
 * fragment with their request code added. Each resume registers the Firebase push token and
 * reloads the page when the app was left over ten minutes before. It also, subject to a 20-hour
 * gate, fetches which app versions the server marks unsupported or forbidden. Push notifications
 * that arrive while the activity lives are shown as dialogs through a receiver that is not
 * exported.
 */
package jallemex.netpower.no.jallemex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONArray;
import org.json.JSONException;

import jallemex.netpower.no.jallemex.activities.ForbiddenVersionActivity;
import jallemex.netpower.no.jallemex.exceptions.AllUnCaughtExceptionHandler;
import jallemex.netpower.no.jallemex.fcm.RegistrationIntentService;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;
import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.util.AppSettings;
import jallemex.netpower.no.jallemex.util.JsonUtils;

public class WebAppActivity extends BaseActivity {
    /**
     * The package variant is part of the action, so each build variant listens for its own action
     * string.
     */
    public static final String INTENT_SHOW_NOTIFICATION_DIALOG = "parent." + AppSettings.getPackageVariant() + ".INTENT_SHOW_NOTIFICATION_DIALOG";
    public static boolean isPush = false;
    /**
     * True from onResume until onStop or onDestroy.
     */
    public static boolean isRunning = false;
    public static final String LAUNCH_FROM_BACKGROUND = "LAUNCH_FROM_BACKGROUND";
    public static final String REQUEST_CODE = "REQUEST_CODE";
    private static boolean RUN_VERSION_CHECK = true;
    public static boolean isLaunchingExternalApp = false;
    public WebApp mWebAppFragment;
    /**
     * Made on the first version check and reused by later ones.
     */
    private RequestQueue mVersionCheckQueue;

    private final BroadcastReceiver notificationHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The click_action extra decides whether the dialog gets a View button; without it
            // only Ok is offered.
            String title = intent.getStringExtra("title");
            String msgText = intent.getStringExtra("body");
            String openUrl = intent.getStringExtra("click_action");

            AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.this);
            builder.setTitle(title);
            builder.setMessage(msgText);
            if (openUrl != null) {
                builder.setPositiveButton(R.string.View, (dialog, which) -> {
                    // Relaunches this activity with the URL as action and all the notification's
                    // extras; REORDER_TO_FRONT brings the running instance forward, where
                    // onNewIntent applies any navigateToHash extra.
                    Intent msgIntent = new Intent(getApplicationContext(), WebAppActivity.class);
                    msgIntent.setAction(openUrl);
                    msgIntent.putExtras(intent);
                    msgIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(msgIntent);
                });
            }
            builder.setNegativeButton(R.string.Ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
            System.out.println(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_webapp);
        // Starts connectivity tracking; the application registers its receiver only once however
        // often this runs.
        mApp.initializeService();

        // Replaces the default handler for every thread in the process, not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new AllUnCaughtExceptionHandler(this));

        if (mWebAppFragment == null) {
            mWebAppFragment = new WebApp();
            // The launch intent's hash is passed to the fragment before it is shown.
            handleLocationHashIntent(getIntent());
        }
        showFragment(mWebAppFragment, false);
        ensurePermissionGranted();

        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction(INTENT_SHOW_NOTIFICATION_DIALOG);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(this, notificationHandler, inFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void ensurePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // On Android 7.0 and later this calls StrictMode's hidden
                // disableDeathOnFileUriExposure through reflection so file URIs handed to other
                // apps do not throw; any failure is only printed.
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // 3215 is the request code for the permission result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 3215);
        }
    }

    protected void showFragment(Fragment fragment, boolean addToStack) {
        // commitAllowingStateLoss also commits after state is saved, at the cost that the change
        // can be lost if the activity is later restored.
        if (getSupportFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer_FrameLayout, fragment);

            if (addToStack) {
                // The back-stack entry is named after the fragment's class.
                fragmentTransaction.addToBackStack(fragment.getClass().getCanonicalName());
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("WAP", intent.toString());
        handleLocationHashIntent(intent);
    }

    private void handleLocationHashIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // An explicit navigateToHash extra wins; otherwise the NEW_MESSAGE action opens the
        // new-message route. An intent with neither leaves the page as it is.
        if (intent.hasExtra("navigateToHash")) {
            String hash = intent.getStringExtra("navigateToHash");
            mWebAppFragment.navigateToHash(hash);
        } else if ("NEW_MESSAGE".equals(intent.getAction())) {
            mWebAppFragment.navigateToHash("#/r/messages/AllInboxes/new-message");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("STATE", "ON RESUME");
        isRunning = true;
        if (ServiceConstants.ServerAddress != "https://auth.schoollink.global") {
            runSupportedVersionCheck();
        }
        // Runs on every resume; only a success listener is attached, so a failed token fetch
        // neither stores nor registers anything.
        sendFirebaseTokenToServer();
        runNeedReloadPageCheck();
    }

    private void sendFirebaseTokenToServer() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                Log.e("WebApp", "Got token: " + token);
                mConfigs.setDeviceToken(token);
                RegistrationIntentService.registerPushSession(mConfigs, token);
            }
        });
    }

    public BaseFragment getMainFragment() {
        // Null when the container is empty; the cast assumes any fragment there extends
        // BaseFragment.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer_FrameLayout);
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancel, never reach the fragment.
        if (resultCode == RESULT_OK) {
            // A null result still yields an intent carrying the request code, and setIntent makes
            // that intent what getIntent returns afterwards.
            Intent newIntent = data != null ? data : new Intent();
            newIntent.putExtra(REQUEST_CODE, requestCode);
            setIntent(newIntent);
            handleOnActivityResult(requestCode, resultCode, newIntent);
        }
    }

    @Override
    protected void onStop() {
        Log.e("STATE", "ON STOP");
        isRunning = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("STATE", "ON PAUSE");
        Log.e("STATE", "ON PAUSE >> Exist app");
        // Seconds since the epoch, the unit runNeedReloadPageCheck compares against.
        mConfigs.setExitAppTimestamp(System.currentTimeMillis() / 1000);
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        Log.e("STATE", "ON DESTROY");
        mApp.terminateApplication();
        isRunning = false;
        unregisterReceiver(notificationHandler);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never finishes the activity here; the fragment decides what to do on
            // ACTION_BACK_NAVIGATION.
            NotificationPublisher.broadcastAction(this, WebApp.ACTION_BACK_NAVIGATION, null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void runNeedReloadPageCheck() {
        // Zero means no exit time is recorded. It is reset after each check, so only the first
        // resume after a pause is measured; e.g. exit at 1000 and resume at 1700 gives 1600 < 1700
        // and a reload, while resume at 1500 does not.
        if (mConfigs.getExitAppTimestamp() != 0) {
            long currentTimestamp = System.currentTimeMillis() / 1000;
            // Reload when the app was left more than 10 minutes ago
            if (mConfigs.getExitAppTimestamp() + 600 < currentTimestamp && mWebAppFragment != null) {
                Log.e("STATE", "ON RESUME >> Should reload page");
                mWebAppFragment.reloadPage();
            }
            mConfigs.setExitAppTimestamp(0);
        }
    }

    private void runSupportedVersionCheck() {
        final long timestamp = System.currentTimeMillis() / 1000;

        // The next allowed check time is stored in seconds and outlives the process.
        if (mConfigs.getNextVersionCheckTimestamp() > timestamp) {
            return; // Not time for check
        }

        // Should refetch - add 20 hours!
        mConfigs.setNextVersionCheckTimestamp(timestamp + 20 * 3600);

        // The response needs unsupported_versions.android, forbidden_versions.android and
        // play_store_id; a missing key throws JSONException, which is reported without any dialog.
        // The error listener is null, so a failed request is dropped silently and the next try
        // waits for the 20-hour gate.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                ServiceConstants.ServerAddress + ServiceConstants.AppSupportJsonPath,
                null,
                response -> {
                    try {
                        final JSONArray warningVersions =
                                response.getJSONObject("unsupported_versions").getJSONArray("android");

                        final JSONArray forbiddenVersions =
                                response.getJSONObject("forbidden_versions").getJSONArray("android");

                        String version = AppSettings.getAppVersion();

                        String playStoreId = response.getString("play_store_id");
                        // Forbidden is checked first, so a version listed in both arrays gets the
                        // blocking screen rather than the warning.
                        if (JsonUtils.arrayIncludes(forbiddenVersions, version)) {
                            // Time for alarm!
                            mConfigs.setNextVersionCheckTimestamp(System.currentTimeMillis() / 1000);

                            // The next check time is set to now so the check runs again on every
                            // resume while the version stays forbidden.
                            Intent intent = new Intent(this, ForbiddenVersionActivity.class).putExtra("playStoreId", playStoreId);
                            startActivity(intent);
                        } else if (JsonUtils.arrayIncludes(warningVersions, version)) {
                            // Time for note!
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.forbidden_version_title)
                                    .setMessage(R.string.forbidden_version_description)
                                    .setNegativeButton(R.string.version_upgrade_later, (dialog, which) -> dialog.dismiss())
                                    .setPositiveButton(R.string.version_upgrade_now, (dialog, which) -> {
                                        // setPackage sends the store URL to the Play Store app
                                        // rather than a browser.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + playStoreId));
                                        intent.setPackage("com.android.vending");
                                        startActivity(intent);
                                    }).show();
                        }

                    } catch (JSONException e) {
                        Bugsnag.notify(e);
                        FirebaseCrashlytics.getInstance().log(e.getMessage());
                    }
                },
                null);

        // One request queue, made on the first check, is reused by later checks.
        if (mVersionCheckQueue == null) mVersionCheckQueue = Volley.newRequestQueue(getApplicationContext());
        // Volley runs the request off the main thread and calls the listener back on it, which is
        // why the dialog and activity start inside it are on the UI thread.
        mVersionCheckQueue.add(request);
    }
}
