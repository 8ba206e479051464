/*
 * Talks to Google Play's in-app billing v3 service over its AIDL binder. startSetup binds the
 * service and reports through its listener whether billing is supported. launchPurchaseFlow asks
 * for a buy PendingIntent and starts it for a result, and handleActivityResult checks the returned
 * purchase's RSA signature and parses it. consumeAsync consumes a purchase on a worker thread. The
 * purchase and consume calls use mService, which is only set once the service has connected, so
 * they belong after a successful setup callback; only one purchase is pending at a time.
 */
package com.zennolia.ai.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class IabHelper {
    /**
     * Response codes compared here: only 0 counts as success, and this class also produces 3 and 6
     * itself.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog;
    IInAppBillingService mService;
    /**
     * Left null when binding fails, so dispose does not unbind a connection that was never bound.
     */
    ServiceConnection mServiceConn;
    int mRequestCode;
    /**
     * Non-null only while a purchase launched by launchPurchaseFlow awaits its activity result;
     * mRequestCode belongs to that same purchase.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A RemoteException is turned into 6 so the listener always gets a result.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                logDebug("Billing supported response: " + response);
                // Any other code is passed through, so an unsupported device reports the service's
                // own code rather than 6.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
            }
        };
        // The explicit package limits the bind to the Play Store's service; Android 5 and later
        // also reject binding with an implicit service intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service answers the intent, bindService is never tried, thanks to the
        // short-circuit, and the listener is called at once with 3 instead of later from
        // onServiceConnected.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    public void dispose() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE counts as
            // success.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the flow starts so handleActivityResult can match the result; the
            // catch clears the listener again so a failed launch leaves nothing pending.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send buy intent: " + e), null);
        }
    }

    /**
     * Returns false, touching nothing, when no purchase is pending or the request code differs, so
     * the caller can handle that result itself; otherwise it clears the pending listener before
     * calling it once and returns true, so a repeated delivery returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A cancel gives 6 with the result code in the message, e.g. RESULT_CANCELED yields "No
        // purchase, result code 0".
        if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "No purchase, result code " + resultCode), null);
        } else {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            Purchase purchase = null;
            // Any failure here, bad Base64, a bad key, a signature mismatch or unparsable JSON,
            // lands in the catch, so the listener gets 6 and a null purchase.
            try {
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(key);
                sig.update(purchaseData.getBytes());
                if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    throw new SecurityException("signature does not match");
                }
                purchase = new Purchase(purchaseData);
            } catch (Exception e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed: " + e);
            }
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The no-argument Handler binds to the calling thread's Looper, so call this from a thread
        // that has one; the listener runs there.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
                    result = new IabResult(response, "Consume of sku " + purchase.mSku);
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming: " + e);
                }
                final IabResult consumeResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }
}
