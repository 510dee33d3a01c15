/*
 * Sends the device's FCM token to the app's server, registered against the current login session.
 * registerPushSession builds a JSON body with the token, Firebase project id, device id, app
 * version, URL-encoded device model and SDK level, and posts it on a new thread with the session
 * key as the LOGINKEY cookie. The IntentService path reads the token from the TOKEN extra, stores
 * it in AppSettings and then calls the same method; it relies on onCreate having loaded the
 * settings first, which the service lifecycle ensures.
 */
package jallemex.netpower.no.jallemex.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class RegistrationIntentService extends IntentService {

    /**
     * Extra key under which callers pass the token to this service.
     */
    public static final String TOKEN = "TOKEN";

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = RegistrationIntentService.class.getName();

    private AppSettings mConfigs;

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Returns at once; the outcome is only logged, and any failure is caught and logged without a
     * retry.
     */
    public static void registerPushSession(AppSettings configs, String deviceToken) {
        // Registers the push session on a background thread.
        new Thread(() -> {
            try {
                String loginKey = configs.getSessionKey();
                // If the default FirebaseApp is not initialised, getInstance throws and the outer
                // catch handles it.
                String projectId = getProjectId();

                // The device model is sent URL-encoded.
                String deviceModel = null;
                try {
                    deviceModel = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                JSONObject deviceData = new JSONObject();
                deviceData.put("key", deviceToken);
                deviceData.put("deviceType", "ANDROID-FCM");
                deviceData.put("fcmProjectId", projectId);
                deviceData.put("deviceId", AppSettings.getDeviceId());
                // Joins version name and code, for example "2.3" and 45 give "2.3.45".
                deviceData.put("version", AppSettings.getAppVersion() + "." + AppSettings.getVersionCode());
                deviceData.put("appId", "v2");
                deviceData.put("deviceModel", deviceModel);
                deviceData.put("osVersion", Build.VERSION.SDK_INT);

                HttpPost registerPost = new HttpPost(ServiceConstants.ServerAddress + "/Api/Web/Common/Notifications/RegisterPushSession");
                registerPost.setHeader("Content-type", "application/json");
                registerPost.setHeader("Accept", "application/json");
                // The session key authenticates the request as the logged-in user.
                registerPost.setHeader("Cookie", "LOGINKEY=" + loginKey + ";");
                registerPost.setEntity(new StringEntity(deviceData.toString(), "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse resp = httpClient.execute(registerPost);
                String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                // The body "true" means success, "tokenInvalid" is ignored quietly, and any other
                // body is logged as an error.
                if (response.equals("true")) {
                    Log.d("FCM", "Token registered at server");
                } else if (!response.equals("tokenInvalid")) {
                    Log.e("FCM", "Server returned: " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.getMessage());
                Log.e("FCM", e.toString());
            }
        }).start();
    }

    private static String getProjectId() {
        FirebaseApp app = FirebaseApp.getInstance();
        FirebaseOptions options = app.getOptions();
        return options.getProjectId();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConfigs = AppSettings.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A start intent without extras fails the job instead of registering a null token.
        if (extras == null) {
            throw new RuntimeException("Bundle should not be null");
        }
        mConfigs.setDeviceToken(extras.getString(TOKEN));
        // The token is read back from the settings just written, so both paths register the stored
        // value.
        registerPushSession(mConfigs, mConfigs.getDeviceToken());
    }
}
