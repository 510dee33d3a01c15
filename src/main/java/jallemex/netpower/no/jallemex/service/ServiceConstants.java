/*
 * Holds the server addresses, API paths and request key names used by the service layer. The
 * non-final fields can be reassigned at run time, and requests read them when they are built:
 * WebService joins ServerAddress to a path, and HttpUtils sends PreferredDomain under the
 * webDomain key with each request it builds.
 */
package jallemex.netpower.no.jallemex.service;

public class ServiceConstants
{
  public static boolean UseDiscoveryService         = false;

  //Defaults
  public static String PreferredDomain              = "https://portal.service-one.example";
  /**
   * Prefix for each path below; ServerAddress + SignOutPath, for example, is the sign-out URL.
   */
  public static String ServerAddress                = "https://portal.service-one.example";

  public static String AppSupportJsonPath           = "/app_support.json";

  /**
   * Turns on the file log written by HttpUtils.logEvent.
   */
  public static boolean isDebugVersion              = false;
  public static boolean isDevBuild                  = false;

  public static final int DebugCode = 0;

  /**
   * Appended to ServerAddress as they are, so each begins with a slash.
   */
  public static final String DownloadAttachmentPath = "/api/app/v2/message/downloadAttachment";
  public static final String SignOutPath            = "/api/app/v2/session/signOut";
  public static final String SchoolLinkDomain1      = "service-one.example"; //Known domains
  public static final String SchoolLinkDomain2      = "service-two.example"; //Known domains
  public static final String DiscoveryServiceURL    = "https://auth.service-two.example";

  public static final String UploadAttachmentPath   = "/api/app/v2/message/uploadAttachment";
  public static final String GetAppReleasePath      = "/api/app/v2/app/GetAppRelease";

  public static final String CloneSessionPath       = "/api/app/v2/session/cloneSession";

  public static final String TokenVersion               = "version";
  public static final String TokenBrand                 = "brand";
  /**
   * Key carrying PreferredDomain in JSON bodies, form bodies and the upload query string.
   */
  public static final String TokenWebDomain             = "webDomain";
  public static final String TokenId                    = "id";
  public static final String TokenType                  = "type";
  public static final String TokenName                  = "name";
  public static final String TokenKey                   = "key";
  public static final String TokenSize                  = "size";
  public static final String TokenURL                   = "url";
  public static final String TokenPushNotificationPayload = "push_notification_payload";
  public static final String TokenNotificationType_NewMessage = "new_message";
  public static final String TokenRelatedChildId        = "relatedChildId";
  public static final String TokenOsVersion             = "osVersion";
  public static final String TokenDeviceType            = "deviceType";
  public static final String TokenDeviceModel           = "deviceModel";
  public static final String TokenMessage               = "message";
  public static final String TokenData                  = "data";
  public static final String TokenMessageId             = "messageId";
  public static final String TokenMIMEType              = "mimeType";
  public static final String TokenAppId                 = "appId";
  public static final String TokenPendingId             = "pendingIntentId";
  public static final String TokenDeviceId              = "deviceId";

  /**
   * Matches the v2 segment written into the paths above, which do not read it, so changing this
   * leaves them as they are.
   */
  public static final String APP_VERSION              = "v2";
}
