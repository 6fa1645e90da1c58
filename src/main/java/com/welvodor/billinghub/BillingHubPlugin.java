/*
 * Bridges the game to the AMA billing manager, which is started on the UI thread once init has
 * been called and an activity is attached, and which then reports back through the observer
 * callbacks in this class. When initialization finishes, the configured mapped SKUs are read and
 * optionally consumed, and owned items and item details are requested. The details fill
 * mItemsData, which price lookups and consume decisions later read. buyItem posts a purchase
 * request to the UI thread and remembers the SKU, so that a state change arriving without one can
 * still be matched. Purchase outcomes reach the game as a "sku/resultOrdinal" string sent to
 * ShopManager.OnPurchaseCompleted.
 */
package com.welvodor.billinghub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ama.billingmanager.AMABillingChannel;
import com.ama.billingmanager.AMABillingManager;
import com.ama.billingmanager.AMABillingObserver;
import com.ama.billingmanager.AMAConsumptionStatus;
import com.ama.billingmanager.AMAInitializationStatus;
import com.ama.billingmanager.AMAItem;
import com.ama.billingmanager.AMAItemType;
import com.ama.billingmanager.AMAPaymentStatus;
import com.ama.billingmanager.AMARetrieveItemsStatus;
import com.welvodor.game.GameConfig;
import com.welvodor.game.MandoPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BillingHubPlugin extends MandoPlugin implements AMABillingObserver {
    private static final String TAG = "Mando / Billing Hub";
    /**
     * Single shared instance, created on the first call to instance(); setup passes it to the
     * billing manager as the observer.
     */
    private static BillingHubPlugin s_oInstance = null;
    private Handler mHandler;
    private Activity m_oActivity;
    /**
     * Mapped SKUs from the billing config, replaced as a whole on each onInitializationFinished.
     */
    private ArrayList<String> mItemsMappedSku = new ArrayList<>();
    /**
     * Item details keyed by mapped SKU and rebuilt on each onRetrieveItemsDetails; until details
     * arrive, price lookups and consume checks find nothing.
     */
    private HashMap<String, AMAItem> mItemsData = new HashMap<>();
    /**
     * SKU of the most recent purchase request, used when a purchase state change arrives with a
     * null or empty SKU.
     */
    private String mLastPurchaseRequestItemMappedSku = null;
    /**
     * Set by init; the lifecycle callbacks only touch the billing manager once it is true.
     */
    private boolean _bIsInitialized = false;

    /**
     * Sent to the game by ordinal, so the order is part of the message format: SUCCESS 0, CANCEL
     * 1, INVALID_ITEM 2, ALREADY_BOUGHT 3, FAILED 4.
     */
    enum EResult {
        SUCCESS,
        CANCEL,
        INVALID_ITEM,
        ALREADY_BOUGHT,
        FAILED
    }

    public static BillingHubPlugin instance() {
        if (s_oInstance == null) {
            s_oInstance = new BillingHubPlugin();
        }
        return s_oInstance;
    }

    @Override
    public String getName() {
        return "com.welvodor.billinghub";
    }

    /**
     * Sets the flag before calling setup so that a later onActivityCreate runs setup too. Returns
     * false when no activity is attached yet, but the flag stays set, so setup still happens when
     * the activity arrives.
     */
    public boolean init() {
        logd(TAG, "[BillingHub] Init");
        this._bIsInitialized = true;
        setup();
        if (this.m_oActivity == null) {
            logd(TAG, "Billing Hub is disabled.");
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreate(Activity oActivity, Bundle savedInstanceState) {
        logd(TAG, "BillingHubPlugin.onActivityCreate");
        this.m_oActivity = oActivity;
        if (this._bIsInitialized) {
            setup();
        }
    }

    public void setup() {
        // Without an activity, setup is deferred until onActivityCreate
        if (this.m_oActivity == null) {
            return;
        }
        // The Handler is created inside the UI-thread runnable so that it binds to the main
        // thread's Looper; the manager receives it along with the activity and this plugin as
        // observer.
        this.m_oActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingHubPlugin.this.mHandler = new Handler();
                AMABillingManager.getInstance().init(BillingHubPlugin.this.m_oActivity, BillingHubPlugin.this.mHandler, BillingHubPlugin.instance());
            }
        });
    }

    @Override
    public void onActivityDestroy() {
        if (this._bIsInitialized && this.m_oActivity != null) {
            AMABillingManager.getInstance().dispose();
            this.m_oActivity = null;
            this.mHandler = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this._bIsInitialized) {
            AMABillingManager bm = AMABillingManager.getInstance();
            boolean bRet = bm.handleActivityResult(requestCode, resultCode, data);
            logd(TAG, "[BillingHub] bm.handleActivityResult() returned: " + bRet + ". No idea what this means.");
        }
    }

    @Override
    public void onInitializationFinished(AMAInitializationStatus status) {
        AMABillingManager bm = AMABillingManager.getInstance();
        // When this config flag is true, every configured SKU is consumed before owned items and
        // details are requested.
        boolean bConsumeAllOnStart = GameConfig.getBool("mando.billing.consume.all.on.start");
        logd(TAG, "[BillingHub] onInitializationFinished");
        this.mItemsMappedSku = bm.getMappedSkusFromConfig();
        for (int i = 0; i < this.mItemsMappedSku.size(); i++) {
            if (bConsumeAllOnStart) {
                bm.consume(this.mItemsMappedSku.get(i));
            }
        }
        logd(TAG, "[BillingHub] Found " + this.mItemsMappedSku.size() + " skus.");
        // An exception from either request is logged and not rethrown, so mItemsData keeps its
        // previous contents and prices read as empty.
        try {
            bm.getOwnedItems();
            bm.getItemsDetails(this.mItemsMappedSku);
        } catch (Exception e) {
            Log.e(TAG, "[BillingHub] Bug in AMA Billing Hub SDK. getItemsDetails failed with exception: " + e);
        }
    }

    /**
     * True means only that the request was posted. The outcome arrives later through
     * onPurchaseStateChanged, or as FAILED from BillingHubBuyRequest if requestPurchase throws.
     */
    public boolean buyItem(String itemMappedSku) {
        boolean bRet;
        logd(TAG, "[BillingHub] Buying item " + itemMappedSku);
        if (this.m_oActivity != null) {
            bRet = true;
            this.mLastPurchaseRequestItemMappedSku = itemMappedSku;
            this.m_oActivity.runOnUiThread(new BillingHubBuyRequest(itemMappedSku));
        } else {
            bRet = false;
            Log.e(TAG, "[BillingHub] The Billing Hub plugin has not been initialized, probably because it is disabled. Please check your code and do not call BillingHubPlugin.buyItem.");
        }
        return bRet;
    }

    /**
     * Returns the cached price string, or an empty string when the SKU has no cached details, for
     * example before details have been retrieved.
     */
    public String getItemPriceAsString(String itemMappedSku) {
        AMAItem item = this.mItemsData.get(itemMappedSku);
        logd(TAG, "[BillingHub] getItemPriceAsString: " + itemMappedSku);
        String sItemPrice = "";
        if (item != null) {
            sItemPrice = item.getPrice();
            logd(TAG, "[BillingHub] getItemPriceAsString: price=" + sItemPrice);
        } else {
            Log.e(TAG, "Could not find price for item " + itemMappedSku + ", the item does not exist.");
        }
        return sItemPrice;
    }

    @Override
    public void onPurchaseStateChanged(AMAPaymentStatus paymentStatus, String itemMappedSku) {
        Log.d(TAG, "onPurchaseStateChanged( " + paymentStatus.toString() + ", " + itemMappedSku + " )");
        // For example, after buyItem("gems"), a FAILED status with an empty SKU is reported as
        // "gems/4".
        if (itemMappedSku == null || itemMappedSku.length() == 0) {
            itemMappedSku = this.mLastPurchaseRequestItemMappedSku;
            Log.d(TAG, "Replacing itemId in onPurchaseFinished() : " + itemMappedSku);
        }
        AMABillingManager bm = AMABillingManager.getInstance();
        switch (paymentStatus) {
            // A sent status only updates the remembered SKU and tells the game nothing.
            case PAYMENT_STATUS_SENT:
                this.mLastPurchaseRequestItemMappedSku = itemMappedSku;
                return;
            case PAYMENT_STATUS_SUCCEEDED:
                // The game is told of success before consuming. Only items whose cached type is
                // TYPE_ENTITLED_UNTIL_CONSUMED are consumed; items without cached details are left
                // as they are.
                warnListener(itemMappedSku, EResult.SUCCESS);
                AMAItem item = this.mItemsData.get(itemMappedSku);
                if (item == null || item.getType() != AMAItemType.TYPE_ENTITLED_UNTIL_CONSUMED) {
                    Log.w(TAG, "[BillingHub] Not consuming item: " + itemMappedSku);
                    Log.w(TAG, "[BillingHub] Not consuming because: item=" + item);
                    return;
                }
                logd(TAG, "[BillingHub] Consuming item " + itemMappedSku + " / " + itemMappedSku);
                bm.consume(itemMappedSku);
                return;
            case PAYMENT_STATUS_FAILED:
            case PAYMENT_STATUS_UNDEFINED:
                warnListener(itemMappedSku, EResult.FAILED);
                return;
            case PAYMENT_STATUS_CANCELED:
                warnListener(itemMappedSku, EResult.CANCEL);
                return;
            case PAYMENT_STATUS_INVALID_ITEM:
                warnListener(itemMappedSku, EResult.INVALID_ITEM);
                return;
            case PAYMENT_STATUS_ALREADY_ENTITLED:
                // ALREADY_BOUGHT (3) is sent first, then items of the consumable type are consumed
                // here as well.
                warnListener(itemMappedSku, EResult.ALREADY_BOUGHT);
                AMAItem item2 = this.mItemsData.get(itemMappedSku);
                if (item2 == null || item2.getType() != AMAItemType.TYPE_ENTITLED_UNTIL_CONSUMED) {
                    Log.w(TAG, "[BillingHub] Not consuming item: " + itemMappedSku);
                    Log.w(TAG, "[BillingHub] Not consuming because: item=" + item2);
                    return;
                }
                logd(TAG, "[BillingHub] Consuming item " + itemMappedSku);
                bm.consume(itemMappedSku);
                return;
            default:
                return;
        }
    }

    private void warnListener(String itemMappedSku, EResult eResult) {
        // String.valueOf turns a null SKU into "null"; for example, SKU gems with CANCEL gives
        // "gems/1".
        String sParameters = String.valueOf(itemMappedSku) + "/" + eResult.ordinal();
        sendMessage("ShopManager", "OnPurchaseCompleted", sParameters);
    }

    @Override
    public void onConsumedFinished(AMAConsumptionStatus status, String itemMappedSku, AMABillingChannel billingChannel) {
        logd(TAG, "[BillingHub] onConsumedFinished: item=" + itemMappedSku + ", status=" + status);
    }

    @Override
    public void onRetrieveItemsDetails(AMARetrieveItemsStatus status, ArrayList<AMAItem> items, AMABillingChannel billingChannel) {
        // Clears the cache before refilling it, so a null list leaves it empty; entries that share
        // a mapped SKU overwrite each other, and the last one is kept.
        this.mItemsData.clear();
        if (items != null) {
            logd(TAG, "[BillingHub] Finished retrieving details for " + items.size() + " items.");
            Iterator<AMAItem> it = items.iterator();
            while (it.hasNext()) {
                AMAItem entry = it.next();
                this.mItemsData.put(entry.getMappedSku(), entry);
                logd(TAG, "[BillingHub] Adding item: " + entry.getMappedSku());
            }
            return;
        }
        logd(TAG, "[BillingHub] onRetrieveItemsDetails: bug in billing hub, items is null.");
    }

    @Override
    public void onRetrieveItemsOwned(AMARetrieveItemsStatus status, ArrayList<String> ownedItems, AMABillingChannel billingChannel) {
        logd(TAG, "[BillingHub] onRetrieveItemsOwned: " + status);
    }

    /**
     * Posted to the UI thread by buyItem. It holds its own copy of the SKU, so later purchase
     * requests do not change which item it asks for.
     */
    private class BillingHubBuyRequest implements Runnable {
        private String mItemMappedSku;

        public BillingHubBuyRequest(String itemMappedSku) {
            this.mItemMappedSku = itemMappedSku;
        }

        @Override
        public void run() {
            boolean bSuccess = true;
            try {
                // Only an exception counts as failure here; a false return is just logged, and the
                // outcome is awaited from onPurchaseStateChanged.
                boolean bRequestReesult = AMABillingManager.getInstance().requestPurchase(BillingHubPlugin.this.m_oActivity, this.mItemMappedSku);
                BillingHubPlugin.this.logd(BillingHubPlugin.TAG, "[BillingHub] requestPurchase( " + this.mItemMappedSku + ") returned " + bRequestReesult);
            } catch (Exception e) {
                Log.w(BillingHubPlugin.TAG, "[BillingHub] onBuyRequest: exception from AMABillingManager.requestPurchase. " + e);
                bSuccess = false;
            }
            if (bSuccess) {
                BillingHubPlugin.this.logd(BillingHubPlugin.TAG, "[BillingHub] requestPurchase( " + this.mItemMappedSku + " ) is processing in the billing hub. Waiting for it to call onPurchaseStateChanged.");
                return;
            }
            Log.e(BillingHubPlugin.TAG, "[BillingHub] requestPurchase( " + this.mItemMappedSku + " ) has failed (exception thrown)");
            BillingHubPlugin.this.warnListener(this.mItemMappedSku, EResult.FAILED);
        }
    }
}
