/*
 * Shows the splash layout, checks Google Play Services and shows the Play Services error dialog if
 * they are unusable, then opens WebAppActivity with a fade transition whether or not the check
 * passed.
 */
package jallemex.netpower.no.jallemex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jallemex.netpower.no.jallemex.exceptions.MissingRequiredPlayServicesException;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        try {
            // The exception is only printed, so the flow still reaches showLoginScreen when Play
            // Services are missing or out of date.
            requirePlayServices();
        } catch (MissingRequiredPlayServicesException e) {
            e.printStackTrace();
        }

        Log.e("Splash", "onCreate");
        showLoginScreen();
    }

    private void requirePlayServices() throws MissingRequiredPlayServicesException {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getApplicationContext());

        if (resultCode != ConnectionResult.SUCCESS) {
            // The dialog offers to resolve the reported problem; the number is the request code
            // the resolution result comes back with.
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, resultCode, 343532);
            errorDialog.show();
            throw new MissingRequiredPlayServicesException();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Splash", "onNewIntent");
    }

    private void showLoginScreen() {
        Intent loginIntent = new Intent(this, WebAppActivity.class);

        // With these flags a running WebAppActivity is brought forward and gets the intent in
        // onNewIntent instead of a second instance being created.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );

        startActivity(loginIntent);

        // Must come right after startActivity to replace the default animation for this launch.
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
