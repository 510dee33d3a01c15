/*
 * Sets up app-wide state at start-up and tracks network reachability for the activities. On create
 * it loads the saved settings and shared data, copies the stored server address into
 * ServiceConstants, and attaches device and session details to Bugsnag reports. initializeService
 * sets a static connectivity flag from the Wi-Fi and mobile states and, when both are down, starts
 * a background socket probe. It also registers a receiver that refreshes the flag and rebroadcasts
 * on each connectivity change. stopService unregisters that receiver so a later initializeService
 * can register it again.
 */
package jallemex.netpower.no.jallemex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.google.samples.smartlock.sms_verify.AppSignatureHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;

import jallemex.netpower.no.jallemex.service.NotificationHelper;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;
import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.util.AppSettings;
import jallemex.netpower.no.jallemex.util.CommonData;

public class SingletonApplication extends Application {

    /**
     * Shared pattern for date-and-time strings to the second, e.g. "2020-01-31 14:05:09".
     */
    public static final SimpleDateFormat mSDFDetail = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String TAG = SingletonApplication.class.getCanonicalName();

    /**
     * Static, so it is shared across the process; written by updateEthernetStatus on the main
     * thread and by the probe thread, and read through isEthernetAvailable.
     */
    private static boolean mHasEthernet = false;
    private CommonData mCommonData;
    private AppSettings mConfigService;
    private BroadcastReceiver mEthernetBroadcastReceiver;

    @Override
    public void onCreate() {
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(getApplicationContext());
        Log.d("AppSignatures", appSignatureHelper.getAppSignatures().toString());
        mConfigService = AppSettings.getInstance(getApplicationContext());
        // A server address stored by an earlier run (a tenant's) is used from the start
        ServiceConstants.ServerAddress = mConfigService.getServerURL();
        mCommonData = CommonData.getInstance(getApplicationContext());

        super.onCreate();
        // Set bugsnag metadata
        Bugsnag.init(this);
        // The version comes from AppSettings, so reports carry the same version string the version
        // check compares.
        Bugsnag.setAppVersion(AppSettings.getAppVersion());

        // Values are read once here at start-up; a session key or device token stored later is not
        // added to this tab by this code.
        MetaData metaData = new MetaData();
        metaData.addToTab("DeviceInfo", "AndroidSDK", "" + Build.VERSION.SDK_INT);
        metaData.addToTab("DeviceInfo", "Model", Build.MANUFACTURER + " " + Build.MODEL);
        metaData.addToTab("DeviceInfo", "Session", mConfigService.getSessionKey());
        metaData.addToTab("DeviceInfo", "Device token", mConfigService.getDeviceToken());
        metaData.addToTab("DeviceInfo", "OS language", getResources().getConfiguration().locale.getDisplayName());
        metaData.addToTab("DeviceInfo", "App language", mConfigService.getLanguage());
        Bugsnag.setMetaData(metaData);
    }

    public AppSettings getConfigService() {
        return mConfigService;
    }

    public CommonData getCurrentActiveData() {
        return mCommonData;
    }

    public void initializeService() {
        // The system's network states are checked first; only when they say offline is the slower
        // socket probe started.
        updateEthernetStatus();

        if (!isEthernetAvailable()) {
            // The probe runs off the calling thread because it does a DNS lookup and a blocking
            // connect; it can only set the flag to true, never clear it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isEthernetAvailableViaSocket()) {
                        mHasEthernet = true;
                    }
                }
            }).start();
        }

        // The null check stops repeated calls, such as one from each WebAppActivity onCreate, from
        // registering a second receiver.
        if (mEthernetBroadcastReceiver == null) {
            // Listen for internet connection status
            mEthernetBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        updateEthernetStatus();
                        // Listeners get ACTION_ETHERNET_CONNECTION only after the flag is
                        // refreshed, so reading isEthernetAvailable in response sees the new
                        // state.
                        NotificationPublisher.broadcastAction(context, NotificationHelper.ACTION_ETHERNET_CONNECTION, null);
                    }
                }
            };

            IntentFilter filterEthernet = new IntentFilter();
            filterEthernet.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mEthernetBroadcastReceiver, filterEthernet);
        }
    }

    public void updateEthernetStatus() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null NetworkInfo, as on a device without that radio, counts as disconnected; e.g.
        // Wi-Fi connected and mobile null gives true.
        mHasEthernet = (null != mobile && mobile.isConnected()) || (null != wifi && wifi.isConnected());
    }

    public void stopService() {
        if (mEthernetBroadcastReceiver != null) {
            // Clearing the field lets initializeService register a fresh receiver later; calling
            // stopService twice does nothing the second time.
            unregisterReceiver(mEthernetBroadcastReceiver);
            mEthernetBroadcastReceiver = null;
        }
    }

    public boolean isEthernetAvailable() {
        return mHasEthernet;
    }

    public boolean isEthernetAvailableViaSocket() {
        boolean isNetworkAvailable = false;
        // try-with-resources closes the socket whether the connect succeeds or throws.
        try (Socket socket = new Socket()) {
            // The connect waits at most 1000 ms, but the host lookup before it has no timeout
            // here; any IOException, including an unknown host or a timeout, leaves the result
            // false.
            socket.connect(new InetSocketAddress(InetAddress.getByName("www.google.com"), 80), 1000);
            isNetworkAvailable = true;
        } catch (IOException ignore) {
        }
        return isNetworkAvailable;
    }

    /**
     * Only logs; nothing is released or stopped here.
     */
    public void terminateApplication() {
        Log.e(TAG, "Application terminated !");
    }
}
