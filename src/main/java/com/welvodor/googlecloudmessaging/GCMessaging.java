/*
 * Registers the device with the GCM service and with a notification server, keeps setup values in
 * the app's private SharedPreferences, and turns received push intents into status-bar
 * notifications. init stores the test flag, the calling Context's class name and the package name
 * in a preferences file named after the package. serverRegister and createNotification later read
 * those values back, so init needs to run before them. registerGCM asks GCMRegistrar for an id
 * and, once one exists, posts device details to the register URL; the result of that post is
 * recorded with GCMRegistrar.setRegisteredOnServer. unregisterGCM and serverUnregister handle the
 * reverse.
 */
package com.welvodor.googlecloudmessaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.welvodor.game.GameConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GCMessaging {
	private static final String sLoggingTag = "Mando / GCM Notif";
	
	/**
	 * Fallback of 30 seconds, in milliseconds, that getBackoff returns when no backoff has been
	 * stored.
	 */
	private static final long DEFAULT_BACKOFF = 30000L;
	private static final boolean DEFAULT_TESTENABLED = false;

	public static final String MAIN_ACTIVITY = "main_activity";
	public static final String PACKAGE_NAME = "package_name";
	public static final String BACKOFF = "backoff";
	public static final String TEST_ENABLED = "test_enabled";
	public static final String LAST_REGISTRATION_CHANGE = "last_registration_change";
	
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	
	public static final int HTTP_CONNECTION_TIMEOUT = 3000;
	public static final int HTTP_SOCKET_TIMEOUT = 5000;
	public static final boolean HTTP_TCP_NO_DELAY = true;
	
	/**
	 * Name of the SharedPreferences file. It stays null until initPREF sets it to the package
	 * name, and every getter and setter below opens the file by this name.
	 */
	static String PREFERENCE = null;
	
	static final String P_REGISTRATION_ID = "register_id";
	static final String P_PACKAGE_NAME = "package";
	static final String P_VERS_CODE = "version_code";
	static final String P_VERS_NAME = "version_name";
	static final String P_DEVICE = "device";
	static final String P_DEVICE_ID = "deviceid";
	static final String P_OS_VERS = "os_ver";
	static final String P_COUNTRY = "country";
	static final String P_LANG = "language";
	static final String P_ANDROID_ID = "android_id";
	static final String P_TM_ID = "tm_id";
	static final String P_SERIAL_NB = "serial_nb";
	static final String P_TEST = "test";
	static final String P_ACCOUNT = "account";
	
	static final String P_TITLE = "title";
	static final String P_MESSAGE = "message";
	static final String P_SCROLL = "scroll";
	static final String P_LINK = "link";
	
	/**
	 * Values sent in the test field: serverRegister sends 1 in test mode and 2 otherwise, and
	 * serverUnregister sends 1 only in test mode. No method here sends 3.
	 */
	static final String P_REGISTER_DISABLED = "3";  
	static final String P_REGISTER_ENABLED = "2";
	static final String P_REGISTER_TEST = "1";

	/**
	 * Default endpoints. init replaces them only when it is given non-empty URLs, and because they
	 * are static the values last for the whole process.
	 */
	private static String REGISTER_URL = "https://notif.example/register-act.php";
	private static String UNREGISTER_URL = "https://notif.example/unregister-act.php";
	
	
	/**
	 * INIT stores the settings later used by serverRegister() and the notifications
	 * @param context
	 */
    public static void init (Context context)
    {
    	// Keeps the default URLs and stores test mode as off.
    	init(context, DEFAULT_TESTENABLED, null, null);
    }
    
    public static void init (Context context, boolean bTestEnabled, String register_url, String unregister_url)
    {
    	// A null or empty argument leaves the current URL unchanged, so a later call with empty
    	// strings does not undo an earlier override.
    	if( register_url != null && register_url.length() > 0 )
    	{	REGISTER_URL = register_url;	}
		
    	Log.d(sLoggingTag, "REGISTER_URL: " + REGISTER_URL);
    	
    	if( unregister_url != null && unregister_url.length() > 0 )
    	{	UNREGISTER_URL = unregister_url;	}
		
    	Log.d(sLoggingTag, "UNREGISTER_URL: " + UNREGISTER_URL);
    	
    	// This must come before the setters, because they open the preferences file named by
    	// PREFERENCE.
    	GCMessaging.initPREF(context);
    	
    	GCMessaging.setTestEnabled(context, bTestEnabled);
    	// createNotification later loads this class by name and opens it when a message has no
    	// link, so the Context passed in is expected to be that activity.
    	GCMessaging.setMainActivity(context, context.getClass().getName());
    	GCMessaging.setPackageName(context, context.getPackageName());
    }
    
	public static void release()
	{
	}
	
	/**
	 * REGISTER the device/application to the GCM server and the notification server
	 * @param context
	 * @return true if OK, otherwise return false
	 */
    public static boolean registerGCM(Context context)
    {
    	// Returns true whenever no exception is thrown, even if the device is still not registered
    	// afterwards or the server post failed.
    	boolean bRetValue = false;
    	try{
			// checkDevice throws when the device cannot use GCM. The catch then returns false.
			GCMRegistrar.checkDevice(context);
			
			
    		final String regId = GCMRegistrar.getRegistrationId(context);
    		
    		// An empty id means there is no registration yet. register only sends the request and
    		// the id arrives later, so on a first run isRegistered below is typically false and
    		// the server step is skipped.
    		if (regId.equals(""))
    		{
    		    Log.v(sLoggingTag, "Calling GCMRegistrar.register");
    		    GCMRegistrar.register(context, GameConfig.getString("mando.googlecloudmessaging.senderid"));
    		}
    		else
    		{
    		    Log.v(sLoggingTag, "Already registered with id " + regId);
    		}
    		
    		// The server post runs only once a local id exists, and it performs blocking network
    		// I/O on the calling thread.
    		if(GCMRegistrar.isRegistered(context))
    		{
    			Log.v(sLoggingTag, "Calling GCMessaging.serverRegister");
    			GCMessaging.serverRegister(context);
    		}
    		else
    		{
    			Log.e(sLoggingTag, "GCMRegistrar.isRegistered returned false");
    		}
    		bRetValue =true;
    	}
    			
    	catch(Exception e)
    	{   e.printStackTrace();    }
    	
    	return bRetValue;
    }
	
	/**
	 * PREFERENCE methods to get some info stored during the config of the framework 
	 * 
	 */
	public static void initPREF(Context context)
	{
		// Set once per process; later calls keep the first package name, even when they pass
		// another Context.
		if( PREFERENCE == null )
		{	PREFERENCE=context.getPackageName();	}
	}
	
	static boolean getTestEnabled(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		// Defaults to false when init has never stored a value.
		return settings.getBoolean(TEST_ENABLED, DEFAULT_TESTENABLED);
	}
	
	static void setTestEnabled(Context context, boolean enabled)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TEST_ENABLED, enabled);
		editor.commit();
	}
	
	
	static String getMainActivity(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		return settings.getString(MAIN_ACTIVITY, "");
	}
	
	static void setMainActivity(Context context, String name)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MAIN_ACTIVITY, name);
		editor.commit();
	}
	
	
	static String getPackageName(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		return settings.getString(PACKAGE_NAME, "");
	}
	
	static void setPackageName(Context context, String packageName)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PACKAGE_NAME, packageName);
		editor.commit();
	}
	
	static long getBackoff(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		// Returns 30000 when nothing is stored.
		return settings.getLong(BACKOFF, DEFAULT_BACKOFF);
	}
	
	
	static void setBackoff(Context context, long backoff)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(BACKOFF, backoff);
		editor.commit();
	}
	
	
	public static long getLastRegistrationChange(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE,Context.MODE_PRIVATE);
		// Returns 0 when no value is stored under this key.
		return settings.getLong(LAST_REGISTRATION_CHANGE, 0);
	}
	
	
	/**
	 * ON-SERVER REGISTER
	 * Start the registration task on the server.
	 * On success the device is marked as registered on the notification server  
	 * 
	 * @param context
	 */
	static void serverRegister(Context context)
	{
		// Ensures PREFERENCE is set even when this method is reached without init.
		initPREF(context);
		
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			String packageName = getPackageName(context);
			// Uses the package name stored by init. If that name is empty or unknown,
			// getPackageInfo throws NameNotFoundException and the device is marked as not
			// registered on the server.
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			
			// The capacity of 1 is only a starting size; the list grows to the thirteen form
			// fields added below.
			List<BasicNameValuePair> nameValuePair = new ArrayList<BasicNameValuePair>(1);
			
	    	final String regId = GCMRegistrar.getRegistrationId(context);
			nameValuePair.add(new BasicNameValuePair(P_REGISTRATION_ID, regId));
			nameValuePair.add(new BasicNameValuePair(P_PACKAGE_NAME, packageName));
			nameValuePair.add(new BasicNameValuePair(P_VERS_CODE, "" + info.versionCode));
			nameValuePair.add(new BasicNameValuePair(P_VERS_NAME, info.versionName));
			nameValuePair.add(new BasicNameValuePair(P_DEVICE, android.os.Build.MODEL));
			
			String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 
			// The device id field carries the Settings.Secure ANDROID_ID value.
			nameValuePair.add(new BasicNameValuePair(P_DEVICE_ID, android_id));
			nameValuePair.add(new BasicNameValuePair(P_OS_VERS, "" + android.os.Build.VERSION.SDK_INT));
			
			// get ISO country code
			nameValuePair.add(new BasicNameValuePair(P_COUNTRY, tm.getNetworkCountryIso()));
			
			// get language
			Locale loc = context.getResources().getConfiguration().locale;
			nameValuePair.add(new BasicNameValuePair(P_LANG, loc.getLanguage()));
			
			//extra identifiers added here
            android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            	
            nameValuePair.add(new BasicNameValuePair(P_ANDROID_ID, android_id));
			
	    	// We need READ_PHONE_STATE for the device id, otherwise a CRC of the registration id is sent
			if(context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
            	nameValuePair.add(new BasicNameValuePair(P_TM_ID, tm.getDeviceId()));
			}
			else
			{
				// Without the permission, tm_id holds the CRC32 of the registration id's bytes as
				// a decimal string between 0 and 4294967295. The field is therefore always
				// present.
				CRC32 crc = new CRC32();
				crc.update(regId.getBytes());
            	nameValuePair.add(new BasicNameValuePair(P_TM_ID, "" + crc.getValue()));
			}
				// Build.SERIAL exists from API 9 on
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
                    nameValuePair.add(new BasicNameValuePair(P_SERIAL_NB, Build.SERIAL));
                } else {
                	nameValuePair.add(new BasicNameValuePair(P_SERIAL_NB, ""));
                }
			
			// The test field reflects the flag stored by init: 1 in test mode, 2 otherwise.
			if(getTestEnabled(context)) {
				nameValuePair.add(new BasicNameValuePair(P_TEST, P_REGISTER_TEST));
			} else {
				nameValuePair.add(new BasicNameValuePair(P_TEST, P_REGISTER_ENABLED));
			}

			// Sets a 3 second connect timeout and a 5 second socket read timeout.
			final HttpParams httpParams = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
	        HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
	        
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(REGISTER_URL);
			
			// The fields are sent as a URL-encoded form body.
			request.setEntity(new UrlEncodedFormEntity(nameValuePair));
			
			Log.d(sLoggingTag, nameValuePair.toString());
			
			HttpResponse response = client.execute(request);
			Log.d(sLoggingTag, "Notif Server Response= " + response.toString());
			
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Registration counts as successful only if the response has a Register-Status header
			// with at least one element. The value is only logged. A missing header makes hd[0]
			// throw, which is caught and sets bRegistered to false.
			boolean bRegistered = true;
			
			try {
	    		Header hd [] = response.getHeaders("Register-Status");
	    		String str = hd[0].getElements()[0].getName();
	    		Log.d(sLoggingTag, "Header str=" + str );	
	    	} catch (Exception e) {
	    		Log.e(sLoggingTag, "The server did not responded as expected. " + e) ;
				bRegistered = false;
	    	}
			
			String line;

			// The body is only logged. The finally block closes the reader and shuts down the
			// connection manager even if reading fails.
			try {
		    	while ((line = in.readLine()) != null) {
		            Log.i(sLoggingTag + " / HttpResponse",line);
		    	}
			} finally {
				in.close();
				client.getConnectionManager().shutdown();
			}
	
			Log.d(sLoggingTag, "Calling GCMRegistrar.setRegisteredOnServer(context, " + bRegistered + ")");
	    	// Stores the outcome in GCMRegistrar so later checks of server registration reflect
	    	// it.
	    	GCMRegistrar.setRegisteredOnServer(context, bRegistered);		
	    	
		} catch (IOException ex) {
			ex.printStackTrace();
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}
	
	/**
	 * ON-Server Unregistration
	 * Start the unregistration task on the server.
	 * On success the device is marked as no longer registered on the notification server 
	 *
	 * @param context
	 * @param registration_id
	 */
	static void serverUnregister(Context context, String registration_id)
	{
		initPREF(context);
		
		// The client is built outside the try so that the finally block shuts it down on every
		// path.
		final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpPost request = new HttpPost(UNREGISTER_URL);
		
		try {
			List<BasicNameValuePair> nameValuePair = new ArrayList<BasicNameValuePair>(1);
			nameValuePair.add(new BasicNameValuePair(P_REGISTRATION_ID, registration_id));
			// The test field is added only in test mode; otherwise only the registration id is
			// posted.
			if(getTestEnabled(context)) {
				nameValuePair.add(new BasicNameValuePair(P_TEST, P_REGISTER_TEST));
			}
            request.setEntity(new UrlEncodedFormEntity(nameValuePair));
			HttpResponse response = client.execute(request);

	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        // Success is not read from a header. Any response whose body reads without an
	        // IOException clears the server flag below.
	        response.getHeaders("Unregister-Status");
			
			String line;

	    	while ((line = in.readLine()) != null) {
	            Log.i(sLoggingTag + " / HttpResponse",line);
	    	}
			in.close();
			
	    	GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * ON-DEVICE UNREGISTER
	 * Unregister the device from the GCM service if it is registered.
	 * @param context
	 * @return true if no exception occurred, otherwise return false
	 */
    public static boolean unregisterGCM(Context context)
    {
    	boolean bRetValue = false;
    	try{
			GCMRegistrar.checkDevice(context);
			
			// Calls unregister only when an id exists, and returns true even when there was
			// nothing to unregister.
			if (GCMRegistrar.isRegistered(context))
			{    GCMRegistrar.unregister(context);     }
			bRetValue =true;    		
    	}
		catch(Exception e)
    	{   e.printStackTrace();    }
    	
    	return bRetValue;
    }
    
	/**
	 * ON-DEVICE STOP
	 * Release the resources held by GCMRegistrar.
	 * @param context
	 * @return true if no exception occurred, otherwise return false
	 */
    public static boolean stopGCM(Context context)
    {
    	boolean bRetValue = false;
    	try{
    		GCMRegistrar.checkDevice(context);
    		// Meant for activity teardown; returns false if checkDevice or onDestroy throws.
    		GCMRegistrar.onDestroy(context);
    		bRetValue =true;
    	}
    	catch(Exception e)
    	{   e.printStackTrace();    }
    	
    	return bRetValue;
    }
    
	
    public static boolean isRegistered(Context context)
    {
    	boolean bRetValue = false;
    	try{
			GCMRegistrar.checkDevice(context);
    		
    		final String regId = GCMRegistrar.getRegistrationId(context);
    		// Registered here means a non-empty local GCM id. Server registration is not checked,
    		// and an unsupported device gives false.
    		bRetValue = 0 < regId.length();
    	}
    			
    	catch(Exception e)
    	{   
    		Log.d(sLoggingTag, "An exception has occurred: " + e.getMessage());
    		e.printStackTrace();
    	}

    	return bRetValue ;
    }
	
	/**
	 * *************************************************************************
	 * MESSAGE notification CREATION 
	 * 
	 * Create a notification on the status bar of the device.
	 *
	 * @param context
	 * @param intent
	 */
	static void createNotification(Context context, Intent intent) {
		initPREF(context);
		
		// Only GCM RECEIVE intents produce a notification; any other action is ignored.
		if("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			
			 // get message
            String message = intent.getStringExtra(P_MESSAGE);
            // Any of these extras may be absent, in which case null reaches the notification.
            String link = intent.getStringExtra(P_LINK);
            String title = intent.getStringExtra(P_TITLE);
            String scrolnotif = intent.getStringExtra(P_SCROLL);

			PackageManager pm = context.getPackageManager();
			ApplicationInfo app = null;
			try {
				// The icon is the application's own icon, looked up through the package name
				// stored by init.
				app = pm.getApplicationInfo(GCMessaging.getPackageName(context),PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// assumed to exists
				e.printStackTrace();
			}
			
			int icon = app.icon;
			
			// crea il notification manager
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// crea una notifica
			final long when = System.currentTimeMillis();
			// The scroll extra becomes the ticker text shown briefly in the status bar.
			Notification notification = new Notification(icon, scrolnotif, when);
			// The notification is dismissed when it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			try {
				Intent notificationIntent = null;
				// With no link, a tap reopens the activity stored by init, bringing an existing
				// instance forward with CLEAR_TOP. With a link, such as an http address, the URI
				// opens through ACTION_VIEW.
				if( link == null || link.length() == 0 )
				{
					Class<?> cls = Class.forName(GCMessaging.getMainActivity(context));
					notificationIntent = new Intent(context, cls);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				else
				{
					notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link) );
				}
				// With request code 0 and flags 0, a matching PendingIntent that already exists is
				// reused as it is.
				PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent,0);
	
				// completa il testo e l'intento della notifica
				// titol, message, link
				notification.setLatestEventInfo(context, title, message, contentIntent);
				
				// invia la notifica
				final int MSG_ID = 777777;
				// The fixed id makes each new message replace the previous notification instead of
				// adding another.
				nm.notify(MSG_ID, notification);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
