package com.zennolia.ai.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mOrderId;
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    @Override
    public String toString() {
        return "Purchase(order " + mOrderId + ", sku " + mSku + ")";
    }
}
