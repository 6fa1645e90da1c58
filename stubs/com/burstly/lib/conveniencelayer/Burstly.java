// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here. It keeps
// the app's session and the player's coin balances; no ad network is reached.
package com.burstly.lib.conveniencelayer;

import android.app.Activity;

import com.burstly.lib.currency.CurrencyManager;

public class Burstly {
    private static String s_appId = null;
    private static boolean s_paused = false;
    private static CurrencyManager s_currencyManager = new CurrencyManager();

    public static void init(Activity activity, String appId) {
        s_appId = appId;
        s_paused = false;
    }

    /**
     * True from init with an app id until the activity is destroyed.
     */
    public static boolean isInitialized() {
        return s_appId != null;
    }

    static boolean isPaused() {
        return s_paused;
    }

    public static CurrencyManager getCurrencyManager() {
        return s_currencyManager;
    }

    public static void onPauseActivity(Activity activity) {
        s_paused = true;
    }

    public static void onResumeActivity(Activity activity) {
        s_paused = false;
    }

    public static void onDestroyActivity(Activity activity) {
        s_appId = null;
    }
}
