// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * The app's GCM intent service extends this. It gets the registration intents of GCMRegistrar and
 * the messages that arrive from the app's senders, and hands each to the matching callback.
 */
public abstract class GCMBaseIntentService extends IntentService {
    private final List<String> senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = Arrays.asList(senderIds);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Returns whether the app wants the request tried again; by default it does.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                onRecoverableError(this, error);
            } else if (error != null) {
                onError(this, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                String registrationId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, registrationId);
            } else {
                String registrationId = intent.getStringExtra("registration_id");
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()) && senderIds.contains(intent.getStringExtra("from"))) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
