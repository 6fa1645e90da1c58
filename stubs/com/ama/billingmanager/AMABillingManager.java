// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves. It sells the
// items of the game's settings (ama-billing.properties: mapped sku = price, item type), keeps what
// was bought, and answers the observer through the handler given to init. It takes no payment: a
// purchase is canceled unless a test's own call to setPaymentAccepted(true) lets it through.
package com.ama.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

public class AMABillingManager {
    private static final String TAG = "AMABillingManager";
    private static final String CONFIG = "ama-billing.properties";
    private static final AMABillingChannel CHANNEL = AMABillingChannel.LOCAL;
    private static AMABillingManager s_instance = null;

    private final Map<String, AMAItem> items = new LinkedHashMap<>();
    private final Set<String> owned = new HashSet<>();
    private Handler handler;
    private AMABillingObserver observer;
    private boolean paymentAccepted = false;

    public static AMABillingManager getInstance() {
        if (s_instance == null) {
            s_instance = new AMABillingManager();
        }
        return s_instance;
    }

    private AMABillingManager() {
        Properties config = new Properties();
        try (InputStream in = AMABillingManager.class.getClassLoader().getResourceAsStream(CONFIG)) {
            if (in != null) {
                config.load(in);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + CONFIG + ": " + e);
        }
        for (String sku : new TreeSet<>(config.stringPropertyNames())) {
            String[] priceAndType = config.getProperty(sku).split(",");
            items.put(sku, new AMAItem(sku, priceAndType[0].trim(), AMAItemType.valueOf(priceAndType[1].trim())));
        }
    }

    public void init(Context context, Handler handler, AMABillingObserver observer) {
        this.handler = handler;
        this.observer = observer;
        final AMAInitializationStatus status = items.isEmpty() ? AMAInitializationStatus.FAILED : AMAInitializationStatus.SUCCEEDED;
        post(o -> o.onInitializationFinished(status));
    }

    public void dispose() {
        handler = null;
        observer = null;
    }

    /**
     * The stand-in starts no purchase screen of its own, so no activity result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public ArrayList<String> getMappedSkusFromConfig() {
        return new ArrayList<>(items.keySet());
    }

    public void consume(final String itemMappedSku) {
        final AMAConsumptionStatus status = owned.remove(itemMappedSku) ? AMAConsumptionStatus.SUCCEEDED : AMAConsumptionStatus.FAILED;
        post(o -> o.onConsumedFinished(status, itemMappedSku, CHANNEL));
    }

    public void getOwnedItems() {
        final ArrayList<String> ownedItems = new ArrayList<>(owned);
        post(o -> o.onRetrieveItemsOwned(AMARetrieveItemsStatus.SUCCEEDED, ownedItems, CHANNEL));
    }

    public void getItemsDetails(ArrayList<String> itemMappedSkus) {
        final ArrayList<AMAItem> details = new ArrayList<>();
        for (String sku : itemMappedSkus) {
            if (items.containsKey(sku)) {
                details.add(items.get(sku));
            }
        }
        post(o -> o.onRetrieveItemsDetails(AMARetrieveItemsStatus.SUCCEEDED, details, CHANNEL));
    }

    /**
     * Returns whether the request was sent; the outcome arrives through onPurchaseStateChanged.
     */
    public boolean requestPurchase(Activity activity, final String itemMappedSku) {
        if (!items.containsKey(itemMappedSku)) {
            post(o -> o.onPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, itemMappedSku));
            return false;
        }
        post(o -> o.onPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, itemMappedSku));
        post(o -> o.onPurchaseStateChanged(purchase(itemMappedSku), itemMappedSku));
        return true;
    }

    private AMAPaymentStatus purchase(String itemMappedSku) {
        if (owned.contains(itemMappedSku)) {
            return AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED;
        }
        if (!paymentAccepted) {
            return AMAPaymentStatus.PAYMENT_STATUS_CANCELED;
        }
        owned.add(itemMappedSku);
        return AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED;
    }

    /**
     * For tests only: whether the user pays for the purchases that follow.
     */
    public void setPaymentAccepted(boolean accepted) {
        paymentAccepted = accepted;
    }

    private void post(final Consumer<AMABillingObserver> callback) {
        final AMABillingObserver target = observer;
        if (handler != null && target != null) {
            handler.post(() -> callback.accept(target));
        }
    }
}
