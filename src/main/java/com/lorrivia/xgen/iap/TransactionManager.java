/*
 * Static entry point for IAP. An app registers one observer, and each initiate method then sends a
 * broadcast through IntentHelper using that observer's base context, so none of them may be called
 * before registerObserver. The response codes here are the values ResponseReceiver switches on,
 * and the chosen request action is kept in static state returned by getAction.
 */
package com.lorrivia.xgen.iap;

import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class TransactionManager {

	/**
	 * Request Codes
	 */
	public static final int IAP_CHECK_SDK = 100;
	public static final int IAP_GET_USER_ID = 200;
	public static final int IAP_VALIDATE_ITEM = 300;
	public static final int IAP_REQUEST_TRANSACTION = 400;
	public static final int IAP_INTERNAL_CONFIRM_TRANSACTION = 401;
	public static final int IAP_INTERNAL_BUY_TRANSACTION = 402;
	public static final int IAP_REQUEST_TRANSACTION_UPDATES = 500;

	/**
	 * Response Codes
	 */
	public static final int MSA_SDK_AVAILABLE = 1000;
	public static final int MSA_SDK_UN_AVAILABLE = 2000;
	public static final int MSA_USER_ID_AVAILABLE = 3000;
	public static final String IAP_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.iap.TRIGGER_REQUEST";
	public static final String IAP_RESPONSE_ACTION_FILTER = "com.lorrivia.xgen.iap.TRIGGER_RESPONSE";
	public static final String IAP_TESTER_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.iap.tester.TRIGGER_REQUEST";

	public static final int MSA_USER_ID_UN_AVAILABLE = 4000;
	public static final int MSA_VALID_ITEM = 5000;
	public static final int MSA_INVALID_ITEM = 6000;
	/**
	 * The three steps of one purchase, in order: initialize, confirm, buy; ResponseReceiver relies
	 * on this order to open, unlock and close the dialog.
	 */
	public static final int MSA_TRANSACTION_INITIALIZE_RESPONSE = 7000;
	public static final int MSA_TRANSACTION_CONFIRM_RESPONSE = 7001;
	public static final int MSA_TRANSACTION_BUY_RESPONSE = 7002;
	public static final int MSA_TRANSACTION_UPDATES_RESPONSE = 7100;
	public static final int MSA_API_SERVICE_ERROR = 8000;
	public static final int MSA_IAP_UNKNOWN_REQUEST = 9000;
	/**
	 * Read directly by ResponseReceiver; each registerObserver call replaces it.
	 */
	protected static BaseTransactionObserver transactionObserver = null;
	/**
	 * Starts as the store action and is overwritten by registerObserver.
	 */
	protected static String currentAction = IAP_REQUEST_ACTION_FILTER;

	protected static String getAction() {
		return currentAction;
	}

	protected static void initiateBuyTransaction(String sku) {
		IntentHelper.sendBuyTransactionBroadcast(transactionObserver.getBaseContext(), sku);
	}

	protected static void initiateConfirmTransaction(String sku) {
		IntentHelper.sendConfirmTransactionBroadcast(transactionObserver.getBaseContext(), sku);
	}

	public static void initiateGetUserIdRequest() {
		IntentHelper.sendGetUserIdBroadcast(transactionObserver.getBaseContext());
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		IntentHelper.sendItemDataRequestBroadcast(transactionObserver.getBaseContext(), skus);
	}

	public static void initiateTransactionRequest(String sku) {
		IntentHelper.sendTransactionRequestBroadcast(transactionObserver.getBaseContext(), sku);
	}

	public static void initiateTransactionUpdatesRequest() {
		IntentHelper.sendTransactionUpdatesRequestBroadcast(transactionObserver.getBaseContext());
	}

	public static void registerObserver(BaseTransactionObserver observer) {
		transactionObserver = observer;

		// Only the store package is checked, so any device without it gets the tester action; the
		// action is set before the register broadcast is sent.
		if (PackageHelper.isPackageInstalled(observer.getBaseContext(), PackageHelper.LORRIVIA_APP_STORE_PKG_NAME)) {
			setAction(IAP_REQUEST_ACTION_FILTER);
		} else {
			setAction(IAP_TESTER_REQUEST_ACTION_FILTER);
		}

		IntentHelper.sendRegisterObserverBroadcast(transactionObserver.getBaseContext());
	}

	protected static void setAction(String action) {
		currentAction = action;
	}
}
