/*
 * Listens for the SMS Retriever broadcast from Google Play services and, when its status is
 * success, rebroadcasts all its extras, message included, under the app's own received-SMS action.
 * Other statuses, such as a timeout, are ignored.
 */
package jallemex.netpower.no.jallemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import jallemex.netpower.no.jallemex.WebApp;

public class SMSRetrieverBroadcastReceiverService extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
    {
      Bundle extras = intent.getExtras();
      Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
      switch(status.getStatusCode())
      {
        case CommonStatusCodes.SUCCESS:
          // Forward the SMS message contents to the app
          Intent actionIntent = new Intent();
          actionIntent.setAction(WebApp.ACTIONS_SMS_RETRIEVER_SMS_RECEIVED);
          actionIntent.putExtras(intent.getExtras());
          // Limits delivery of the copy to receivers in this app.
          actionIntent.setPackage(context.getPackageName());
          context.sendBroadcast(actionIntent);
          break;
      }
    }
  }
}
