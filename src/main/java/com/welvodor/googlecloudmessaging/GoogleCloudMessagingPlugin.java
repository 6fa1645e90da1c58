/*
 * Plugin singleton that ties the GCM helpers to the host activity's lifecycle. onActivityCreate
 * reads the test flag and endpoint URLs from GameConfig, passes them to GCMessaging.init and keeps
 * the activity. register and isRegistered act only while that activity is held, and return false
 * before creation or after onActivityDestroy.
 */
package com.welvodor.googlecloudmessaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvodor.game.GameConfig;
import com.welvodor.game.MandoPlugin;

/**
 * Entry point for the GCM notification interface.
 *
 * Usage: GoogleCloudMessagingPlugin.instance().register(true) to register for notifications
 */
public class GoogleCloudMessagingPlugin extends MandoPlugin {
	
	private static final String TAG	= "Mando / GCM Notif";
	
	static private GoogleCloudMessagingPlugin s_oInstance = null; 
	
	private Activity m_oActivity = null;
	
	static public GoogleCloudMessagingPlugin instance() {
		if(s_oInstance == null) {
			// Created lazily on first access, with no synchronization.
			s_oInstance = new GoogleCloudMessagingPlugin();
		}
		return s_oInstance;
	}
	
	@Override
	public String getName() {
		return "com.welvodor.googlecloudmessaging";
	}

	@Override
	public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		GCMessaging.init(activity, 
						 GameConfig.getBool("com.welvodor.googlecloudmessaging.test").booleanValue(), 
						 GameConfig.getString("com.welvodor.googlecloudmessaging.register_url"), 
						 GameConfig.getString("com.welvodor.googlecloudmessaging.unregister_url"));
		m_oActivity = activity;
	}

	@Override
	public void onActivityDestroy() {
		m_oActivity = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}
    
    public boolean register(boolean enable) {
    	boolean success = false;
		// With no activity held, the request is ignored and false is returned.
		if (m_oActivity != null) {
			// true registers and false unregisters. The result is GCMessaging's return value,
			// which means no exception occurred rather than confirmed registration.
			success = enable ?
					GCMessaging.registerGCM(m_oActivity) :
					GCMessaging.unregisterGCM(m_oActivity);
		} else {
			Log.d(TAG, "GCM notification are disabled in this build. Ignoring request.");
		}
    	return success;    	
    }
    
    public boolean isRegistered(){
    	return m_oActivity != null ? GCMessaging.isRegistered(m_oActivity) : false;
    }
        
}
