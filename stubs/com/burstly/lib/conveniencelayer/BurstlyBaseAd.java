// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here.
package com.burstly.lib.conveniencelayer;

import java.util.ArrayList;
import java.util.List;

public class BurstlyBaseAd {
    protected final List<BurstlyListenerAdapter> listeners = new ArrayList<>();

    public void addBurstlyListener(BurstlyListenerAdapter listener) {
        listeners.add(listener);
    }
}
