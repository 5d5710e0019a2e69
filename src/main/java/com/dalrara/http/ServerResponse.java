/*
 * Result holder filled by HttpPostClient.post: either the body and HTTP status, or the
 * connection-error flag with its causing exception.
 */
package com.dalrara.http;

public class ServerResponse {
	private boolean mIsConnectionError;
	private String mServerResponse;
	/**
	 * Stays 0 when the request failed before a status was read.
	 */
	public int mstatus;
	public Exception excemption;
	
	public String getServerResponse() {
		return mServerResponse;
	}
	
	public boolean isConnectionError() {
		return mIsConnectionError;
	}
	public void setConnectionError(boolean connectionError) {
		mIsConnectionError = connectionError;
	}
	public void setServerResponse(String serverResponse) {
		mServerResponse = serverResponse;
	}
}
