/*
 * Connects the game's interstitial-ad requests to the Chartboost SDK and reports each outcome as a
 * message to the "MandoChartboostAndroidManager" game object. Setup needs both a call to
 * initialize and an activity from onActivityCreate, and it proceeds on whichever of the two
 * arrives second. The SDK handle is stored only after setup finishes on the UI thread. Public
 * cache and show calls move to the UI thread, where the internal methods either call the SDK or
 * report "error". The delegate turns SDK callbacks into "success" or "error" messages, and the
 * activity lifecycle methods pass start, stop and destroy on to the SDK.
 */
package com.welvodor.chartboost;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.welvodor.game.GameConfig;
import com.welvodor.game.MandoPlugin;

public class ChartboostPlugin extends MandoPlugin
{
  private final static String TAG = "Mando / Chartboost";
  /**
   * Shared instance, created on the first call to instance().
   */
  private static ChartboostPlugin s_oInstance = null;
  protected String _gameObjectName;
  /*
   * Holds a reference to the main activity so this plugin can interact with Android code.
   */
  private Activity m_oActivity = null;
  /**
   * Null until setup's UI-thread task completes, and null again after onActivityDestroy, so every
   * SDK call checks it first.
   */
  private Chartboost _cb = null;
  /**
   * Set by initialize and cleared on destroy; it lets onActivityCreate run setup and gates
   * forwarding of start and stop to the SDK.
   */
  private boolean _canInitialize = false;
  
  /**
   * An already cached interstitial gets an immediate "success" with no new request. Otherwise the
   * request is only started here, and its "success" arrives later through the delegate's
   * didCacheInterstitial. An empty location selects the SDK overload that takes no location.
   */
  private void cacheInterstitialInternal( String location )
  {
	  logd( TAG, "ChartboostPlugin.cacheInterstitial. Location=" + location );
	  if ( isInterstitialCached( location ) )
	  {
	    sendMessage( "MandoChartboostAndroidManager", "OnCacheInterstitial", "success" );
	    logd( TAG, "Chartboost is already cached" );
	  }
	  else if ( _cb != null )
	  {
	    // An SDK exception is only logged, so the game gets no OnCacheInterstitial reply for that
	    // request.
	    try
	    {
	      if ( location.length() > 0 )
	      {
	        _cb.cacheInterstitial( location );
	      }
	      else
	      {
	        _cb.cacheInterstitial();
	      }
	    }
	    catch ( Exception e )
	    {
	      Log.e( TAG, "cacheInterstitial. An exception has been thrown: "
	          + e.getMessage() );
	    }
	  }
	  else
	  {
	    Log.e( TAG, "Chartboost has not been initialized. Ignoring call to cacheInterstitial." );
	    sendMessage( "MandoChartboostAndroidManager", "OnCacheInterstitial", "error" );
	  }
  }
  
  public static ChartboostPlugin instance()
  {
    if ( s_oInstance == null )
    {
      s_oInstance = new ChartboostPlugin();
    }

    return s_oInstance;
  }
  
  /**
   * Nothing reports success here; "success" for a show comes later from the delegate's
   * didCloseInterstitial or didClickInterstitial.
   */
  private void showInterstitialInternal( String location )
  {
    logd( TAG, "ChartboostPlugin.showInterstitial" );
    if ( _cb != null )
    {
      try
      {
        if ( location.length() > 0 )
        {
          logd( TAG, "showInterstitial( " + location + ")" );
          _cb.showInterstitial( location );
        }
        else
        {
          logd( TAG, "showInterstitial()" );
          _cb.showInterstitial();
        }
      }
      catch ( Exception e )
      {
        Log.e( TAG, "showInterstitial. An exception has been thrown: "
            + e.getMessage() );
      }
    }
    else
    {
      sendMessage( "MandoChartboostAndroidManager", "OnShowInterstitial", "error" );
      Log.e( TAG, "Chartboost has not been initialized. Ignoring call to showInterstitial." );
    }
  }
  
