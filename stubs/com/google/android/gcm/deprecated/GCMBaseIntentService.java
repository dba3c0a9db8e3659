// Stand-in for the old GCM helper's intent service (a device service, not rebuilt): hands a
// registration id to onRegistered, a registration error to onError, and a message to onMessage,
// each with the application context.
package com.google.android.gcm.deprecated;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (error != null) {
                onError(context, error);
            } else {
                String regId = intent.getStringExtra("registration_id");
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            }
        } else {
            // Any non-registration intent reaches onMessage; the real helper passes only RECEIVE
            // intents there and calls onUnregistered for an unregistered reply, which this stub
            // never does.
            onMessage(context, intent);
        }
    }
}
