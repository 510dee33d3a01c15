/*
 * Shows a dialog that cannot be cancelled and whose only button opens the Play Store page for the
 * id in the "playStoreId" intent extra, then shows the dialog again, so the user cannot leave this
 * screen by the dialog.
 */
package jallemex.netpower.no.jallemex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jallemex.netpower.no.jallemex.R;

public class ForbiddenVersionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDialog();
    }

    private void loadDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.forbidden_version_title)
                .setMessage(R.string.forbidden_version_description)
                .setPositiveButton(R.string.version_upgrade_now, ((dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // If the extra is missing, getStringExtra returns null and string
                    // concatenation puts the literal text "null" into the id parameter.
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getIntent().getStringExtra("playStoreId")));
                    // Limits the view intent to the Play Store app package.
                    i.setPackage("com.android.vending");

                    startActivity(i);
                    // Pressing the positive button dismisses the dialog, so it is rebuilt here to
                    // keep blocking when the user comes back.
                    loadDialog();
                }))
                .setCancelable(false)
                .show();
    }

}
