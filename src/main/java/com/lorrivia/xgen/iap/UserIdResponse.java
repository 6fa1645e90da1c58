/*
 * Holds the outcome of a user-id request, made of a request id, a user id and a SUCCESS or FAILURE
 * status, and renders it as JSON. toString uses toJSONString and falls back to a bracketed field
 * dump when JSON building throws.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdResponse {
	private String requestId;
	private String userId;
	private UserIdRequestStatus userIdRequestStatus;

	public UserIdResponse(String requestId, String userId, UserIdRequestStatus userIdRequestStatus) {
		this.requestId = requestId;
		this.userId = userId;
		this.userIdRequestStatus = userIdRequestStatus;
	}

	public String getRequestId() {
		return requestId;
	}

	public UserIdRequestStatus getStatus() {
		return this.userIdRequestStatus;
	}

	public String getUserId() {
		return userId;
	}

	public String toJSONString() throws JSONException {
		
		JSONObject obj = new JSONObject();
		obj.put("requestId", this.requestId);
		obj.put("userId", this.userId);
		// Unlike TransactionUpdatesResponse, the status is put as the enum object itself rather
		// than through name().
		obj.put("userIdRequestStatus", this.userIdRequestStatus);

		return obj.toString();
	}
	
	@Override
	public String toString() {
		String output = "";
		try{
			output = this.toJSONString();
		}catch(JSONException jsonEx){
			Logger.printStackTrace(jsonEx);
			output = "UserIdResponse [requestId=" + requestId + ", userId=" + userId + ", status="	+ this.userIdRequestStatus + "]";
		}
		return output;
	}
	
	public enum UserIdRequestStatus {
		SUCCESS, FAILURE
	}

}
