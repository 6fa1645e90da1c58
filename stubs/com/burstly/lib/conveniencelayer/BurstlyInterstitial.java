// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here.
package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;

public class BurstlyInterstitial extends BurstlyBaseAd {
    private final String zoneId;

    public BurstlyInterstitial(Activity activity, String zoneId, String viewName, boolean cacheAd) {
        this.zoneId = zoneId;
    }

    /**
     * The ad loads on a later turn of the main looper. It fails without a zone, before init, or
     * while the activity is paused; else it is shown and, as the stand-in has no viewer, hidden.
     */
    public void showAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean canShow = zoneId != null && zoneId.length() > 0 && Burstly.isInitialized() && !Burstly.isPaused();
            for (BurstlyListenerAdapter listener : new ArrayList<>(listeners)) {
                if (canShow) {
                    listener.onShow(this, new AdShowEvent());
                    listener.onHide(this, new AdHideEvent());
                } else {
                    listener.onFail(this, new AdFailEvent());
                }
            }
        });
    }
}
