// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes the outcome of a call made through the Facebook app to a subclass.
 *
 * The intent extras read are:
 * "com.facebook.platform.protocol.CALL_ID" (String): the app call id;
 * "com.facebook.platform.protocol.PROTOCOL_ACTION" (String): the action;
 * "com.facebook.platform.status.ERROR_TYPE": present only when the call failed.
 * The whole extras bundle is handed on. An intent without a call id or action is ignored.
 */
public class FacebookBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_CALL_ID = "com.facebook.platform.protocol.CALL_ID";
    public static final String EXTRA_ACTION = "com.facebook.platform.protocol.PROTOCOL_ACTION";
    public static final String EXTRA_ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String appCallId = intent.getStringExtra(EXTRA_CALL_ID);
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (appCallId == null || action == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_ERROR_TYPE)) {
            onFailedAppCall(appCallId, action, extras);
        } else {
            onSuccessfulAppCall(appCallId, action, extras);
        }
    }

    protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras) {
    }

    protected void onFailedAppCall(String appCallId, String action, Bundle extras) {
    }
}
