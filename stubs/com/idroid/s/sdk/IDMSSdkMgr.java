/** Stand-in for the IDMS ad SDK: logs the ads it would show; its pop is a plain AlertDialog. */
package com.idroid.s.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class IDMSSdkMgr {
    private static final String TAG = "IDMS";

    public static void Init(Context context, String appId, String channel) { }
    public static void showLogin(Context context) { }
    public static void showOnLock(Context context) { }
    public static void showFloat(Context context, int position) { Log.d(TAG, "showFloat " + position); }
    public static void showInterstitial(Context context) { Log.d(TAG, "showInterstitial"); }
    public static void hideFloat(Context context) { Log.d(TAG, "hideFloat"); }
    public static void showSpinnerModule(Context context, boolean show) { }
    public static void showShortcut(Context context) { }

    public static void showEnhancedPop(Context context, String title, String message, String negative,
            String positive, int style, boolean cancelable, final IDMPopListener listener) {
        Log.d(TAG, "showEnhancedPop " + title);
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick();
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick();
                    }
                }).show();
    }
}
