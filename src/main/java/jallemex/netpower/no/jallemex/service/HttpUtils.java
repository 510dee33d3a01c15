/*
 * Sends POST requests on background threads and reports results through callback interfaces. Short
 * requests use the Apache client with a JSON or URL-encoded form body, downloads stream the
 * response entity into a file, and uploads write a multipart body over HttpURLConnection while
 * reporting progress. Every request built here adds the webDomain pair holding
 * ServiceConstants.PreferredDomain, and each call makes a new client or connection, so requests
 * share nothing. The public async methods return at once, and their callbacks run on the worker
 * thread, not the caller's.
 */
package jallemex.netpower.no.jallemex.service;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import jallemex.netpower.no.jallemex.SingletonApplication;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class HttpUtils
{

  private final static String HTTP_USER_AGENT = "User-Agent";

  private final static String HTTP_USER_AGENT_MOBILE = "Apache/4.3 (Apache Legacy HTTPClient mobile)";

  /**
   * Both methods are called on the request's worker thread, so any UI work has to be posted to the
   * main thread by the implementer.
   */
  public interface HttpRequestCallback
  {
    void onSuccess(String response);
    void onFailure(String errorMessage);

    /**
     * Interface fields are implicitly static and final, so this is one value fixed when the
     * interface is first initialized, shared by all callbacks rather than set per request.
     */
    long start = System.currentTimeMillis();
  }

  /**
   * onSuccess gets the downloaded File, which may be null, or the upload's reply String;
   * onUploadProgressUpdate gets a 0 to 100 percentage, the full request URL with its query, and
   * the source file.
   */
  public interface HttpRequestFileCallback
  {
    void onSuccess(Object response);
    void onFailure(String errorMessage);
    void onUploadProgressUpdate(int progress, String webMethod, File file);
  }



  /**
   * Builds a new default client on each call, so no connection pool or settings carry over between
   * requests.
   */
  private static HttpClient getHttpClientWithHttpsSupport()
  {
    return new DefaultHttpClient();
  }



  /**
   * Posts the object as a UTF-8 JSON body and returns the response body as text for any status
   * code, decoded with the charset the response declares or ISO-8859-1 when it names none. A null
   * object becomes an empty one, and the webDomain key is put into the caller's object, replacing
   * any value it held.
   */
  private static String doHttpPostJSON(String url, JSONObject data) throws IOException, JSONException
  {
    HttpClient httpClient = getHttpClientWithHttpsSupport();
    HttpPost httpPost = new HttpPost(url);

    httpPost.setHeader(HTTP_USER_AGENT, HTTP_USER_AGENT_MOBILE);
    httpPost.setHeader("Content-type", "application/json");
    httpPost.setHeader("Accept", "application/json");

    if (data == null)
      data = new JSONObject();
    data.put(ServiceConstants.TokenWebDomain, ServiceConstants.PreferredDomain);

    httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));

    HttpResponse httpResponse = httpClient.execute(httpPost);
    return EntityUtils.toString(httpResponse.getEntity());
  }

  /**
   * Turns the pairs into one JSON object of strings, where a later pair with the same name
   * replaces an earlier one: [key=a, key=b] gives {"key":"b"}. Returns null only when building the
   * object throws JSONException; the async caller turns that null into an empty string.
   */
  private static String doHttpPostJSON(String url, List<NameValuePair> params) throws IOException
  {
    JSONObject data = new JSONObject();
    if (params == null) params = new ArrayList<NameValuePair>();
    try
    {
      for (NameValuePair param : params)
      {
        data.put(param.getName(), param.getValue());
      }
      data.put(ServiceConstants.TokenWebDomain, ServiceConstants.PreferredDomain);

      return doHttpPostJSON(url, data);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Sends the pairs as a UTF-8 URL-encoded form. The webDomain pair is appended to the caller's
   * list, so that list must be modifiable and still holds the extra pair afterwards; a null list
   * is replaced by a new one.
   */
  private static String doHttpPost(String url, List<NameValuePair> params) throws IOException
  {
    HttpClient httpClient = getHttpClientWithHttpsSupport();
    HttpPost httpPost = new HttpPost(url);

    httpPost.setHeader(HTTP_USER_AGENT, HTTP_USER_AGENT_MOBILE);

    if (params == null) params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair(ServiceConstants.TokenWebDomain, ServiceConstants.PreferredDomain));

    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

    HttpResponse httpResponse = httpClient.execute(httpPost);
    return EntityUtils.toString(httpResponse.getEntity());
  }

  /**
   * Runs one POST on a new thread and returns at once; with a null callback nothing is sent. A
   * true flag sends the pairs as a JSON object, false as a form. The reply, or "" when the JSON
   * path returns null, goes to onSuccess; IOException and its subclass ClientProtocolException go
   * to onFailure with their message, and other exceptions end the thread with neither callback.
   */
  public static void doHttpPostASynchronously
  (
    final String url,
    final boolean isJSONEncrypted,
    final List<NameValuePair> params,
    HttpRequestCallback httpRequestCallback
  )
  {
    if (httpRequestCallback == null) return;

    final HttpRequestCallback callback = httpRequestCallback;
    // Taken on the caller's thread, so the logged time includes the wait before the worker starts.
    final  long now = System.currentTimeMillis();

    Thread webRequestThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          String response = null;

          if (isJSONEncrypted)
          {
            response = doHttpPostJSON(url, params);
          }
          else
          {
            response = doHttpPost(url, params);
          }

          logEvent("Request: " + url + ", with response: " + response);

          Log.e("Async request","Got response after " + (System.currentTimeMillis() - now) + " for " + url);

          callback.onSuccess((response != null) ? response : "");
        }
        catch (ClientProtocolException e)
        {
          e.printStackTrace();
          callback.onFailure(e.getMessage());
        }
        catch (IOException e)
        {
          e.printStackTrace();
          callback.onFailure(e.getMessage());
        }
      }
    });

    webRequestThread.start();
  }

  /**
   * Appends one timestamped line ending in CRLF to webservice_log.txt in the app data directory,
   * only while the debug flag is set; any failure to open or write is printed and otherwise
   * ignored.
   */
  public static void logEvent(String message)
  {
    if (ServiceConstants.isDebugVersion)
    {
      long time = System.currentTimeMillis();

      try
      {
        FileWriter log = new FileWriter(AppSettings.getDataDirPath() + File.separator + "webservice_log.txt", true);
        log.write(SingletonApplication.mSDFDetail.format(time) + ": " + message + "\r\n");
        log.close();
      }
      catch(Exception exc)
      {
        exc.printStackTrace();
      }
    }
  }

  /**
   * Posts the pairs as JSON and streams the response body into the target file, returning the file
   * written. Statuses of 300 and above throw IOException carrying the status line. Returns null
   * only when a pair cannot be put into the JSON, in which case no request is sent; a failure to
   * add webDomain is printed and the request still goes out.
   */
  private static File downloadFileHttpPostJSON
  (
    String url,
    File file,
    List<NameValuePair> params,
    boolean useServerFilename
  ) throws IOException
  {
    HttpClient httpClient = getHttpClientWithHttpsSupport();
    HttpPost httpPost = new HttpPost(url);

    httpPost.setHeader(HTTP_USER_AGENT, HTTP_USER_AGENT_MOBILE);
    httpPost.setHeader("Content-type", "application/json");
    httpPost.setHeader("Accept", "*/*");

    JSONObject data = new JSONObject();
    if (params == null) params = new ArrayList<NameValuePair>();
    try
    {
      for (NameValuePair param : params)
      {
        data.put(param.getName(), param.getValue());
      }
      try
      {
        data.put(ServiceConstants.TokenWebDomain, ServiceConstants.PreferredDomain);
      }
      catch(JSONException jex)
      {
        jex.printStackTrace();
      }

      httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));

      HttpResponse httpResponse = httpClient.execute(httpPost);
      HttpEntity entity = httpResponse.getEntity();

      // An error page from the server is not the file
      if (httpResponse.getStatusLine().getStatusCode() >= 300)
      {
        throw new IOException(httpResponse.getStatusLine().toString());
      }

      // With the flag set, the server's name replaces the target's name in the same directory.
      // Example: 'attachment; filename="a/report.pdf"' is cut after the first '=' to
      // '"a/report.pdf"', then between the outer quotes to 'a/report.pdf', and getName keeps
      // 'report.pdf'. Empty, '.' and '..' results keep the original file.
      if (useServerFilename)
      {
        Header contentDisposition = httpResponse.getFirstHeader("Content-Disposition");

        if (contentDisposition != null)
        {
          String name = contentDisposition.getValue();
          if (name != null  &&  name.contains("filename"))
          {
            name = name.substring(name.indexOf("=") + 1);

            if (name.contains("\""))
            {
              name = name.substring(name.indexOf("\"") + 1, name.lastIndexOf("\""));
            }

            name = new File(name).getName();

            if (!name.isEmpty()  &&  !name.equals(".")  &&  !name.equals(".."))
            {
              file = new File(file.getParent() + File.separator + name);
            }
          }
        }
      }

      FileOutputStream fos = new FileOutputStream(file);
      // The stream is closed even if writing fails; the partial file is left behind.
      try
      {
        entity.writeTo(fos);
        entity.consumeContent();
        fos.flush();
      }
      finally
      {
        fos.close();
      }


      return file;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Runs the download on a new thread and returns at once; with a null callback nothing is sent.
   * onSuccess may get null when the pairs could not become JSON. Any IOException other than
   * ClientProtocolException, including the status-code failure, reaches onFailure as the fixed
   * text "IOException" rather than its message.
   */
  public static void downloadFileHttpPostASynchronously
  (
    final String url,
    final File file,
    final List<NameValuePair> params,
    final boolean useServerFilename,
    HttpRequestFileCallback httpRequestFileCallback
  )
  {
    if (httpRequestFileCallback == null) return;

    final HttpRequestFileCallback callback = httpRequestFileCallback;

    Thread webRequestThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          File resultFile = downloadFileHttpPostJSON(url, file, params, useServerFilename);

          logEvent("Request file: " + url + ", with response: " + (resultFile == null ? "empty" : "success"));

          callback.onSuccess(resultFile);
        }
        catch (ClientProtocolException e)
        {
          e.printStackTrace();
          callback.onFailure(e.getMessage());
        }
        catch (IOException e)
        {
          e.printStackTrace();
          callback.onFailure("IOException");
        }
      }
    });

    webRequestThread.start();
  }

  /**
   * Runs the multipart upload on a new thread and returns at once; with a null callback nothing is
   * sent. Progress updates arrive on the worker thread before onSuccess, which gets the reply text
   * or "".
   */
  public static void uploadFileHttpPostASynchronously
  (
    final String url,
    final File file,
    final String webMethodName,
    final boolean preserveFilename,
    final List<NameValuePair> params,
    HttpRequestFileCallback httpRequestFileCallback
  )
  {
    if (httpRequestFileCallback == null) return;

    final HttpRequestFileCallback callback = httpRequestFileCallback;

    Thread webRequestThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          String response = uploadFileHttpPost(url, file, webMethodName, preserveFilename, params, callback);

          callback.onSuccess((response != null) ? response : "");
        }
        catch (IOException e)
        {
          e.printStackTrace();
          callback.onFailure(e.getMessage());
        }
      }
    });

    webRequestThread.start();
  }

  /**
   * Sends the file as one multipart part named by webMethodName, with the pairs plus webDomain
   * moved into the query string, and returns the reply body as text. Example: pairs [key=abc] on
   * url U give U?key=abc&webDomain= followed by the URL-encoded domain. Statuses of 400 and up
   * make getInputStream throw, so they reach the caller as IOException.
   */
  private static String uploadFileHttpPost
  (
    String urlString,
    File fileUpload,
    String webMethodName,
    boolean preserveFilename,
    List<NameValuePair> params,
    HttpRequestFileCallback callback
  ) throws IOException
  {
    final String crlf = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "******";
    final int ByteBufferSize = 256 * 1024; //256kb

    if (params == null) params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair(ServiceConstants.TokenWebDomain, ServiceConstants.PreferredDomain));

    urlString = String.format(Locale.US, "%s?%s", urlString, URLEncodedUtils.format(params, "utf-8"));


    // Text after the last dot, lowercased: 'photo.JPG' gives 'jpg', and a name with no dot gives
    // the whole name lowercased, since lastIndexOf returns -1. Without preserveFilename the part
    // is named by a random UUID plus this extension; an unknown extension gives a null MIME type,
    // written as the text null.
    String extension = fileUpload.getName().substring(fileUpload.getName().lastIndexOf('.') + 1).toLowerCase();
    String filename = (preserveFilename) ? fileUpload.getName() : UUID.randomUUID().toString() + "." + extension;
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

    FileInputStream fileInputStream = new FileInputStream(fileUpload);

    //Open a HTTP connection to the URL
    URL url = new URL(urlString);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoInput(true); //Allow inputs
    connection.setDoOutput(true); //Allow outputs
    connection.setUseCaches(true);
    connection.setDefaultUseCaches(true);
    // Zero selects the default chunk size; chunked mode streams the body without buffering it
    // whole or needing a Content-Length.
    connection.setChunkedStreamingMode(0);

    connection.setRequestMethod("POST");

    connection.setRequestProperty(HTTP_USER_AGENT, HTTP_USER_AGENT_MOBILE);

    connection.setRequestProperty("Connection", "Keep-Alive");

    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
    outputStream.writeBytes(twoHyphens + boundary + crlf);
    outputStream.writeBytes("Content-Disposition:\"form-data\"; name=\"" + webMethodName + "\";filename=\"" + filename + "\";" + crlf);
    outputStream.writeBytes("Content-Type: " + mimeType + crlf);
    outputStream.writeBytes(crlf);

    //Read file
    int bytesRead = 0;
    // For a file stream, available gives the bytes left, used here as the total size. The buffer
    // is at most 256 KB; an empty file gives a zero-length buffer, so the first read returns 0 and
    // neither the loop nor its division by the total runs.
    int bytesAvailable = fileInputStream.available();
    int bytesTotal = bytesAvailable;
    int bufferSize = Math.min(bytesAvailable, ByteBufferSize);

    ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
    bytesRead =fileInputStream.read(buffer.array());

    int progress = 0;

    while(bytesRead>0)
    {
      outputStream.write(buffer.array(), 0, bytesRead);
      buffer.clear();
      outputStream.flush();  //force write
      bytesAvailable-=bytesRead;
      // Truncated percentage sent so far: a 614400-byte file read in 256 KB pieces gives 42, 85
      // and then 100.
      progress = (int)((float)(bytesTotal - bytesAvailable) / bytesTotal * 100);

      if (callback != null)
      {
        // The second argument is the full query URL, not webMethodName.
        callback.onUploadProgressUpdate(progress, urlString, fileUpload);
      }

      bytesRead = fileInputStream.read(buffer.array(), 0, buffer.capacity());
    }

    System.gc();

    // The part ends with CRLF, then the boundary with trailing hyphens closes the body.
    outputStream.writeBytes(crlf);
    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

    //Close the streams
    fileInputStream.close();
    outputStream.flush();
    outputStream.close();

    DataInputStream inputStream = new DataInputStream(connection.getInputStream());
    // The reply gets its own buffer, as the upload buffer has 0 bytes for an empty file. The whole
    // reply is decoded at once with the platform charset, so no character is split between chunks.
    byte[] responseBuffer = new byte[ByteBufferSize];
    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
    while ((bytesRead = inputStream.read(responseBuffer)) != -1)
    {
      responseBytes.write(responseBuffer, 0, bytesRead);
    }
    String responseStr = responseBytes.toString();

    inputStream.close();

    Runtime.getRuntime().gc();

    return responseStr;
  }
}
