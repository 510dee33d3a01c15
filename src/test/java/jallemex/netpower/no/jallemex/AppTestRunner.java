package jallemex.netpower.no.jallemex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with one change: android-all holds 15 classes of the old
 * org.apache.http (its HTTPS socket factory among them) that would hide the Apache HttpClient the
 * app is built with, so that package comes whole from the app's classpath, as on a device where
 * the app brings its own.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Applies to each test method's class loader; without it, android-all's org.apache.http
        // classes come back.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
