/*
 * Builds and broadcasts the request intents that ask the store side for purchases, confirmations,
 * the user id, item data, transaction updates and an SDK check. Each sender attaches a "Request"
 * extra made from a numeric code, the app's package name and the key from PackageHelper.getSHAKey,
 * adds any SKU data, and uses TransactionManager.getAction as the intent action. The methods
 * return nothing, so any answer has to come back as another broadcast, as the fallback branch in
 * sendRegisterObserverBroadcast shows.
 */
package com.lorrivia.xgen.iap;

import android.content.Context;
import android.content.Intent;

import com.lorrivia.xgen.logger.Logger;

import java.util.Arrays;
import java.util.Set;

public class IntentHelper {

    public static final String TAG  = IntentHelper.class.getSimpleName();

    /**
     * Puts the SKU under "IAP_SKU" next to a request built with code 402. The confirm and
     * transaction requests reuse the same extra key.
     */
    protected static void sendBuyTransactionBroadcast(Context appContext, String itemSKU) {
        Intent intent = new Intent();

        intent.putExtra("IAP_SKU", itemSKU);
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        intent.putExtra("Request", new Request(402, packageName, key).toString());
        intent.setAction(TransactionManager.getAction());
        appContext.sendBroadcast(intent);
    }

    protected static void sendConfirmTransactionBroadcast(Context appContext, String itemSKU) {
        Intent intent = new Intent();
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        intent.putExtra("Request", new Request(401, packageName, key).toString());
        intent.putExtra("IAP_SKU", itemSKU);
        intent.setAction(TransactionManager.getAction());
        appContext.sendBroadcast(intent);
    }

    protected static void sendGetUserIdBroadcast(Context appContext) {
        Intent intent = new Intent();
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        intent.putExtra("Request", new Request(TransactionManager.IAP_GET_USER_ID, packageName, key).toString());
        intent.setAction(TransactionManager.getAction());
        appContext.sendBroadcast(intent);
    }

    /**
     * The set is copied into a String array because an Intent has no Set extra. The set's
     * iteration order decides the array order, and an empty set sends an empty array.
     */
    protected static void sendItemDataRequestBroadcast(Context appContext, Set<String> itemSKUs) {
        Intent intent = new Intent();
        String[] skuArray = new String[itemSKUs.size()];
        itemSKUs.toArray(skuArray);
        Logger.info(TAG + ": SKUs" + Arrays.toString(skuArray));
        intent.putExtra("SKU-ARRAY", skuArray);
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        intent.putExtra("Request", new Request(TransactionManager.IAP_VALIDATE_ITEM, packageName, key).toString());
        intent.setAction(TransactionManager.getAction());
        appContext.sendBroadcast(intent);
    }

    /**
     * Checks that the store package is installed before sending anything. If it is, an
     * IAP_CHECK_SDK request goes out on the store action; if not, the app is answered without
     * asking the store.
     */
    protected static void sendRegisterObserverBroadcast(Context appContext) {
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        if (PackageHelper.isStorePackageInstalled(appContext)) {
            Intent intent = new Intent();
            intent.putExtra("Request", new Request(TransactionManager.IAP_CHECK_SDK, packageName, key).toString());
            intent.setAction(TransactionManager.getAction());
            appContext.sendBroadcast(intent);
        } else {
            // Store is not installed: answer the app directly with response 2000
            Intent intent = new Intent();
            // Unlike the other senders, this intent has no Request extra, uses the response action
            // filter instead of getAction, and names this app's own package as the receiver.
            intent.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_SDK_UN_AVAILABLE);
            intent.putExtra("RECEIVER_PACKAGE_NAME", packageName);
            intent.setAction(TransactionManager.IAP_RESPONSE_ACTION_FILTER);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * The app-specific token travels under the same "IAP_SKU" key that the SKU uses in other
     * requests, with request code 400.
     */
    protected static void sendTransactionRequestBroadcast(Context appContext, String appSpecificToken) {
        Intent intent = new Intent();
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        intent.putExtra("IAP_SKU", appSpecificToken);
        intent.putExtra("Request", new Request(400, packageName, key).toString());
        intent.setAction(TransactionManager.getAction());
        appContext.sendBroadcast(intent);
    }

    /**
     * Carries no SKU extra, only the request with the updates code.
     */
    protected static void sendTransactionUpdatesRequestBroadcast(Context appContext) {
        Intent intent = new Intent();
        String packageName = appContext.getPackageName();
        String key = PackageHelper.getSHAKey(appContext);
        intent.putExtra("Request", new Request(TransactionManager.IAP_REQUEST_TRANSACTION_UPDATES, packageName, key).toString());
        intent.setAction(TransactionManager.getAction());
        appContext.sendBroadcast(intent);
    }
}
