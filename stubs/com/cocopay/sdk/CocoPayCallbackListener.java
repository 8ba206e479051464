/** Stand-in for the CocoPay billing SDK's callback. */
package com.cocopay.sdk;

public interface CocoPayCallbackListener<T> {
    void callback(int statusCode, T data);
}
