package jallemex.netpower.no.jallemex.util;

import android.content.Context;

/**
 * Data shared while the app runs; the session key starts from the stored one.
 */
public class CommonData {

    private static CommonData mInstance;
    private static Context mContext;

    public String sessionKey;

    private CommonData(Context context) {
        // Read once, when the instance is made; setSessionKey in AppSettings does not change this
        // field.
        sessionKey = AppSettings.getInstance(context).getSessionKey();
    }

    /**
     * One instance per application, like AppSettings.
     */
    public static CommonData getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (mInstance == null || mContext != applicationContext) {
            mContext = applicationContext;
            mInstance = new CommonData(applicationContext);
        }
        return mInstance;
    }
}
