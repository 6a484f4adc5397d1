/*
 * Callback contract for HTTP results: response text, or cancellation notice.
 */
package com.zenvenor.sdk;

public interface SdkHttpListener {

    public abstract void onResponse(final String response);

    public abstract void onCancelled();

}
