/*
 * Receives IAP response broadcasts and turns each into a call on the observer held by
 * TransactionManager. A broadcast is handled only when its action is the response filter and its
 * receiver package name matches this app. Its response id then picks which JSON extra JsonHelper
 * parses and which observer method runs. A purchase takes three broadcasts: initialize success
 * builds a TransactionController and shows its dialog, confirm success unlocks the buy button, and
 * buy success closes the dialog and reports the result.
 */
package com.lorrivia.xgen.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;

public class ResponseReceiver extends BroadcastReceiver {
	public static final String TAG = ResponseReceiver.class.getSimpleName();
	/**
	 * Static so it outlives this receiver instance; it is null until the first initialize success
	 * and is then read by the later confirm and buy responses.
	 */
	private static TransactionController transactionController = null;

	private void filterResponse(Context context, Intent intent) {

		if (intent != null) {
			String msaAction = intent.getAction();
			Logger.debug(TAG + ": Action=" + msaAction);

			if (msaAction.equals(TransactionManager.IAP_RESPONSE_ACTION_FILTER)) {
				// Defaults to -1 when the extra is missing; no case matches that value, so such a
				// broadcast is ignored.
				int responseId = intent.getIntExtra("MSA_RESPONSE_ID", -1);

				// Check if this broadcast is sent for this package and application
				String packageName = intent.getStringExtra("RECEIVER_PACKAGE_NAME");
				// A missing extra gives a null name, which isMyPackage reports as false, so the
				// broadcast is dropped.
				if (!PackageHelper.isMyPackage(context, packageName)) return; // broadcast is for some other package

				Logger.info(TAG + ":filterResponse: responseId= " + responseId);

				// Every case checks for an observer first; with none registered, the response is
				// dropped before any parsing.
				switch (responseId) {
					case TransactionManager.MSA_SDK_AVAILABLE:
						if (TransactionManager.transactionObserver != null) {
							TransactionManager.transactionObserver.onSdkAvailable();
						}
						break;
					case TransactionManager.MSA_SDK_UN_AVAILABLE:
						if (TransactionManager.transactionObserver != null) {
							ResolvableIntent resolvableIntent = new ResolvableIntent(intent, responseId);
							TransactionManager.transactionObserver.onSdkUnavailable(resolvableIntent);
						}
						break;
					case TransactionManager.MSA_USER_ID_AVAILABLE:
					case TransactionManager.MSA_USER_ID_UN_AVAILABLE:
						if (TransactionManager.transactionObserver != null) {
							String userIdResponseJsonString = intent
									.getStringExtra("UserIdResponse");
							UserIdResponse userIdResponse;
							try {
								userIdResponse = JsonHelper.getUserIdResponse(userIdResponseJsonString);
							} catch (JSONException e) {
								// Both user id outcomes share this parsing; unreadable JSON still
								// reaches the observer as a FAILURE response with an empty id.
								userIdResponse = new UserIdResponse("", null, UserIdResponse.UserIdRequestStatus.FAILURE);
								Logger.printStackTrace(e);
							}
							TransactionManager.transactionObserver.onGetUserIdResponse(userIdResponse);
						}
						break;
					case TransactionManager.MSA_VALID_ITEM:
						if (TransactionManager.transactionObserver != null) {
							String itemDataResponseJsonString = intent
									.getStringExtra("ItemDataResponse");
							// We need to parse JSON string and build Item List
							try {
								// On a parse error the observer gets no call at all, whereas an
								// invalid item is reported to it as a null response.
								ItemDataResponse itemDataResponse = JsonHelper.getItemDataResponseFromJSON(itemDataResponseJsonString);
								TransactionManager.transactionObserver.onItemDataResponse(itemDataResponse);
							} catch (JSONException e) {
								Logger.printStackTrace(e);
							}
						}
						break;
					case TransactionManager.MSA_INVALID_ITEM:
						if (TransactionManager.transactionObserver != null) {
							TransactionManager.transactionObserver.onItemDataResponse(null);
						}
						break;
					case TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE:
					case TransactionManager.MSA_TRANSACTION_CONFIRM_RESPONSE:
					case TransactionManager.MSA_TRANSACTION_BUY_RESPONSE:
						if (TransactionManager.transactionObserver != null) {
							String transactionResponseJsonString = intent.getStringExtra("TransactionResponse");
							String itemJsonString = intent.getStringExtra("Item");
							try {
								// The item is parsed before the response, and a failure in either
								// one skips processTransaction entirely.
								Item item = JsonHelper.getItem(itemJsonString);
								TransactionResponse transactionResponse = JsonHelper.getTransactionResponse(transactionResponseJsonString);
								Logger.debug(TAG + ":filterResponse: TransactionResponse=" + transactionResponse.toString());
								processTransaction(transactionResponse, item, responseId);
							} catch (JSONException e) {
								Logger.printStackTrace(e);
							}
						}
						break;
					case TransactionManager.MSA_TRANSACTION_UPDATES_RESPONSE:
						if (TransactionManager.transactionObserver != null) {
							String transactionUpdatesResponseString = intent
									.getStringExtra("TransactionUpdatesResponse");
							TransactionUpdatesResponse transactionUpdatesResponse;
							try {
								transactionUpdatesResponse = JsonHelper
										.getTransactionUpdatesResponse(transactionUpdatesResponseString);
								Logger.debug(TAG + ":filterResponse: TransactionUpdatesResponse=" + transactionUpdatesResponse.toString());
								TransactionManager.transactionObserver.onTransactionUpdatesResponse(transactionUpdatesResponse);
							} catch (JSONException e) {
								Logger.printStackTrace(e);
							}
						}
						break;
					case TransactionManager.MSA_API_SERVICE_ERROR:
						if (TransactionManager.transactionObserver != null) {
							// Service errors and unknown requests both go to onRequestError,
							// wrapping the received intent so the observer can ask it for a
							// dialog.
							ResolvableIntent resolvableIntent = new ResolvableIntent(intent, responseId);
							TransactionManager.transactionObserver.onRequestError(resolvableIntent);
						}
						break;
					case TransactionManager.MSA_IAP_UNKNOWN_REQUEST:
						if (TransactionManager.transactionObserver != null) {
							ResolvableIntent resolvableIntent = new ResolvableIntent(intent, responseId);
							TransactionManager.transactionObserver.onRequestError(resolvableIntent);
						}
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Builds the purchase dialog from the item using the observer's base context and starts it in
     * the confirm-required state; the listener below drives the next two steps. Any controller
     * left from an earlier purchase is replaced.
     */
    private void initTransactionController(final TransactionResponse transactionResponse, final Item item) {
        TransactionView imageTextButtonDialog = new TransactionView(TransactionManager.transactionObserver.getBaseContext());
        ResponseReceiver.transactionController = new TransactionController(item, imageTextButtonDialog);
        ResponseReceiver.transactionController.setIAPButtonStatus(IAPButton.IAPButtonStatus.CONFIRM_REQUIRED);
        ResponseReceiver.transactionController.setOnTransactionViewListener(new TransactionView.OnTransactionViewListener() {
            @Override
            public void onCloseViewClick(View view) {
                // Closing the view reports a FAILURE that copies the request id, user id and
                // receipt of the initialize response captured here.
                TransactionResponse response = new TransactionResponse(transactionResponse.getRequestId(), transactionResponse.getUserId(),
                        transactionResponse.getReceipt(), TransactionResponse.TransactionRequestStatus.FAILURE);
                ResponseReceiver.transactionController.closeTransactionDialog();
                TransactionManager.transactionObserver.onTransactionResponse(response);
            }

            @Override
            public void onIAPButtonClick(IAPButton iapButton) {

                // The button state selects the step: confirm-required sends a confirm request, and
                // a click shows progress and sends the buy request only after a confirm success
                // has set confirm-granted.
                if (iapButton.getIapButtonStatus() == IAPButton.IAPButtonStatus.CONFIRM_REQUIRED) {
                    TransactionManager.initiateConfirmTransaction(item.getSku());
                }

                if (iapButton.getIapButtonStatus() == IAPButton.IAPButtonStatus.CONFIRM_GRANTED) {
                    ResponseReceiver.transactionController.showProgressView();
                    TransactionManager.initiateBuyTransaction(item.getSku());
                }
            }

        });

        ResponseReceiver.transactionController.triggerTransactionDialog();
    }

	/**
	 * Maps a transaction status, together with the response id that carried it, onto dialogs and
	 * observer calls; it dereferences the observer without a check, relying on filterResponse
	 * having checked it.
	 */
	private void processTransaction(TransactionResponse transactionResponse,
									Item item, int responseOption) {
		switch (transactionResponse.getTransactionRequestStatus()) {
			case ALREADY_ENTITLED:
				// Message strings are looked up by name in the app's package at run time, and
				// getIdentifier gives 0 for an absent name; resourceId is declared in this case
				// and reused by later cases because they share the switch's scope.
				int resourceId = TransactionManager.transactionObserver.getBaseContext().getResources().
						getIdentifier("lorrivia_iap_already_entitled_message", "string",
								TransactionManager.transactionObserver.getBaseContext().getPackageName());
				IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(), resourceId).show();
				if (transactionController != null)
					transactionController.closeTransactionDialog();
				TransactionManager.transactionObserver.onTransactionResponse(transactionResponse);
				break;
			case FAILURE:
				// A failed confirm shows nothing and leaves the dialog open; only initialize and
				// buy failures show the error and close it, while the observer is told in every
				// case.
				if (responseOption == TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE
						|| responseOption == TransactionManager.MSA_TRANSACTION_BUY_RESPONSE) {
					// We can get reason of failure from the response,and based on this
					// we can provide relevant message to user
					resourceId = TransactionManager.transactionObserver.getBaseContext().getResources().
							getIdentifier("lorrivia_iap_general_error_message", "string",
									TransactionManager.transactionObserver.getBaseContext().getPackageName());
					IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(), resourceId).show();
					if (transactionController != null)
						transactionController.closeTransactionDialog();
				}
				TransactionManager.transactionObserver.onTransactionResponse(transactionResponse);
				break;
			case INVALID_SKU:
				resourceId = TransactionManager.transactionObserver.getBaseContext().getResources().
						getIdentifier("lorrivia_iap_general_error_message", "string",
								TransactionManager.transactionObserver.getBaseContext().getPackageName());
				IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(), resourceId).show();
				if (transactionController != null)
					transactionController.closeTransactionDialog();
				TransactionManager.transactionObserver.onTransactionResponse(transactionResponse);
				break;
			case SUCCESS:
				// Example: 7000 with SUCCESS opens the dialog, 7001 sets the button to
				// confirm-granted, and 7002 closes the dialog and shows the success message.
				if (responseOption == TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE) {
					initTransactionController(transactionResponse, item);
				} else if (responseOption == TransactionManager.MSA_TRANSACTION_CONFIRM_RESPONSE) {
					if (transactionController != null)
						transactionController.setIAPButtonStatus(IAPButton.IAPButtonStatus.CONFIRM_GRANTED);
				} else if (responseOption == TransactionManager.MSA_TRANSACTION_BUY_RESPONSE) {
					// Without a controller, a buy success is neither shown nor passed to the
					// observer.
					if (transactionController != null) {
						transactionController.closeTransactionDialog();
						resourceId = TransactionManager.transactionObserver.getBaseContext().getResources().
								getIdentifier("lorrivia_iap_purchase_success_message", "string",
										TransactionManager.transactionObserver.getBaseContext().getPackageName());
						// The success text is shown through the same helper used for the error
						// messages.
						IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(), resourceId).show();
						TransactionManager.transactionObserver.onTransactionResponse(transactionResponse);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG + ": onReceive()");
		filterResponse(context, intent);
	}

}
