/*
 * Callback pair through which postRequestAsync reports a body or failure.
 */
package com.zenlenix.http;

public interface HttpPostListener {
    void onError();

    void onSuccess(String jsonString);
}
