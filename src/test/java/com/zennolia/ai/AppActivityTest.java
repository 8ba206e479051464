/*
 * Robolectric tests that launch AppActivity, call its static bridge methods, then check their
 * effects through shadows: log entries written by the stubbed SDKs, toasts, started intents and
 * dialogs. Each test gets a freshly set-up activity. Work the activity posts to the main looper
 * only runs when idle() drains it, so assertions on toasts, logs and dialogs come after idle().
 */
package com.zennolia.ai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.cocopay.sdk.CocoPayCallbackListener;
import com.cocopay.sdk.CocoPayManager;
import com.cocopay.sdk.CocoPayOrderInfo;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    ActivityController<AppActivity> controller;
    AppActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so it is visible before
        // each test.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Static so GooglePlayBillingTest can reuse it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsPausesAndResumes() {
        controller.pause().resume();
        assertEquals("com.zennolia.ai", activity.getPackageName());
        assertSame(Cocos2dxGLSurfaceView.getInstance(),
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity, AppActivity.getAPPContext());
        // Entry 0 is expected from launch, so pause and resume give entries 1 and 2; the end
        // carries the app key and channel the activity configured.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(1).msg.startsWith("session end YOUR_UMENG_APPKEY/CG_GP_ZENNOLIA"));
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(2).msg.startsWith("session start"));
    }

    @Test
    public void unpaidBuyFailsOnePayAtATime() {
        AppActivity.payPoint("coins_10", 6, "10 coins", "a pack of coins");
        // Sent before the first order has been answered, so it is dropped: only two CocoPay
        // entries exist, the second being the first order's startPay, and only one toast shows.
        AppActivity.payPoint("gems_5", 3, "5 gems", "a pack of gems");
        idle();
        assertEquals(2, ShadowLog.getLogsForTag("CocoPay").size());
        // The order id must be 32 lowercase letters or digits, price 6 in USD, and the extra the
        // item's name.
        assertTrue(ShadowLog.getLogsForTag("CocoPay").get(1).msg.matches("startPay name=10 coins order=[a-z0-9]{32} price=6 unit=USD extra=10 coins"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Buy failed!", ShadowToast.getTextOfLatestToast());
        // After the failure the activity takes an order again, so this one yields the second
        // toast.
        AppActivity.payPoint("coins_10", 6, "10 coins", "a pack of coins");
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void paidBuySucceeds() throws Exception {
        Field instance = CocoPayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        CocoPayManager unpaid = CocoPayManager.getInstance();
        // Swaps the private static instance by reflection for one that answers status 0, which the
        // activity shows as a successful buy; finally restores the unpaid one so later tests are
        // unaffected.
        instance.set(null, new CocoPayManager() {
            @Override
            public void startPay(Activity activity, CocoPayOrderInfo info, CocoPayCallbackListener<CocoPayOrderInfo> listener) {
                listener.callback(0, info);
            }
        });
        try {
            AppActivity.payPoint("coins_10", 6, "10 coins", "a pack of coins");
            idle();
            assertEquals("Buy successed!", ShadowToast.getTextOfLatestToast());
        } finally {
            instance.set(null, unpaid);
        }
    }

    @Test
    public void showsAndHidesAds() {
        AppActivity.showIdmsAd(10000);
        AppActivity.showIdmsAd(20001);
        idle();
        // Only the third IDMS entry is checked, so any change in how many entries come before it
        // shifts the index.
        assertEquals("hideFloat", ShadowLog.getLogsForTag("IDMS").get(2).msg);
    }

    @Test
    public void showsToast() {
        AppActivity.showToast("Level 3 cleared");
        idle();
        assertEquals("Level 3 cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensLink() {
        AppActivity.openUrl("https://example.org/more");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/more"), intent.getData());
        // Masked, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void quitDialogCancelKeepsTheGame() {
        AppActivity.onShowQuitDialog();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Pressing Cancel must close the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