  /**
   * The work is posted to the activity's UI thread, so this needs an activity from
   * onActivityCreate and returns before any cache result is known.
   */
  public void cacheInterstitial( final String location )
  {
    m_oActivity.runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
    	  cacheInterstitialInternal( location );
      }
    } );
  }

  @Override
  public String getName()
  {
    return "com.welvodor.chartboost";
  }

  public void initialize()
  {
    logd( TAG, "ChartboostPlugin.initialize" );
    // The flag is set before setup so that if no activity exists yet, onActivityCreate will run
    // setup once one arrives.
    _canInitialize = true;
    setup();
  }

  /**
   * Returns false when the SDK is not set up or when the SDK throws.
   */
  public boolean isInterstitialCached( String location )
  {
    boolean isCached = false;
    try
    {
      if ( _cb != null )
      {
        if ( location.length() > 0 )
        {
          isCached = _cb.hasCachedInterstitial( location );
        }
        else
        {
          isCached = _cb.hasCachedInterstitial();
        }
      }
    }
    catch ( Exception e )
    {
      Log.e( TAG, "isInterstitialCached. An exception has been thrown: "
          + e.getMessage() );
    }
    logd( TAG, "isInterstitialCached returns " + isCached + " for location: " + location );
    return isCached;
  }

  @Override
  public void onActivityCreate( Activity activity, Bundle savedInstanceState )
  {
    logd( TAG, "ChartboostPlugin.onActivityCreate" );
    // The activity is stored first because setup reads it and returns early without one.
    m_oActivity = activity;
    if ( _canInitialize )
    {
      setup();
    }
  }
  /**
   * Releases the SDK and the activity and clears the flag, so a new activity will not set up the
   * SDK again until initialize is called.
   */
  @Override
  public void onActivityDestroy()
  {
    if ( _cb != null )
    {
      _cb.onDestroy( m_oActivity );
      _cb = null;
    }
    m_oActivity = null;
    if ( _canInitialize )
    {
      _gameObjectName = "";
      _canInitialize = false;
    }
  }
  @Override
  public void onActivityResume( Activity activity )
  {
    if ( _canInitialize )
    {
      // Resume only notifies the game and is not forwarded to the SDK.
      sendMessage( "MandoChartboostAndroidManager", "OnActivityResume", "resume" );
    }
  }
  @Override
  public void onActivityStart( Activity activity )
  {
    if ( _canInitialize && _cb != null )
    {
      _cb.onStart( activity );
    }
  }
  @Override
  public void onActivityStop( Activity activity )
  {
    if ( _canInitialize && _cb != null )
    {
      _cb.onStop( activity );
    }
  }

  /**
   * Forwarded on the UI thread, and only once the SDK handle exists.
   */
  public void onBackPressed()
  {
    if ( _cb != null )
    {
      m_oActivity.runOnUiThread( new Runnable()
      {
        @Override
        public void run()
        {
          _cb.onBackPressed();
        }
      } );
    }
  }

  public void setup()
  {
    // Without an activity, setup runs again from onActivityCreate
    if ( m_oActivity == null )
    {
      Log.d( TAG, "Deferring Chartboost init until the main activity is created." );
      return;
    }
    // The activity is checked again inside the task because it can be destroyed between posting
    // and running.
    m_oActivity.runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        if ( m_oActivity != null )
        {
          // The SDK is created, its session started and onStart called, with the app id and
          // signature read from GameConfig; _cb is assigned last, so other methods only see a
          // fully started SDK.
          Chartboost cb = Chartboost.sharedChartboost();
          String chartBoostAppId = GameConfig.getString( "mando.chartboost.appid" );
          String chartBoostAppSignature = GameConfig.getString( "mando.chartboost.signature" );
          cb.onCreate( m_oActivity, chartBoostAppId, chartBoostAppSignature, chartboostDelegate );
          cb.startSession();
          cb.onStart( m_oActivity );
          _cb = cb;
        }
        else
        {
          Log.d( TAG, "Aborting Chartboost init because main activity has been destroyed." );
        }
      }
    } );
  }
  
  public void showInterstitial( final String location )
  {
    m_oActivity.runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
    	  showInterstitialInternal( location );
      }
    } );
  }
  
  /**
   * Receives SDK callbacks for both interstitials and the More Apps view and forwards only
   * interstitial outcomes to the game.
   */
  private ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
	  @Override
      public boolean shouldRequestInterstitial(String location) {
              logd( TAG, "SHOULD REQUEST INSTERSTITIAL?" );
              return true;
      }

      /*
       * Interstitials are always allowed to be shown.
       */
      @Override
      public boolean shouldDisplayInterstitial(String location) {
              logd( TAG, "SHOULD DISPLAY INTERSTITIAL?" );
              return true;
      }

      /*
       * Reports the failure to both the cache and the show listeners.
       */
      @Override
      public void didFailToLoadInterstitial(String location) {
              logd( TAG, "INTERSTITIAL REQUEST FAILED" );
              sendMessage( "MandoChartboostAndroidManager", "OnCacheInterstitial", "error" );
              sendMessage( "MandoChartboostAndroidManager", "OnShowInterstitial", "error" );
      }

      @Override
      public void didDismissInterstitial(String location) {
              logd( TAG, "INTERSTITIAL DISMISSED" );
      }

      /*
       * Closing the interstitial counts as a successful show.
       */
      @Override
      public void didCloseInterstitial(String location) {
              logd( TAG, "INSTERSTITIAL CLOSED" );
              sendMessage( "MandoChartboostAndroidManager", "OnShowInterstitial", "success" );
      }

      @Override
      public void didClickInterstitial(String location) {
              logd( TAG, "DID CLICK INTERSTITIAL" );
              // A click also counts as a successful show, so a click followed by a close sends
              // "success" twice.
              sendMessage( "MandoChartboostAndroidManager", "OnShowInterstitial", "success" );
      }

      /*
       * The "More Apps" view is never requested or shown.
       */
      @Override
      public boolean shouldDisplayMoreApps() {
              return false;
      }

      @Override
      public boolean shouldRequestMoreApps() {
              return false;
      }

      @Override
      public void didDismissMoreApps() {
              logd( TAG, "MORE APPS DISMISSED" );
      }

      @Override
      public void didCloseMoreApps() {
      }

      @Override
      public void didClickMoreApps() {
      }

      @Override
      public void didFailToLoadMoreApps() {
      }

      @Override
      public boolean shouldDisplayLoadingViewForMoreApps() {
              return false;
      }

      @Override
      public void didCacheInterstitial(String location) {
    	  // Completes a cache request started in cacheInterstitialInternal.
    	  sendMessage( "MandoChartboostAndroidManager", "OnCacheInterstitial", "success" );              
      }

      @Override
      public void didCacheMoreApps() {
      }

      @Override
      public void didShowInterstitial(String location) {
      }

      @Override
      public void didShowMoreApps() {
      }

      @Override
      public void didFailToLoadUrl(String url) {
      }

      @Override
      public boolean shouldRequestInterstitialsInFirstSession() {
              // Interstitials may be requested even during the app's first session.
              return true;
      }
};

}
