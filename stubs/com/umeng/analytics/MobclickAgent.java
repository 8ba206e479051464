/** Stand-in for Umeng analytics' session agent: logs each session's start and end; sends nothing. */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "session start " + AnalyticsConfig.appkey + "/" + AnalyticsConfig.channel);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "session end " + AnalyticsConfig.appkey + "/" + AnalyticsConfig.channel);
    }
}
