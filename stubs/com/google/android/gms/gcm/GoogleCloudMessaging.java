// Stand-in for the GCM client of Google Play services (a device service, not rebuilt): register
// issues a new registration id, unless a run or a test marks GCM unavailable, when it throws
// IOException as the real client does when it can't reach GCM.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** Set by a run or a test: GCM can't be reached. */
    public static boolean unavailable = false;

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new client on every call, where the real getInstance returns one shared instance; this
        // one has no state, so only identity differs.
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (unavailable) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return "gcm-" + UUID.randomUUID();
    }

    /**
     * A GCM broadcast names its notices in message_type; a plain message carries none. Anything
     * that is not a GCM broadcast has no type.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
