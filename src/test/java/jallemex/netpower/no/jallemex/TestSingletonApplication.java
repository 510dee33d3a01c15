package jallemex.netpower.no.jallemex;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import jallemex.netpower.no.jallemex.portal.PortalStub;
import jallemex.netpower.no.jallemex.util.AppSettings;

/**
 * The app as the tests start it. Its server URL setting points at the portal stand-in, as if a
 * user's earlier run had stored it, and the app's own start then restores it. The manifest's
 * content providers (FirebaseInitProvider among them) are created before onCreate, as Android
 * does and Robolectric does not.
 */
public class TestSingletonApplication extends SingletonApplication {

    /**
     * Class.forName yields a Class<?>, so the cast to Class<ContentProvider> below is unchecked;
     * every provider in the manifest is taken to be a ContentProvider.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // A missing package or provider class means the manifest and the test classpath
            // disagree, so the app is not started at all.
            throw new IllegalStateException(e);
        }
        // Must come before super.onCreate, which is where the stored URL is read back.
        AppSettings.getInstance(this).setServerURL(PortalStub.shared().url());
        super.onCreate();
    }
}
