/*
 * Gives each screen the application and its settings before the framework's onCreate runs. Between
 * onResume and onPause it listens for the app's ethernet-connection broadcast, and starts
 * NoInternetActivity when the application then reports no network. The receiver is registered and
 * removed once per pass through those two callbacks.
 */
package jallemex.netpower.no.jallemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import jallemex.netpower.no.jallemex.activities.NoInternetActivity;
import jallemex.netpower.no.jallemex.service.NotificationHelper;
import jallemex.netpower.no.jallemex.util.AppSettings;

/**
 * Base of the app's screens: gives them the application and its settings, and shows the offline
 * screen when a connectivity change leaves no network while the screen is resumed.
 */
public class BaseActivity extends FragmentActivity {

    protected SingletonApplication mApp;
    protected AppSettings mConfigs;

    private final BroadcastReceiver mEthernetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The application is asked again on every broadcast and the intent's content is not
            // read, so a broadcast for a regained connection starts nothing.
            if (!mApp.isEthernetAvailable()) {
                startActivity(new Intent(BaseActivity.this, NoInternetActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set before super.onCreate, so code that super.onCreate triggers, such as
        // restored fragments, already finds them.
        mApp = (SingletonApplication) getApplication();
        mConfigs = mApp.getConfigService();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not exported, so only broadcasts this app sends reach the receiver.
        ContextCompat.registerReceiver(this, mEthernetReceiver,
                new IntentFilter(NotificationHelper.ACTION_ETHERNET_CONNECTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered throws, so this relies on the matching
        // registration in onResume.
        unregisterReceiver(mEthernetReceiver);
        super.onPause();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
