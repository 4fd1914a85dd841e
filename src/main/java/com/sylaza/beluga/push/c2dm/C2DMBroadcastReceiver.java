package com.sylaza.beluga.push.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When it receives an Intent, it runs it as part of the C2DMReceiver Service and then
 * sets the broadcast result to OK.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    C2DMReceiver.runIntentInService(context, intent);
    setResult(Activity.RESULT_OK, null, null);
  }
}
