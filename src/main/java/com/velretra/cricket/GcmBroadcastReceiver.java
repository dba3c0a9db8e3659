/*
 * Hands each incoming GCM message intent, unchanged except for its target, to NewGCMIntentService
 * in this app's own package.
 */
package com.velretra.cricket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes GCM's RECEIVE broadcast and hands it to NewGCMIntentService while holding a wake lock,
 * which the service releases with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Setting a component on the same intent keeps every extra GCM delivered, so the service
        // reads the message as it arrived.
        ComponentName comp = new ComponentName(context.getPackageName(),
                NewGCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
