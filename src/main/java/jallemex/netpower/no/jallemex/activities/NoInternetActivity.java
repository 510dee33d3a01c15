/*
 * Shows the offline screen; its reload button broadcasts the retry-when-offline action through
 * NotificationPublisher with no payload and then closes this activity, leaving the retry to
 * whichever receiver handles that action.
 */
package jallemex.netpower.no.jallemex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jallemex.netpower.no.jallemex.R;
import jallemex.netpower.no.jallemex.WebApp;
import jallemex.netpower.no.jallemex.service.NotificationPublisher;

public class NoInternetActivity extends Activity {

    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_internet);

        retryButton = findViewById(R.id.reload_button);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The application context is used for the broadcast because this activity is
                // finished straight after.
                NotificationPublisher.broadcastAction(getApplicationContext(), WebApp.ACTION_RETRY_WHEN_OFFLINE, null);

                finish();
            }
        });
    }

}
