/*
 * Receives the Facebook SDK's app-call broadcasts and only logs, under the HelloFacebook tag,
 * whether the call with the given id failed or succeeded; the action and extras are ignored.
 */
package org.drasavel.iqtest;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookBroadcastReceiver;

public class iqtFacebookBroadcastReceiver extends FacebookBroadcastReceiver {

    @Override
    protected void onFailedAppCall(
            String appCallId,
            String action,
            Bundle extras) {

        // Log a message.
        Log.d("HelloFacebook", String.format("Photo uploaded by call " +
                appCallId + " failed."));

    }

    @Override
    protected void onSuccessfulAppCall(
            String appCallId,
            String action,
            Bundle extras) {

        // Log a message.
        Log.d("HelloFacebook", String.format("Photo uploaded by call " +
                appCallId + " succeeded."));

    }

}
