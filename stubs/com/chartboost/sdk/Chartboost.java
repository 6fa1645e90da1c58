// Stand-in for the Chartboost ad SDK, an ad service that is not rebuilt here. It keeps the
// session and which locations hold a cached interstitial; no ad network is reached.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public static final String DEFAULT_LOCATION = "Default";
    private static Chartboost s_shared = null;

    private final Set<String> cachedLocations = new HashSet<>();
    private String appId = null;
    private String appSignature = null;
    private ChartboostDelegate delegate = null;
    private boolean sessionStarted = false;
    private boolean started = false;

    public static Chartboost sharedChartboost() {
        if (s_shared == null) {
            s_shared = new Chartboost();
        }
        return s_shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.appId = appId;
        this.appSignature = appSignature;
        this.delegate = delegate;
    }

    /**
     * A session starts only with both the app id and its signature.
     */
    public void startSession() {
        sessionStarted = appId != null && appSignature != null;
    }

    public void onStart(Activity activity) {
        started = true;
    }

    public void onStop(Activity activity) {
        started = false;
    }

    public void onDestroy(Activity activity) {
        started = false;
        sessionStarted = false;
        delegate = null;
        cachedLocations.clear();
    }

    /**
     * Returns whether the key closed an interstitial. None stays open: the stand-in closes each
     * interstitial as it shows it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void cacheInterstitial() {
        cacheInterstitial(DEFAULT_LOCATION);
    }

    public void cacheInterstitial(String location) {
        if (!delegate.shouldRequestInterstitial(location)) {
            return;
        }
        if (!sessionStarted) {
            delegate.didFailToLoadInterstitial(location);
            return;
        }
        cachedLocations.add(location);
        delegate.didCacheInterstitial(location);
    }

    public boolean hasCachedInterstitial() {
        return hasCachedInterstitial(DEFAULT_LOCATION);
    }

    public boolean hasCachedInterstitial(String location) {
        return cachedLocations.contains(location);
    }

    public void showInterstitial() {
        showInterstitial(DEFAULT_LOCATION);
    }

    /**
     * Shows a cached interstitial while the activity is started, and closes it: it is then no
     * longer cached.
     */
    public void showInterstitial(String location) {
        if (!started || !cachedLocations.contains(location)) {
            delegate.didFailToLoadInterstitial(location);
            return;
        }
        if (!delegate.shouldDisplayInterstitial(location)) {
            return;
        }
        cachedLocations.remove(location);
        delegate.didShowInterstitial(location);
        delegate.didCloseInterstitial(location);
        delegate.didDismissInterstitial(location);
    }
}
