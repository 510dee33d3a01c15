package jallemex.netpower.no.jallemex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jallemex.netpower.no.jallemex.util.AppSettings;
import jallemex.netpower.no.jallemex.util.Common;
import jallemex.netpower.no.jallemex.util.CommonData;

/**
 * Base of the app's fragments: the activity, settings and shared data from attach on, a progress
 * dialog, and the back key's exit confirmation.
 */
public class BaseFragment extends Fragment {

    protected Activity mActivity;
    protected AppSettings mConfigs;
    protected CommonData mCommonData;

    protected WebView mWebView;
    protected View viewCache;

    /**
     * Time of the last back press at a root page; a second one within two seconds exits.
     */
    protected long mPrevBackPress;

    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Valid from attach on; the members below are read through it.
        mActivity = getActivity();
        SingletonApplication app = (SingletonApplication) mActivity.getApplication();
        mConfigs = app.getConfigService();
        mCommonData = app.getCurrentActiveData();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void loadServiceData() {
    }

    protected void onKeyboardDown() {
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    public void showProgressDialog(int messageId, boolean cancelable) {
        // On the UI thread, runOnUiThread runs at once, so an earlier dialog is gone before the
        // new one shows.
        hideProgressDialog();
        // Indeterminate, with no title; the message is a string resource id.
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(messageId), true, cancelable);
    }

    /**
     * Safe from any thread: the dialog is dismissed on the UI thread.
     */
    public void hideProgressDialog() {
        mActivity.runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        });
    }

    /**
     * Called from the worker thread when a request fails.
     */
    public void failedToConnectToServer(String error) {
        mActivity.runOnUiThread(() -> {
            // Already on the UI thread here, so the dialog is dismissed before the alert shows.
            hideProgressDialog();
            Common.showAlertWithOkButtonAndTitleKey(mActivity, R.string.Notice, R.string.FailedToLoadData);
        });
    }

    protected void exitWithConfirmation() {
        long now = System.currentTimeMillis();
        // The field starts at 0, so the first press only warns. Presses at 10,000 and 11,500 ms
        // are 1,500 apart, and the second one finishes.
        if (now - mPrevBackPress < 2000) {
            mActivity.finish();
        } else {
            mPrevBackPress = now;
            Toast.makeText(mActivity, R.string.PressBackAgainToExit, Toast.LENGTH_SHORT).show();
        }
    }
}
