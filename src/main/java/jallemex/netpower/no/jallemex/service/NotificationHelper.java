/*
 * Holds the broadcast action names and the numeric codes that NotificationPublisher switches on.
 * Each action ends in the package variant, read once when the class is first loaded, so different
 * variants use distinct action names.
 */
package jallemex.netpower.no.jallemex.service;

import jallemex.netpower.no.jallemex.util.AppSettings;

public class NotificationHelper
{
  // Notification action
  public static final String ACTION_CLEAR_NOTIFICATION_SYSTEM_DIALOG =
    "no.netpower.jallemex.parent.ACTION_CLEAR_NOTIFICATION_SYSTEM_DIALOG." + AppSettings.getPackageVariant();
  public static final String ACTION_NEW_MESSAGE =
    "no.netpower.jallemex.parent.ACTION_NEW_MESSAGE." + AppSettings.getPackageVariant();
  public static final String ACTION_PICKUP_LEAVING =
    "no.netpower.jallemex.parent.ACTION_PICKUP_LEAVING." + AppSettings.getPackageVariant();
  public static final String ACTION_NOTIFICATION_ANY =
    "no.netpower.jallemex.parent.ACTION_NOTIFICATION_ANY." + AppSettings.getPackageVariant();
  public static final String ACTION_ETHERNET_CONNECTION =
          "no.netpower.jallemex.parent.ACTION_ETHERNET_CONNECTION." + AppSettings.getPackageVariant();

  /**
   * Consecutive codes from 5000; the show code doubles as the id the posted notification is stored
   * under.
   */
  public static final int ID_SHOW_NOTIFICATION = 5000;
  public static final int ID_NOTIFICATION_OK = ID_SHOW_NOTIFICATION + 1;
  public static final int ID_NOTIFICATION_NEW_MESSAGE = ID_SHOW_NOTIFICATION + 2;
  public static final int ID_NOTIFICATION_PICKUP_LEAVING = ID_SHOW_NOTIFICATION + 3;
  public static final int ID_NOTIFICATION_NEW_UPDATE = ID_SHOW_NOTIFICATION + 4;
  public static final int ID_NOTIFICATION_NOTIFICATION_ANY = ID_SHOW_NOTIFICATION + 5;
}
