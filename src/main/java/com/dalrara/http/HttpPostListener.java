/*
 * Callback pair through which postRequestAsync reports a response body or a final failure.
 */
package com.dalrara.http;

public interface HttpPostListener {

    void onSuccess(String jsonString);

    void onError();

}
