/*
 * Push service for the older GCM library, tied to MainActivity.SENDER_ID. A non-empty registration
 * ID is put in MainActivity's static field, stored and sent to the backend. An empty ID is
 * reported with the same error broadcast used for failures, while onError broadcasts only when
 * MainActivity.isDeprecated is set. Incoming messages and unregistration are only logged.
 */
package com.velretra.cricket;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.deprecated.GCMBaseIntentService;

/**
 * Older GCM receiver. It logs messages and reports registration failures through the
 * MainActivity.BROADCAST_KEY broadcast with status MainActivity.ERROR.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(MainActivity.SENDER_ID);
		Log.e("WorldCupCricket", "Deprecated GCMIntentService init");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
        Log.e("WorldCupCricket", "Deprecated msg:"+intent.getExtras().toString());
	}

	@Override
	protected void onError(Context context, String errorId) {
        Log.e("WorldCupCricket", "Deprecated onError:"+errorId);
		if (MainActivity.isDeprecated) {
			Intent i = new Intent();
	        i.setAction(MainActivity.BROADCAST_KEY);
	        i.putExtra(MainActivity.STATUS_CODE, MainActivity.ERROR);
	        context.sendBroadcast(i);
		}
	}

	@Override
	protected void onRegistered(Context context, String regID) {
		if (regID != null && regID.length() > 0) {
            Log.e("WorldCupCricket", "Deprecated gcm got registration id");
			// The in-memory copy, the stored copy and the backend upload are updated in that
			// order.
			MainActivity.regid = regID;
			MainActivity.storeRegistrationId(context, regID);
			MainActivity.sendRegistrationIdToBackend(context);
		} else {
			Intent i = new Intent();
	        i.setAction(MainActivity.BROADCAST_KEY);
	        i.putExtra(MainActivity.STATUS_CODE, MainActivity.ERROR);
	        context.sendBroadcast(i);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
        Log.e("WorldCupCricket", "Deprecated onUnregistered:"+registrationId);
	}

}
