/** Stand-in for the CocoPay billing SDK: logs each order and always answers unpaid. */
package com.cocopay.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class CocoPayManager {
    private static final String TAG = "CocoPay";
    public static final int STATUS_UNPAID = 1;
    private static CocoPayManager instance = new CocoPayManager();

    public static CocoPayManager getInstance() {
        return instance;
    }

    public void Init(Context context, String appId) {
        Log.d(TAG, "Init " + appId);
    }

    public void startPay(Activity activity, CocoPayOrderInfo info, CocoPayCallbackListener<CocoPayOrderInfo> listener) {
        Log.d(TAG, "startPay name=" + info.name + " order=" + info.order + " price=" + info.price
                + " unit=" + info.unit + " extra=" + info.extra);
        listener.callback(STATUS_UNPAID, info);
    }
}
