/*
 * Exercises file transfer through the app's own WebViewClient, WebChromeClient and JSInterface.
 * Download links are fetched from the portal, stored under the server's file name and handed to a
 * viewer, and a missing viewer, missing permission or unreachable server is checked. The page's
 * file chooser is tested in its current form and in its KitKat form; the KitKat form also copies,
 * size-checks and uploads the pick. Each test signs in with a random session key, as the page
 * would, so files it stores in the shared portal carry a key no other test uses.
 */
package jallemex.netpower.no.jallemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import jallemex.netpower.no.jallemex.portal.PortalStub;
import jallemex.netpower.no.jallemex.service.ServiceConstants;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class FileTransferTest extends AppTestBase {

    /**
     * JUnit builds a new instance per test, so each test gets its own key.
     */
    private final String session = UUID.randomUUID().toString();

    private void startSignedIn() {
        startWebApp();
        // The same text the page sends: the prefix, three colons, then the key.
        message("UserSession-SetSessionKey:::" + session);
    }

    private void grantStorage() {
        // Without these grants a download link only triggers a permission request, as
        // downloadRules shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls until the newest dialog is an AlertDialog showing this string resource; waitFor gives
     * up after 500 tries of 20 ms, about ten seconds.
     */
    private void waitForDialog(int messageId) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && activity.getString(messageId).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    private void waitForViewer() {
        // The started activity is only peeked here, so the test can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
    }

    /** What the page's file chooser is handed back; Robolectric's WebView has no renderer to parse it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data URI yields a one-element array; anything else yields
            // null, as for a cancelled chooser.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    public void downloadLinkStoresTheFileUnderTheServersNameAndOpensIt() throws Exception {
        grantStorage();
        startSignedIn();
        PortalStub.StoredFile stored = portal.storeFile(session, "report.pdf", "application/pdf", "%PDF-1.4 report".getBytes());

        // true means the app takes the link over instead of letting the WebView load it.
        assertTrue(follow(portal.url() + "/file/download/" + stored.id + "/dl"));

        waitForViewer();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file is named by the server's file name, report.pdf, not by the id in the link.
        assertTrue(view.getData().getPath().endsWith("/report.pdf"));
        // The viewer gets read permission on the URI, and reading through it returns the stored
        // bytes.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4 report", new String(in.readAllBytes()));
        }
        assertTrue(new File(AppSettings.getDownloadDirPath(), "report.pdf").exists());
        // Matches JSON fragments by substring: this id, an empty messageId and a webDomain field.
        assertTrue(portalReceived("downloadAttachment", "\"id\":\"" + stored.id + "\"", "\"messageId\":\"\"", "\"webDomain\""));
    }

    @Test
    public void withoutAViewerTheUserIsWarned() {
        grantStorage();
        startSignedIn();
        // With this set, Robolectric throws for an intent no activity resolves, so no viewer
        // exists for application/octet-stream.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PortalStub.StoredFile stored = portal.storeFile(session, "data.xyz", "application/octet-stream", new byte[]{1, 2, 3});

        follow(portal.url() + "/file/download/" + stored.id + "/m1");

        waitForDialog(R.string.NoApplicationToHandleThisFileFormat);
    }

    @Test
    public void downloadRules() {
        startSignedIn();
        // Storage permission is asked for first
        follow(portal.url() + "/file/download/a1/m1");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        grantStorage();
        // The icalendar link for 77 asks the portal for id "77.ics" with messageId "77", so the
        // file is also put under that id.
        portal.files.put("77.ics", portal.storeFile(session, "77.ics", "text/calendar", "BEGIN:VCALENDAR".getBytes()));
        follow(portal.url() + "/file/download/icalendar/77");
        waitForViewer();
        assertTrue(portalReceived("downloadAttachment", "\"id\":\"77.ics\"", "\"messageId\":\"77\""));

        // A server that can't be reached: the user is told
        ServiceConstants.ServerAddress = "https://127.0.0.1:1";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://127.0.0.1:1/file/download/b2/m2");
        // The request runs off the main thread, so the alert is awaited rather than checked at
        // once.
        waitForDialog(R.string.FailedToLoadData);
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void pageFileChooserGetsThePickedFile() {
        startWebApp();
        // toString gives the first delivered URI, or null before any, so the assertion below can
        // compare strings.
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            Uri[] value;

            @Override
            public void onReceiveValue(Uri[] value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value == null ? null : value[0].toString();
            }
        };
        // Asks for a single file of any type through ACTION_GET_CONTENT.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };

        // true tells the WebView the app will answer through the callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result goes to the activity, which hands it to the callback through the shadowed
        // parseResult.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/12")));

        assertEquals("content://media/external/file/12", callback.toString());
    }

    @Test
    public void legacyChooserCopiesChecksAndUploadsThePickedFile() throws Exception {
        startSignedIn();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.writeString(picked.toPath(), "homework");
        File tooLarge = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
        try (RandomAccessFile file = new RandomAccessFile(tooLarge, "rw")) {
            // 20 × 1024 × 1024 = 20971520, so this file is one byte over; setLength makes it
            // without writing any content.
            file.setLength(20971521);
        }

        // Pretends to be on KitKat (API 19) so that onAddAttachmentMessageComposer opens the
        // chooser checked below.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            ((WebApp.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface")).onAddAttachmentMessageComposer();
            // Lets work the call posted to the main looper run, so the chooser is started.
            idle(10);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

            activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tooLarge)));
            waitForDialog(R.string.AttachmentExceedSizeLimit);

            activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            assertTrue(new File(AppSettings.getDataDirPath(), "notes.txt").exists());
            // The upload result reaches the page through a javascript: URL loaded into the
            // WebView.
            waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:JSInjection.View.moUpdateUploadFile('"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        String injected = shadowOf(webView).getLastLoadedUrl();
        // The text between the first and last apostrophe is Base64 without line breaks; it decodes
        // to the attachment's JSON, whose id keys the upload in portal.files.
        JSONObject attachment = new JSONObject(new String(Base64.decode(injected.substring(injected.indexOf('\'') + 1, injected.lastIndexOf('\'')), Base64.NO_WRAP)));
        PortalStub.StoredFile uploaded = portal.files.get(attachment.getString("id"));
        assertEquals("notes.txt", attachment.getString("name"));
        assertEquals("homework", new String(uploaded.content, StandardCharsets.UTF_8));
        // The upload carried the session key set at sign-in.
        assertEquals(session, uploaded.session);
    }
}
