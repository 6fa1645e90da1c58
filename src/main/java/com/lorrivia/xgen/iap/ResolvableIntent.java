/*
 * Wraps a response broadcast intent with its response id so an observer can later get back the
 * intent or a dialog for the user; the only constructor sets isResolvable to true.
 */
package com.lorrivia.xgen.iap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("UnusedDeclaration")
public class ResolvableIntent {

	private boolean isResolvable;
	private Intent intent;
	private int responseId;

	public ResolvableIntent(Intent intent, int responseId) {
		isResolvable = true;
		this.intent = intent;
		this.responseId = responseId;
	}

	/**
	 * Only MSA_SDK_UN_AVAILABLE returns early, with the store downloader dialog built from this
	 * object; every other id, known or not, reaches the assignment after the switch and gets the
	 * general IAP error dialog.
	 */
	public Dialog getDialog(Context context) {
		Dialog dialog;

        switch (responseId) {
            case TransactionManager.MSA_IAP_UNKNOWN_REQUEST:
            case TransactionManager.MSA_API_SERVICE_ERROR:
                dialog = IntentResolver.getGeneralErrorDialog(context, R.string.error_general_iap_message);
                break;
            case TransactionManager.MSA_SDK_AVAILABLE:
                break;
            case TransactionManager.MSA_SDK_UN_AVAILABLE:
                return IntentResolver.getIntentStoreDownloaderDialog(context, this);
            case TransactionManager.MSA_USER_ID_AVAILABLE:
                break;
            case TransactionManager.MSA_USER_ID_UN_AVAILABLE:
                break;
            case TransactionManager.MSA_VALID_ITEM:
                break;
            case TransactionManager.MSA_INVALID_ITEM:
                break;
            default:
                dialog = IntentResolver.getGeneralErrorDialog(context, R.string.error_general_iap_message);
                break;
        }

        dialog = IntentResolver.getGeneralErrorDialog(context, R.string.error_general_iap_message);

		return dialog;
	}

	public Intent getIntent() {
		return intent;
	}

	public boolean isResolvable() {
		return isResolvable;
	}
}
