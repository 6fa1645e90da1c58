/*
 * Holds the result of a transaction-updates request and renders it as JSON. The result is a
 * request id, a user id, receipts, revoked SKUs and a SUCCESS or FAILURE status. All fields are
 * set once in the constructor, and there are no setters. toJSONString builds a single JSONObject
 * from the fields. toString calls it and, if JSON building throws, logs the exception and returns
 * a bracketed field dump instead.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionUpdatesResponse {
	private String requestId;
	private String userId;
	private Set<Receipt> receipts;
	private Set<String> revokedSkus;
	private TransactionUpdatesResponseStatus transactionUpdatesResponseStatus;

	public enum TransactionUpdatesResponseStatus {		
		SUCCESS, FAILURE
		
	}

	public TransactionUpdatesResponse(String requestId, String userId,
			Set<Receipt> receipts, Set<String> revokedSkus, 
			TransactionUpdatesResponseStatus transactionUpdatesResponseStatus) {

		this.requestId = requestId;
		this.userId = userId;
		// Both sets are kept by reference as passed, and the getters return those same objects, so
		// a caller's later changes to them appear in later JSON output.
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;		
		this.transactionUpdatesResponseStatus = transactionUpdatesResponseStatus;		
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public String getRequestId() {
		return requestId;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}

	public TransactionUpdatesResponseStatus getTransactionUpdatesResponseStatus() {
		return transactionUpdatesResponseStatus;
	}

	public String getUserId() {
		return userId;
	}

	public String toJSONString() throws JSONException{
		JSONObject objResponse = new JSONObject();

		objResponse.put("requestId", this.requestId);
		objResponse.put("userId", this.userId);

		// A null set leaves its key out of the JSON rather than writing an empty array. Each
		// receipt is written as its toString text, so two receipts give an array of two strings,
		// not nested objects.
		if (this.receipts != null) {
			JSONArray receipts = new JSONArray();
			for (Receipt receipt : this.receipts) {
				receipts.put(receipt.toString());
			}
			objResponse.put("receipts", receipts);
		}

		if (this.revokedSkus != null) {
			objResponse.put("revokedSkus", new JSONArray(revokedSkus));
		}

		// The status is written by its enum name, for example "SUCCESS".
		objResponse.put("transactionUpdatesResponseStatus",	this.transactionUpdatesResponseStatus.name());

		return objResponse.toString();
	}

	@Override
	public String toString() {
		String output = "";
		try{
			output = this.toJSONString();
		}catch(JSONException jsonEx){
			Logger.printStackTrace(jsonEx);
			output = "TransactionUpdatesResponse [requestId=" + requestId + ", userId="	+ userId + ", receipts=" + receipts + ", revokedSkus=" + revokedSkus + ", transactionUpdatesResponseStatus=" + transactionUpdatesResponseStatus + "]";
		}
		return output;
	}
}
