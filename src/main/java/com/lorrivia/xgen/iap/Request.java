/*
 * Carries a request id, a package name and a signature, and renders them as a JSON object string;
 * code in the package can change any field after construction through the protected setters.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Request {

	private int iapRequestId;
	private String packageName;
	private String signature;

	public Request(int IAPRequestId, String packageName, String signature) {
		this.iapRequestId = IAPRequestId;
		this.packageName = packageName;
		this.signature = signature;
	}

	public int getIapRequestId() {
		return iapRequestId;
	}

	public String getPackageName() {
		return packageName;
	}

	protected String getSignature() {
		return signature;
	}

	protected void setIapRequestId(int iAPRequestId) {
		iapRequestId = iAPRequestId;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	protected void setSignature(String signature) {
		this.signature = signature;
	}

	protected String toJSONString() throws JSONException {
		JSONObject object = new JSONObject();
		// The id is an int, so it is always written; a null package name or signature drops that
		// key from the JSON.
		object.put("iapRequestId", iapRequestId);
		object.put("packageName", packageName);
		object.put("signature", signature);
		return object.toString();
	}

	@Override
	public String toString() {
		try {
			return toJSONString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}

		// Fallback after a logged JSONException; unlike the JSON form, it leaves out the
		// signature.
		return "Request [iapRequestId=" + iapRequestId
				+ ", packageName=" + packageName
				+ "]";
	}
}
