/*
 * Immutable result of one transaction request, pairing a request id, user id and receipt with one
 * of four statuses; ResponseReceiver chooses dialogs and observer calls from that status.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class TransactionResponse {
    public enum TransactionRequestStatus {
        ALREADY_ENTITLED, FAILURE, INVALID_SKU, SUCCESS
    }

    private String requestId;
    private String userId;
    private Receipt receipt;
    private TransactionRequestStatus transactionRequestStatus;

    public TransactionResponse(String requestId, String userId, Receipt receipt, TransactionRequestStatus transactionRequestStatus) {
        this.requestId = requestId;
        this.userId = userId;
        this.receipt = receipt;
        this.transactionRequestStatus = transactionRequestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public TransactionRequestStatus getTransactionRequestStatus() {
        return transactionRequestStatus;
    }

    public String getUserId() {
        return userId;
    }

    public String toJSONString() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("requestId", requestId);
        obj.put("userId", userId);
        // A Receipt is not a JSON type, so org.json writes its toString() text as a quoted string,
        // nesting the receipt's JSON as escaped text; a null receipt drops the key.
        obj.put("receipt", receipt);
        // name() needs a non-null status here.
        obj.put("transactionRequestStatus", transactionRequestStatus.name());
        return obj.toString();
    }

    @Override
    public String toString() {
        try {
            return toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return "TransactionResponse [requestId=" + requestId + ", userId=" + userId + ", receipt=" + receipt
                + ", transactionRequestStatus=" + transactionRequestStatus + "]";
    }
}
