/*
 * Builds the parameter list and full URL for each session and attachment call and hands them to
 * HttpUtils, so these methods return at once and results reach the callback on a worker thread.
 * Each call passes a fresh modifiable list, which HttpUtils then extends with the webDomain pair.
 * Push unsubscription takes its own path: a thread of its own that sends the device token as JSON
 * and the session key as a cookie.
 */
package jallemex.netpower.no.jallemex.service;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import jallemex.netpower.no.jallemex.model.Attachment;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class WebService
{

  /**
   * Sends key and webDomain as JSON; the reply text goes to onSuccess.
   */
  public static void cloneSession(String sessionKey, HttpUtils.HttpRequestCallback callback)
  {
    final List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair(ServiceConstants.TokenKey, sessionKey));

    String urlFull = ServiceConstants.ServerAddress + ServiceConstants.CloneSessionPath;
    HttpUtils.doHttpPostASynchronously(urlFull, true, params, callback);
  }

  /**
   * The session key travels in the upload's query string and the file as the multipart field
   * "content"; preserveFilename keeps the local name instead of a random one.
   */
  public static void uploadAttachment(String sessionKey, File fileUpload, boolean preserveFilename, HttpUtils.HttpRequestFileCallback callback)
  {

    final List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair(ServiceConstants.TokenKey, sessionKey));

    String urlFull = ServiceConstants.ServerAddress + ServiceConstants.UploadAttachmentPath;
    HttpUtils.uploadFileHttpPostASynchronously(urlFull, fileUpload, "content", preserveFilename, params, callback);
  }

  /**
   * Identifies the attachment by its id and message id; preserveFilename here makes the saved file
   * take the server's Content-Disposition name in fileDownload's directory.
   */
  public static void downloadAttachmentWithSessionKey(String sessionKey, Attachment attachment, File fileDownload, boolean preserveFilename, HttpUtils.HttpRequestFileCallback callback)
  {
    final List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair(ServiceConstants.TokenKey, sessionKey));
    params.add(new BasicNameValuePair(ServiceConstants.TokenId, attachment.id));
    params.add(new BasicNameValuePair(ServiceConstants.TokenMessageId, attachment.messageId));

    String urlFull = ServiceConstants.ServerAddress + ServiceConstants.DownloadAttachmentPath;
    HttpUtils.downloadFileHttpPostASynchronously(urlFull, fileDownload, params, preserveFilename, callback);

  }

  /**
   * Also sends the device id, and the package variant as brand, all as JSON.
   */
  public static void signOutSessionKey(String sessionKey, HttpUtils.HttpRequestCallback callback)
  {

    final List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair(ServiceConstants.TokenKey, sessionKey));
    params.add(new BasicNameValuePair(ServiceConstants.TokenDeviceId, AppSettings.getDeviceId()));
    params.add(new BasicNameValuePair(ServiceConstants.TokenBrand, AppSettings.getPackageVariant()));

    String urlFull = ServiceConstants.ServerAddress + ServiceConstants.SignOutPath;
    HttpUtils.doHttpPostASynchronously(urlFull, true, params, callback);

  }

  /**
   * Posts to the settings' server URL, not ServiceConstants.ServerAddress, and only logs the
   * outcome: a body of exactly true counts as success. The URL, unlike the token and key, is read
   * when the thread runs. Errors are printed, logged and recorded in the Crashlytics log, and no
   * caller is told.
   */
  public static void unsubscribPushSession(AppSettings settings)
  {
    // Read now: the caller clears the session key right after this returns.
    final String deviceToken = settings.getDeviceToken();
    final String sessionKey = settings.getSessionKey();
    new Thread(() -> {
      try
      {
        JSONObject data = new JSONObject();
        data.put("key", deviceToken);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(settings.getServerURL() + "/Api/Web/Common/Notifications/UnsubscribePushSession");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Cookie", "LOGINKEY=" + sessionKey + ";");
        httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));
        HttpResponse httpResponse = httpClient.execute(httpPost);
        String response = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
        if (response.equals("true"))
        {
          Log.d("FCM", "Token unregistered");
        }
        else
        {
          Log.e("FCM", "Server returned: " + response);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().log(e.getMessage());
        Log.e("FCM", e.toString());
      }
    }).start();
  }

}
