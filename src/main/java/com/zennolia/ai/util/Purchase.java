/*
 * Parses purchase JSON into product id and token; absent keys do not throw, malformed JSON throws
 * JSONException.
 */
package com.zennolia.ai.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }
}
