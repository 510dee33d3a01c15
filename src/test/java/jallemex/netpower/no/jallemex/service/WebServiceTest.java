/*
 * Runs WebService calls against the portal server inherited from AppTestBase and checks what the
 * callbacks deliver and what the server received. Both callbacks put either the response or an
 * AssertionError into result. awaitResult waits for it, fails on an error and clears it for the
 * next call. One test takes a single session through clone, upload, download, push unsubscribe and
 * sign-out in that order, because sign-out ends the session that the final clone checks. The other
 * test checks how downloaded files are named.
 */
package jallemex.netpower.no.jallemex.service;

import static org.junit.Assert.*;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import jallemex.netpower.no.jallemex.AppTestBase;
import jallemex.netpower.no.jallemex.model.Attachment;
import jallemex.netpower.no.jallemex.portal.PortalStub;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class WebServiceTest extends AppTestBase {

    /**
     * A fresh key for each test instance. The portal treats any non-empty key other than "null" as
     * live until it is signed out.
     */
    private final String session = UUID.randomUUID().toString();
    /**
     * Typed as Object so that it can hold a String response, a File, or an AssertionError from a
     * failure.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    private final HttpUtils.HttpRequestCallback callback = new HttpUtils.HttpRequestCallback() {
        public void onSuccess(String response) { result.set(response); }
        // Failures are stored rather than thrown, so awaitResult can fail the test with the error
        // message.
        public void onFailure(String errorMessage) { result.set(new AssertionError(errorMessage)); }
    };

    private final HttpUtils.HttpRequestFileCallback fileCallback = new HttpUtils.HttpRequestFileCallback() {
        public void onSuccess(Object response) { result.set(response); }
        public void onFailure(String errorMessage) { result.set(new AssertionError(errorMessage)); }
        public void onUploadProgressUpdate(int progress, String webMethod, File file) { }
    };

    private Object awaitResult() {
        waitFor(() -> result.get() != null);
        assertFalse(String.valueOf(result.get()), result.get() instanceof AssertionError);
        // Clearing the value matters: without it, the next awaitResult would return at once with
        // this call's stale result.
        return result.getAndSet(null);
    }

    /**
     * Stores a file on the portal under the session, then downloads it by its generated id. The
     * returned File is where WebService actually wrote it, which can differ from target.
     */
    private File download(String name, File target) {
        Attachment attachment = new Attachment();
        attachment.id = portal.storeFile(session, name, "text/plain", "content".getBytes()).id;
        // Any message id works, because the portal's download endpoint reads only "id" and "key"
        // from the request body.
        attachment.messageId = "m";
        WebService.downloadAttachmentWithSessionKey(session, attachment, target, true, fileCallback);
        return (File) awaitResult();
    }

    @After
    public void endDebugLog() {
        // isDebugVersion is static, so it is reset to keep the logging switched on in one test
        // from carrying into the others.
        ServiceConstants.isDebugVersion = false;
    }

    @Test
    public void webServiceCallsReachThePortalWithTheWebDomain() throws Exception {
        // Turns on the request log that is read back from webservice_log.txt below.
        ServiceConstants.isDebugVersion = true;
        WebService.cloneSession(session, callback);
        String cloned = new JSONObject((String) awaitResult()).getString("key");
        assertFalse(cloned.isEmpty());
        assertTrue(portalReceived("POST /api/app/v2/session/cloneSession", session, "\"webDomain\""));
        String log = Files.readString(new File(AppSettings.getDataDirPath(), "webservice_log.txt").toPath());
        assertTrue(log, log.contains(": Request: " + portal.url() + "/api/app/v2/session/cloneSession, with response: {\"key\":\"" + cloned));

        File upload = new File(AppSettings.getDataDirPath(), "upload.txt");
        Files.writeString(upload.toPath(), "to the portal");
        WebService.uploadAttachment(session, upload, true, fileCallback);
        Attachment uploaded = Attachment.createFromDictionary(new JSONObject((String) awaitResult()));
        assertEquals("upload.txt", uploaded.name);
        // 13 is the byte length of "to the portal".
        assertEquals(13, uploaded.size);
        assertTrue(portalReceived("/api/app/v2/message/uploadAttachment?key=" + session + "&webDomain="));
        File empty = new File(AppSettings.getDataDirPath(), "empty.txt");
        assertTrue(empty.createNewFile());
        WebService.uploadAttachment(session, empty, true, fileCallback);
        // An empty file still uploads and is reported with size 0.
        assertTrue(((String) awaitResult()).contains("\"size\":0"));

        WebService.downloadAttachmentWithSessionKey(session, uploaded, new File(AppSettings.getDataDirPath(), "copy"), false, fileCallback);
        assertEquals("to the portal", Files.readString(((File) awaitResult()).toPath()));

        String token = UUID.randomUUID().toString();
        // The token is registered directly with this session, because the portal removes a token
        // only when the unsubscribe's LOGINKEY cookie matches the session it was registered with.
        portal.pushDevices.put(token, new JSONObject().put("session", session));
        settings.setDeviceToken(token);
        settings.setSessionKey(session);
        WebService.unsubscribPushSession(settings);
        // unsubscribPushSession takes no callback, so the test polls the portal's map until the
        // token is gone.
        waitFor(() -> !portal.pushDevices.containsKey(token));

        // Fixes ANDROID_ID in Robolectric so that the sign-out body carries a known deviceId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        WebService.signOutSessionKey(session, callback);
        assertEquals("true", awaitResult());
        assertTrue(portalReceived("/api/app/v2/session/signOut", "\"deviceId\":\"device-1\"", "\"webDomain\""));
        WebService.cloneSession(session, callback);
        // The session has now ended, so the portal answers the clone with its 401 error body. That
        // body has no "key", and it still arrives through onSuccess.
        assertFalse(((String) awaitResult()).contains("key"));
    }

    @Test
    public void downloadIsNamedAfterTheServersFileNameWithinTheTargetFolder() {
        File folder = new File(AppSettings.getDataDirPath(), "downloads");
        folder.mkdirs();
        File target = new File(folder, "target");
        // The server's file name replaces target's name within target's folder: "plan.txt" gives
        // downloads/plan.txt.
        assertEquals(new File(folder, "plan.txt"), download("plan.txt", target));
        // Directory parts of the server's name are dropped, so "../../evil.txt" still lands in the
        // same folder.
        assertEquals(new File(folder, "evil.txt"), download("../../evil.txt", target));
        // A name of ".." or an empty name falls back to the target file itself.
        assertEquals(target, download("..", target));
        assertEquals(target, download("", target));
    }
}
