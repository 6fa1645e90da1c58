// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here.
package com.burstly.lib.conveniencelayer;

import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;

/**
 * Does nothing on each event; listeners override the events they need.
 */
public class BurstlyListenerAdapter {
    public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
    }

    public void onShow(BurstlyBaseAd ad, AdShowEvent event) {
    }

    public void onHide(BurstlyBaseAd ad, AdHideEvent event) {
    }

    public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
    }
}
