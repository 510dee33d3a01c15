package jallemex.netpower.no.jallemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

import jallemex.netpower.no.jallemex.service.ServiceConstants;

/**
 * The app's stored settings. getInstance also keeps the application context, which the static
 * members use, so they work once the Application has created the settings.
 */
public class AppSettings {

    private static final String PREFERENCES_NAME = "AppSettings";

    // importReactSettings takes the string settings from the earlier React Native build under these names
    private static final String KEY_SESSION_KEY = "sessionKey";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    private static final String KEY_SERVER_URL = "serverURL";
    private static final String KEY_EXIT_APP_TIMESTAMP = "exitAppTimestamp";
    private static final String KEY_NEXT_VERSION_CHECK_TIMESTAMP = "nextVersionCheckTimestamp";
    private static final String KEY_REACT_SETTINGS_IMPORTED = "reactSettingsImported";

    private static AppSettings mInstance;
    /**
     * Static, so it holds the application context only, never an activity's.
     */
    private static Context mContext;

    private final SharedPreferences mPreferences;

    private AppSettings(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new Application (a new process) gets settings of its own.
     */
    public static AppSettings getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (mInstance == null || mContext != applicationContext) {
            mContext = applicationContext;
            mInstance = new AppSettings(applicationContext);
        }
        return mInstance;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so not finding it is treated as a broken
            // state.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersion() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * The last segment of the application's package name, e.g. "jallemex".
     */
    public static String getPackageVariant() {
        String packageName = mContext.getPackageName();
        // Without a dot, lastIndexOf gives -1 and the whole name is returned.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDataDirPath() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Attachments go to the app's external files, which the FileProvider's paths cover.
     */
    public static String getDownloadDirPath() {
        return new File(mContext.getExternalFilesDir(null), "attachments").getAbsolutePath();
    }

    public static void createFolderStucture() {
        // mkdirs is false for a folder that already exists; the result is not checked, so existing
        // folders are fine.
        new File(getDataDirPath()).mkdirs();
        new File(getDownloadDirPath()).mkdirs();
    }

    public String getSessionKey() {
        // Null when no session key has been stored.
        return mPreferences.getString(KEY_SESSION_KEY, null);
    }

    public void setSessionKey(String sessionKey) {
        // apply writes to disk in the background; later reads in this process see the value at
        // once.
        mPreferences.edit().putString(KEY_SESSION_KEY, sessionKey).apply();
    }

    public String getDeviceToken() {
        return mPreferences.getString(KEY_DEVICE_TOKEN, null);
    }

    public void setDeviceToken(String deviceToken) {
        mPreferences.edit().putString(KEY_DEVICE_TOKEN, deviceToken).apply();
    }

    public long getExitAppTimestamp() {
        // 0 when never stored.
        return mPreferences.getLong(KEY_EXIT_APP_TIMESTAMP, 0);
    }

    public void setExitAppTimestamp(long timestamp) {
        mPreferences.edit().putLong(KEY_EXIT_APP_TIMESTAMP, timestamp).apply();
    }

    public long getNextVersionCheckTimestamp() {
        return mPreferences.getLong(KEY_NEXT_VERSION_CHECK_TIMESTAMP, 0);
    }

    public void setNextVersionCheckTimestamp(long timestamp) {
        mPreferences.edit().putLong(KEY_NEXT_VERSION_CHECK_TIMESTAMP, timestamp).apply();
    }

    /**
     * The stored server address (a tenant's), or the built-in ServerAddress when none is stored.
     */
    public String getServerURL() {
        return mPreferences.getString(KEY_SERVER_URL, ServiceConstants.ServerAddress);
    }

    public void setServerURL(String serverURL) {
        mPreferences.edit().putString(KEY_SERVER_URL, serverURL).apply();
    }

    public String getLanguage() {
        // Taken from the device locale, not from stored settings.
        return Locale.getDefault().getLanguage();
    }

    /**
     * A stored copy of a server answer under its API path; with isSessionData, kept apart for
     * each session key.
     */
    public String getData(String key, boolean isSessionData) {
        // With isSessionData the key is prefixed by the session key: session "abc" and key "/list"
        // are stored as "abc/list".
        return mPreferences.getString(isSessionData ? getSessionKey() + key : key, null);
    }

    public void saveData(String key, String value, boolean isSessionData) {
        mPreferences.edit().putString(isSessionData ? getSessionKey() + key : key, value).apply();
    }

    /**
     * Takes, once, the settings the app's earlier React Native build saved in its AsyncStorage
     * database. True when something was taken.
     */
    public boolean importReactSettings() {
        if (mPreferences.getBoolean(KEY_REACT_SETTINGS_IMPORTED, false)) {
            return false;
        }
        // The flag is set before the read, so the import is tried only once, even when the
        // database can't be read.
        mPreferences.edit().putBoolean(KEY_REACT_SETTINGS_IMPORTED, true).apply();

        File database = mContext.getDatabasePath("RKStorage");
        if (!database.exists()) {
            return false;
        }

        boolean imported = false;
        SharedPreferences.Editor editor = mPreferences.edit();
        // Read-only, so the old database is left as it was.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            for (String key : new String[]{KEY_SESSION_KEY, KEY_DEVICE_TOKEN, KEY_SERVER_URL}) {
                // The key is bound as a parameter, not put into the SQL text.
                try (Cursor cursor = db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", new String[]{key})) {
                    // A missing row or a null value leaves any stored setting as it is.
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        editor.putString(key, cursor.getString(0));
                        imported = true;
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // Applied after a failure too, keeping the values read before it.
        editor.apply();
        return imported;
    }
}
