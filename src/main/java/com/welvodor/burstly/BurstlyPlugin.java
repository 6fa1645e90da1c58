/*
 * Connects the game to the Burstly SDK for a reward interstitial used as an offerwall and for a
 * virtual coin balance. Setup runs from initialize() and again from onActivityCreate once
 * initialized. It reads the app and zone ids from GameConfig and, on the UI thread, initializes
 * the SDK, takes its currency manager and builds the interstitial with a shared listener.
 * showOffer opens a progress dialog and shows the ad; the listener and onActivityResume close the
 * dialog and send OnApplicationComeBack to MandoBurstlyAndroidManager. checkOfferwallCoins
 * registers a currency listener whose answer is sent as "Burstly/amount" in
 * OnOfferwallCoinsReceived.
 */
package com.welvodor.burstly;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.conveniencelayer.BurstlyBaseAd;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.burstly.lib.conveniencelayer.BurstlyListenerAdapter;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;
import com.burstly.lib.currency.BalanceUpdateInfo;
import com.burstly.lib.currency.CurrencyManager;
import com.burstly.lib.feature.currency.ICurrencyListener;
import com.welvodor.game.GameConfig;
import com.welvodor.game.MandoPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BurstlyPlugin extends MandoPlugin {
    /**
     * Currency key used both to read balance update maps and in decreaseBalance.
     */
    private static final String CURRENCY_TYPE = "coins";
    /**
     * Placeholder ids, overwritten from GameConfig on each setup before the UI runnable that reads
     * them is posted.
     */
    private static String APP_ID = "YOUR_BURSTLY_APP_ID";
    private static String REWARD_INTERSTITIAL_ZONE_ID = "YOUR_BURSTLY_ZONE_ID";
    private static final String TAG = "Mando / Burstly";
    private static BurstlyPlugin s_oInstance = null;
    private CurrencyManager mCurrencyManger;
    private BurstlyInterstitial mRewardInterstitial;
    private Activity m_oActivity;
    /**
     * Holds the listener from the latest checkOfferwallCoins, replaced by a new one-element list
     * on each call.
     */
    private List<OfferwallRequestListener> _offerwallListeners;
    /**
     * Non-null from showOffer until the ad shows or fails or the activity resumes;
     * onActivityResume sends a come-back message when it finds a dialog still open.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Shared by the reward interstitial: failure, hide and fullscreen dismissal each send
     * OnApplicationComeBack, while failure and show close the progress dialog.
     */
    private BurstlyListenerAdapter mOfferwallListener = new BurstlyListenerAdapter() {
        @Override
        public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
            BurstlyPlugin.this.logd(BurstlyPlugin.TAG, "BurstlyListenerAdapter.onFail");
            BurstlyPlugin.this.sendMessageOnComeBack();
            BurstlyPlugin.this.dismissProgressDialog();
        }

        @Override
        public void onShow(BurstlyBaseAd ad, AdShowEvent event) {
            BurstlyPlugin.this.logd(BurstlyPlugin.TAG, "BurstlyListenerAdapter.onShow");
            BurstlyPlugin.this.dismissProgressDialog();
        }

        @Override
        public void onHide(BurstlyBaseAd ad, AdHideEvent event) {
            BurstlyPlugin.this.logd(BurstlyPlugin.TAG, "BurstlyListenerAdapter.onHide");
            BurstlyPlugin.this.sendMessageOnComeBack();
        }

        @Override
        public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
            BurstlyPlugin.this.logd(BurstlyPlugin.TAG, "BurstlyListenerAdapter.onDismissFullscreen");
            BurstlyPlugin.this.sendMessageOnComeBack();
        }
    };
    private boolean _bIsInitialized = false;

    enum EOfferwallType {
        E_OFFERWALL_AUTO,
        E_OFFERWALL_TAPJOY,
        E_OFFERWALL_SPONSORPAY
    }

    /**
     * Sent from several places (listener failure, hide and dismissal, and resume with an open
     * dialog), so the receiver may get it more than once for one offer.
     */
    public void sendMessageOnComeBack() {
        logd(TAG, "sendMessageOnComeBack message sent");
        sendMessage("MandoBurstlyAndroidManager", "OnApplicationComeBack", "");
    }

    public static BurstlyPlugin instance() {
        if (s_oInstance == null) {
            s_oInstance = new BurstlyPlugin();
        }
        return s_oInstance;
    }

    @Override
    public String getName() {
        return "com.welvodor.burstly";
    }

    private void createRewardIntersitial() {
        try {
            // If construction throws, mRewardInterstitial keeps its earlier value (null on the
            // first setup), and showOffer then sends a come-back message at once.
            this.mRewardInterstitial = new BurstlyInterstitial(this.m_oActivity, REWARD_INTERSTITIAL_ZONE_ID, "InsterstialZone", false);
            this.mRewardInterstitial.addBurstlyListener(this.mOfferwallListener);
        } catch (Exception e) {
            Log.e(TAG, "[Burstly] createRewardInterstitial. An exception has occurred: " + e);
        }
    }

    /**
     * Sets the flag before setup so that a later onActivityCreate repeats setup; setup calls
     * runOnUiThread on m_oActivity, so an activity must already be attached.
     */
    public void initialize() {
        this._bIsInitialized = true;
        setup();
    }

    @Override
    public void onActivityCreate(Activity oActivity, Bundle savedInstanceState) {
        logd(TAG, "BurstlyPlugin.onActivityCreate");
        this.m_oActivity = oActivity;
        if (this._bIsInitialized) {
            setup();
        }
    }

    public void setup() {
        logd(TAG, "BurstlyPlugin.setup");
        // The ids are read on the calling thread before posting, so the UI runnable uses the
        // configured values.
        APP_ID = GameConfig.getString("mando.burstly.appid");
        REWARD_INTERSTITIAL_ZONE_ID = GameConfig.getString("mando.burstly.reward.zone.id");
        this.m_oActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If SDK init throws, the currency manager or interstitial may stay unset;
                // checkOfferwallCoins then answers "Burstly/0" and showOffer sends an immediate
                // come-back.
                try {
                    Burstly.init(BurstlyPlugin.this.m_oActivity, BurstlyPlugin.APP_ID);
                    BurstlyPlugin.this.mCurrencyManger = Burstly.getCurrencyManager();
                    BurstlyPlugin.this.createRewardIntersitial();
                } catch (Exception e) {
                    BurstlyPlugin.this.logd(BurstlyPlugin.TAG, "Exception while initializing: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityDestroy() {
        // Tells the SDK and drops the activity; code that posts to m_oActivity needs a new
        // onActivityCreate after this.
        if (this._bIsInitialized) {
            logd(TAG, "BurstlyPlugin.onActivityDestroy");
            Burstly.onDestroyActivity(this.m_oActivity);
            this.m_oActivity = null;
        }
    }

    @Override
    public void onActivityPause(Activity oActivity) {
        if (this._bIsInitialized) {
            logd(TAG, "BurstlyPlugin.onActivityPause");
            Burstly.onPauseActivity(this.m_oActivity);
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        if (this._bIsInitialized) {
            logd(TAG, "BurstlyPlugin.onActivityResume");
            // A dialog still open on resume causes a come-back message before it is dismissed and
            // the SDK is told of the resume.
            if (this.mProgressDialog != null) {
                sendMessageOnComeBack();
            }
            dismissProgressDialog();
            Burstly.onResumeActivity(this.m_oActivity);
        }
    }

    public void addBanner() {
    }

    public void cacheInterstitial(String sLocation) {
        logd(TAG, "BurstlyPlugin.cacheInterstitial: NOT IMPLEMENTED");
    }

    public void showInterstitial(String sLocation) {
        logd(TAG, "BurstlyPlugin.showInterstitial: " + sLocation);
    }

    public void showBanner(String sLocation) {
        logd(TAG, "BurstlyPlugin.onShowBanner: " + sLocation);
    }

    public void hideBanner() {
        logd(TAG, "BurstlyPlugin.onHideBanner");
    }

    public void showOfferwall() {
        logd(TAG, "BurstlyPlugin.showOfferwall: ");
        showOffer();
    }

    /**
     * Closes the dialog on the UI thread, where it was created; does nothing when no dialog is
     * open.
     */
    private void dismissProgressDialog() {
        if (this.mProgressDialog != null) {
            this.m_oActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BurstlyPlugin.this.mProgressDialog.dismiss();
                    BurstlyPlugin.this.mProgressDialog = null;
                }
            });
        }
    }

    public void showOffer() {
        logd(TAG, "BurstlyPlugin.showOffer: ");
        this.m_oActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without an interstitial (setup failed or has not run) the offer fails at once, as
                // onFail reports it.
                if (BurstlyPlugin.this.mRewardInterstitial == null) {
                    BurstlyPlugin.this.sendMessageOnComeBack();
                    return;
                }
                // The dialog is shown before the ad so that the listener or onActivityResume can
                // close it.
                BurstlyPlugin.this.mProgressDialog = ProgressDialog.show(BurstlyPlugin.this.m_oActivity, "Working..", "Finding Offers");
                BurstlyPlugin.this.mRewardInterstitial.showAd();
            }
        });
    }

    /**
     * Base for offerwall answers; subclasses report a balance through sendAmountToSave.
     */
    public abstract class OfferwallRequestListener {
        protected boolean _bIsRunning = true;

        public OfferwallRequestListener() {
        }

        public boolean isRunning() {
            return this._bIsRunning;
        }

        protected void sendAmountToSave(String sdk, int amountToSave) {
            BurstlyPlugin.this.logd(BurstlyPlugin.TAG, "sendAmountToSave amount: " + amountToSave);
            // For example, sdk Burstly and 120 coins give "Burstly/120".
            BurstlyPlugin.this.sendCompressedMessage(String.valueOf(sdk) + "/" + amountToSave);
        }
    }

    private void sendCompressedMessage(String compressedMessage) {
        sendMessage("MandoBurstlyAndroidManager", "OnOfferwallCoinsReceived", compressedMessage);
    }

    private void checkForUpdatedBalance() {
        try {
            this.mCurrencyManger.checkForUpdate();
        } catch (Exception e) {
            Log.e("Exception while checking for updated balance", e.toString());
        }
    }

    /**
     * Only logs the value on the UI thread and changes no state.
     */
    private void setBalance(final int currentBalance) {
        this.m_oActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(BurstlyPlugin.TAG, "Updating balance to: " + currentBalance);
            }
        });
    }

    /**
     * Expects "sdk/amount"; for example, "Burstly/50" lowers the coins balance by 50, and other
     * sdk prefixes are ignored. A missing or non-numeric amount makes the index or parseInt throw.
     */
    public void spendCoins(String sdkAndCoins) {
        String[] slicedString = sdkAndCoins.split("/");
        String sdk = slicedString[0];
        if ("Burstly".equals(sdk)) {
            int amountOfCoins = Integer.parseInt(slicedString[1]);
            // CURRENCY_TYPE must match the key used when reading balance updates. Without a
            // currency manager, as in checkOfferwallCoins, there is no balance to spend from.
            if (this.mCurrencyManger != null) {
                this.mCurrencyManger.decreaseBalance(amountOfCoins, CURRENCY_TYPE);
            }
        }
    }

    public void checkOfferwallCoins() {
        // Without a currency manager the game gets "Burstly/0" at once. Otherwise a new listener
        // is added and an update is requested, and the listener reports the total later.
        if (this.mCurrencyManger == null) {
            sendCompressedMessage("Burstly/0");
            return;
        }
        RewardRequestListenerBurstly requestListenerBurstly = new RewardRequestListenerBurstly();
        this.mCurrencyManger.addCurrencyListener(requestListenerBurstly);
        this._offerwallListeners = new ArrayList<>(1);
        this._offerwallListeners.add(requestListenerBurstly);
        checkForUpdatedBalance();
    }

    public class RewardRequestListenerBurstly extends OfferwallRequestListener implements ICurrencyListener {
        private final String SDK;

        public RewardRequestListenerBurstly() {
            super();
            this.SDK = "Burstly";
        }

        @Override
        public void didUpdateBalance(Map<String, BalanceUpdateInfo> balanceUpdateMap) {
            Log.d(BurstlyPlugin.TAG, "didUpdateBalance");
            int iAmount = 0;
            if (balanceUpdateMap.get(BurstlyPlugin.CURRENCY_TYPE) != null) {
                iAmount = balanceUpdateMap.get(BurstlyPlugin.CURRENCY_TYPE).getNewTotal();
            }
            Log.d(BurstlyPlugin.TAG, "New balance: " + iAmount);
            BurstlyPlugin.this.mCurrencyManger.removeAllCurrencyListeners();
            sendAmountToSave(this.SDK, iAmount);
        }

        @Override
        public void didFailToUpdateBalance(Map<String, BalanceUpdateInfo> balanceUpdateMap) {
            Log.d(BurstlyPlugin.TAG, "didFailToUpdateBalance");
            // As on success, all listeners are removed, so the next checkOfferwallCoins answers once.
            BurstlyPlugin.this.mCurrencyManger.removeAllCurrencyListeners();
            // The old total is only logged through setBalance; the game receives 0 on failure.
            BurstlyPlugin.this.setBalance(balanceUpdateMap.get(BurstlyPlugin.CURRENCY_TYPE) == null ? 0 : balanceUpdateMap.get(BurstlyPlugin.CURRENCY_TYPE).getOldTotal());
            sendAmountToSave(this.SDK, 0);
        }
    }
}
