// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves.
package com.ama.billingmanager;

import java.util.ArrayList;

public interface AMABillingObserver {
    void onInitializationFinished(AMAInitializationStatus status);

    void onPurchaseStateChanged(AMAPaymentStatus paymentStatus, String itemMappedSku);

    void onConsumedFinished(AMAConsumptionStatus status, String itemMappedSku, AMABillingChannel billingChannel);

    void onRetrieveItemsDetails(AMARetrieveItemsStatus status, ArrayList<AMAItem> items, AMABillingChannel billingChannel);

    void onRetrieveItemsOwned(AMARetrieveItemsStatus status, ArrayList<String> ownedItems, AMABillingChannel billingChannel);
}
