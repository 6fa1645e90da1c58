/*
 * Handles Google Cloud Messaging callbacks for the game. The sender id comes from GameConfig at
 * construction, incoming messages become notifications through GCMessaging, and registration
 * changes are passed on to the game's server. Because displayMessage has an empty body, only the
 * Log calls produce output. Unregistration is sent to the server only when GCMRegistrar records
 * the device as registered there.
 */
package com.welvodor.googlecloudmessaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.welvodor.game.GameConfig;

public class GCMIntentService extends GCMBaseIntentService {
	private final static String TAG="Mando / GCMIntentService";
	
    public GCMIntentService() {
    	// The sender id from GameConfig is passed to the base service.
    	super(GameConfig.getString("mando.googlecloudmessaging.senderid"));
    	Log.d(TAG,"com.welvodor.googlecloudmessaging.GCMIntentService created");
    }

    private static void displayMessage(Context context, String message) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        displayMessage(context, "Received message");
        GCMessaging.createNotification(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        displayMessage(context, "Received deleted messages notification"+" total="+total);
    }

    @Override
    public void onError(Context context, String errorId) {
    	Log.i(TAG, "Received error: " + errorId);
        displayMessage(context, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        displayMessage(context, "Received recoverable error: " + errorId);
        // Whether to retry is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String regId){
    	Log.i(TAG, "Device registered: regId = " + regId);
        displayMessage(context, "Device registered: regId = " + regId);       
        // Once the device has a registration id, the game's server is told through GCMessaging.
        GCMessaging.serverRegister(context);
    }
    
    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "Device unregistered");
        displayMessage(context, "Device unregistered");
        // This skips the server call when the device was never recorded as registered there.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        	GCMessaging.serverUnregister(context, regId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }    
}
