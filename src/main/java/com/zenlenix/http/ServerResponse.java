/*
 * Result of one POST attempt: either a status code and body, or a connection-error flag with the
 * caught exception, in which case mstatus stays 0 and the body stays null.
 */
package com.zenlenix.http;

public class ServerResponse {
    public Exception excemption;
    private boolean mIsConnectionError;
    private String mServerResponse;
    public int mstatus;

    public String getServerResponse() {
        return this.mServerResponse;
    }

    public boolean isConnectionError() {
        return this.mIsConnectionError;
    }

    public void setConnectionError(boolean connectionError) {
        this.mIsConnectionError = connectionError;
    }

    public void setServerResponse(String serverResponse) {
        this.mServerResponse = serverResponse;
    }
}
