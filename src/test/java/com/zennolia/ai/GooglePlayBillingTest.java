/*
 * Robolectric tests of the Google Play purchase path. The setup registers an in-process billing
 * service, launches AppActivity so its IabHelper binds it, buys an item and checks the buy intent
 * was started. Each test then delivers a purchase result and expects the failure toast.
 */
package com.zennolia.ai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    AppActivity activity;

    @Before
    public void launchWithBillingServiceAndBuy() {
        final Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        // Without a resolvable service, startSetup reports billing unavailable without binding.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding hands back this in-process Stub, which asInterface finds through
        // queryLocalInterface.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new IInAppBillingService.Stub() {
                    public int isBillingSupported(int apiVersion, String packageName, String type) {
                        return 0;
                    }

                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        Bundle buy = new Bundle();
                        // The bundle has no RESPONSE_CODE, which IabHelper reads as 0, so the buy
                        // goes ahead.
                        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
                        return buy;
                    }

                    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                        return 0;
                    }
                });
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets the service connection be delivered so setup completes before the purchase starts.
        AppActivityTest.idle();
        AppActivity.payPoint("coins_10", 6, "10 coins", "a pack of coins");
        AppActivityTest.idle();
        // finishPurchase answers with the same request code 1, so the pending listener takes the
        // result.
        assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    void finishPurchase(int resultCode, Intent data) {
        activity.onActivityResult(1, resultCode, data);
        AppActivityTest.idle();
        assertEquals("Buy failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseSignedForAnotherKeyFails() {
        // The signature is valid Base64 but does not verify against the app's key, so IabHelper
        // reports 6 and no purchase.
        finishPurchase(Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_10\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
    }

    @Test
    public void cancelledPurchaseFailsAndOtherRequestCodeIsNotTaken() {
        // Code 2 does not match, so the call returns false and leaves the purchase pending for the
        // cancel with code 1.
        assertFalse(activity.mHelper.handleActivityResult(2, Activity.RESULT_OK, null));
        finishPurchase(Activity.RESULT_CANCELED, null);
    }
}
