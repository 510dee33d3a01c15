/*
 * Checks the app's version gate against the portal's app_support.json. Its lists name forbidden
 * and unsupported Android versions, and its play_store_id names the store page. A forbidden
 * version starts a blocking screen whose dialog cannot be cancelled. An unsupported one shows a
 * warning and defers the next check. A check that is not yet due, or data without play_store_id,
 * shows nothing. appSupport swaps the portal's file for one test, and restoreAppSupport puts the
 * original back afterwards.
 */
package jallemex.netpower.no.jallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jallemex.netpower.no.jallemex.activities.ForbiddenVersionActivity;

public class VersionGateTest extends AppTestBase {

    /**
     * Taken when JUnit creates the instance for a test, before any appSupport call replaces the
     * portal's file.
     */
    private final File shippedAppSupport = portal.appSupportJson;

    /** The portal's version data, as its operators would edit it; the app's version is 1.0. */
    private void appSupport(String json) throws IOException {
        // Each call writes a new temporary file, so the portal serves exactly the JSON given.
        File file = File.createTempFile("app_support", ".json");
        Files.writeString(file.toPath(), json);
        portal.appSupportJson = file;
    }

    @After
    public void restoreAppSupport() {
        portal.appSupportJson = shippedAppSupport;
    }

    private static void assertStorePage(Intent intent) {
        // The id comes from play_store_id, so with "store.id" the page is details?id=store.id; the
        // package pins the intent to the Play Store app.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=store.id"), intent.getData());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void forbiddenVersionOpensTheBlockingScreenWhichOffersTheStore() throws IOException {
        // The app's 1.0 is the second entry, so a match anywhere in the list counts.
        appSupport("{\"unsupported_versions\":{\"android\":[]},\"forbidden_versions\":{\"android\":[\"0.9\",\"1.0\"]},\"play_store_id\":\"store.id\"}");
        startWebApp();

        waitFor(() -> {
            // Peeked rather than taken, so the intent stays queued for getNextStartedActivity
            // below.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ForbiddenVersionActivity.class.getName());
        });
        Intent forbidden = shadowOf(activity).getNextStartedActivity();
        // Checked again at every resume until the version is allowed
        assertTrue(settings.getNextVersionCheckTimestamp() <= System.currentTimeMillis() / 1000);

        ForbiddenVersionActivity blocking = Robolectric.buildActivity(ForbiddenVersionActivity.class, forbidden).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The user cannot dismiss the block with the back key or a tap outside.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertStorePage(shadowOf(blocking).getNextStartedActivity());
        // After the store is opened a different dialog is showing, so the blocking screen stays
        // covered.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void warnedVersionShowsADialogThatOffersTheStore() throws IOException {
        appSupport("{\"unsupported_versions\":{\"android\":[\"1.0\"]},\"forbidden_versions\":{\"android\":[]},\"play_store_id\":\"store.id\"}");
        long before = System.currentTimeMillis() / 1000;
        startWebApp();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.forbidden_version_title), shadowOf(dialog).getTitle());
        // 20 * 3600 = 72000 seconds, so the next check lies at least 20 hours after the start.
        assertTrue(settings.getNextVersionCheckTimestamp() >= before + 20 * 3600);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertStorePage(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checksAreThrottledAndBadDataIsIgnored() throws IOException {
        long later = System.currentTimeMillis() / 1000 + 3600;
        // An hour ahead, so the check at start is not due and the timestamp must stay untouched.
        settings.setNextVersionCheckTimestamp(later);
        startWebApp();
        assertEquals(later, settings.getNextVersionCheckTimestamp());

        // Due again (as after a tenant switch), but the data lacks the store id: nothing is shown
        appSupport("{\"unsupported_versions\":{\"android\":[\"1.0\"]},\"forbidden_versions\":{\"android\":[]}}");
        int requests = portal.received.size();
        // 1 lies in the past, so the check is due at the next resume.
        settings.setNextVersionCheckTimestamp(1);
        controller.pause().resume();
        waitFor(() -> portal.received.subList(requests, portal.received.size()).stream().anyMatch(r -> r.startsWith("GET /app_support.json")));
        // Gives the response time to be handled before asserting that no dialog came.
        idle(300);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
