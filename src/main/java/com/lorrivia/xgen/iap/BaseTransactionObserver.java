package com.lorrivia.xgen.iap;

import android.content.Context;

/**
 * The app subclasses this and registers it with TransactionManager.registerObserver. The SDK
 * builds its dialogs on the context it is given, so that should be the app's activity.
 */
public abstract class BaseTransactionObserver {

    private final Context context;

    public BaseTransactionObserver(Context context) {
        this.context = context;
    }

    public Context getBaseContext() {
        return context;
    }

    public abstract void onSdkAvailable();

    public abstract void onSdkUnavailable(ResolvableIntent resolvableIntent);

    public abstract void onGetUserIdResponse(UserIdResponse userIdResponse);

    public abstract void onItemDataResponse(ItemDataResponse itemDataResponse);

    public abstract void onTransactionResponse(TransactionResponse transactionResponse);

    public abstract void onTransactionUpdatesResponse(TransactionUpdatesResponse transactionUpdatesResponse);

    public abstract void onRequestError(ResolvableIntent resolvableIntent);
}
