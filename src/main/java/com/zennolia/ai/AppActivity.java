/*
 * Bridges the Cocos2d-x game to Android services: the ad and analytics SDKs set up in onCreate, a
 * quit prompt, URL opening, toasts and a two-stage purchase flow. Static entry points such as
 * payPoint, showToast, showIdmsAd and onShowQuitDialog only store values in static fields and post
 * a message code to mHandler. The EventHandler then does the work on the thread that created it. A
 * purchase tries CocoPay first and falls back to Google Play billing when CocoPay reports a
 * non-zero status. Either path ends in MSG_PAY_RESULT_OK or MSG_PAY_RESULT_FAIL, whose handlers
 * report to native code through payResultCode on the GL thread and clear bPaying so the next
 * purchase can start.
 */
package com.zennolia.ai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cocopay.sdk.CocoPayCallbackListener;
import com.cocopay.sdk.CocoPayManager;
import com.cocopay.sdk.CocoPayOrderInfo;
import com.idroid.s.sdk.IDMPopListener;
import com.idroid.s.sdk.IDMSSdkMgr;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.zennolia.ai.util.IabHelper;
import com.zennolia.ai.util.IabResult;
import com.zennolia.ai.util.Purchase;

import java.security.SecureRandom;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {

    private static final String CHANNEL_ID = "CG_GP_ZENNOLIA";
    public static final String TAG = "popStar";
    /**
     * When true, startPay reports success at once and skips both payment SDKs.
     */
    private static final boolean bFree = false;
    /**
     * Assigned in onCreate and read by the static helpers, which need a Context but have no
     * instance.
     */
    public static Context mContext;
    public static EventHandler mHandler;
    /**
     * Holds one pending toast text; if showToast runs twice before the handler does, both toasts
     * show the later string.
     */
    public static String m_tmpString = "";
    private static final int MSG_SHOW_TOAST = 8;
    private static final int MSG_PAY_START = 0;
    private static final int MSG_PAY_RESULT_OK = 1;
    private static final int MSG_PAY_RESULT_FAIL = 2;
    private static final int MSG_PAY_RESULT_CANCEL = 3;
    private static final int MSG_VIEW_MORE_GAME = 4;
    private static final int MSG_OPEN_SOUND = 5;
    private static final int MSG_CLOSE_SOUND = 6;
    private static final int MSG_PAY_TEST_CONFIRM_POP = 7;
    private static final int MSG_SHOW_QUIT_DIALOG = 9;
    private static final int MSG_START_COCOPAY = 10;
    private static final int MSG_START_GOOGLEPAY = 11;

    /**
     * These ad codes share the handler's what space with the MSG_ codes, and their values lie well
     * outside 0..11 so they never select a payment case.
     */
    private static final int IDMS_SHOW_TYPE_Interstitials = 10000; //插页式广告
    private static final int IDMS_SHOW_TYPE_FLOATS = 10001; //浮动广告
    private static final int IDMS_HIDE_TYPE_FLOATS = 20001; //隐藏浮动广告

    /**
     * The pay fields hold the single in-progress purchase; payPoint writes them and the pay
     * methods and result handlers read them.
     */
    public static String mPayId = "";
    private static int mPayPrice = 0;
    private static String mPayName = "";
    private static String mPayDetail = "";
    /**
     * Guards against overlapping purchases; set in payPoint and cleared only inside the OK/FAIL
     * runnables.
     */
    private static boolean bPaying = false;

    static final String GOOGLE_APPKEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    IabHelper mHelper;
    /**
     * Becomes true only after billing setup succeeds; until then startGooglePay reports failure
     * instead of launching a purchase.
     */
    private boolean is_setup_success = false;

    /**
     * Creates the billing helper and starts its asynchronous setup, whose only lasting effect is
     * the is_setup_success flag.
     */
    private void initGooglePay(){
        // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = GOOGLE_APPKEY;
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // If setup fails the listener returns early, so the flag stays false and later Google Play
        // attempts fail immediately.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    return;
                } else {
                    Log.d(TAG, "Setup Successed");
                    is_setup_success = true;
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }
    /**
     * The billing helper consumes results for its own purchase request; any other request falls
     * through to the base activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so mContext is already non-null while the base class
        // sets up.
        mContext = this;
        super.onCreate(savedInstanceState);

        // Created on the thread running onCreate, so every posted message is handled on that
        // thread.
        mHandler = new EventHandler();
        CocoPayManager.getInstance().Init(this,"YOUR_COCOPAY_APP_ID");
        AnalyticsConfig.setAppkey("YOUR_UMENG_APPKEY");
        AnalyticsConfig.setChannel(CHANNEL_ID);
        AnalyticsConfig.enableEncrypt(true);
        // Billing setup starts here, so a purchase requested before its callback arrives falls
        // back to failure.
        initGooglePay();

        // Initialises the ad SDK with the same channel id given to analytics, then shows its
        // login, lock-screen, float, spinner and shortcut features.
        IDMSSdkMgr.Init(mContext, "YOUR_IDMS_APP_ID", CHANNEL_ID);
        IDMSSdkMgr.showLogin(mContext);
        IDMSSdkMgr.showOnLock(mContext);
        IDMSSdkMgr.showFloat(mContext, 0);
        IDMSSdkMgr.showSpinnerModule(mContext, false);
        IDMSSdkMgr.showShortcut(this);
    }

    public static void openUmShareBoard(){

    }

    public static void showInputDialog(){
        Log.v("popStar", "showInputDialog");

    }

    /**
     * Posts rather than shows directly, so it can be called from a non-UI thread.
     */
    public static void showToast(String string){
        m_tmpString = string;
        mHandler.sendEmptyMessage(MSG_SHOW_TOAST);
    }

    /**
     * Builds a CocoPay order from the stored pay fields; any non-zero status moves on to Google
     * Play rather than failing.
     */
    public void startCocoPay(){
        Log.v("popStar", "startCocoPay");
        CocoPayOrderInfo orderInfo = new CocoPayOrderInfo();
        orderInfo.setName(mPayName);
        // A 32-character id drawn from 36 symbols gives 36^32 possible order ids, so repeats are
        // practically ruled out.
        orderInfo.setOrder(getRandomString(32));
        // The integer price becomes its decimal text, e.g. 99 becomes "99", sent with unit USD.
        orderInfo.setPrice("" + mPayPrice);
        orderInfo.setUnit("USD");
        orderInfo.setExtra(mPayName);
        CocoPayManager.getInstance().startPay(this, orderInfo, new CocoPayCallbackListener<CocoPayOrderInfo>() {

            @Override
            public void callback(int statusCode, CocoPayOrderInfo data) {
                Log.v("popStar", "CODE = " + statusCode);
                if(statusCode == 0){
                    mHandler.sendEmptyMessage(MSG_PAY_RESULT_OK);
                }else{
                    mHandler.sendEmptyMessage(MSG_START_GOOGLEPAY);
                }

            }
        });
    }

    /**
     * Buys mPayId with request code 1, which onActivityResult hands back to the helper; without a
     * finished setup it posts MSG_PAY_RESULT_FAIL.
     */
    public void startGooglePay(){
        Log.v("popStar", "startGooglePay");
        if(is_setup_success) {
            Log.v("popStar", "startPay_is_setup_success");
            mHelper.launchPurchaseFlow(this, mPayId, 1, mPurchaseFinishedListener);
        } else {
            mHandler.sendEmptyMessage(MSG_PAY_RESULT_FAIL);
        }
    }

    /**
     * First stage of a purchase, run by the handler after MSG_PAY_START.
     */
    public void startPay(){
        Log.v("popStar", "startPay");
        if(bFree){
            mHandler.sendEmptyMessage(MSG_PAY_RESULT_OK);
        }else{
            startCocoPay();
        }
    }

    /**
     * Records the purchase and posts MSG_PAY_START; a call made while bPaying is set is only
     * logged, so no result is ever reported for it.
     */
    public static void payPoint(String payId,int price,String name,String detail){
        if(bPaying){
            Log.v("popStar", "payPoint --- now have a pay processing");
        }else{
            bPaying = true;
            mPayId = payId;
            mPayPrice = price;
            mPayName = name;
            mPayDetail = detail;
            Log.d("popStar", "payId = " +mPayId + ",payName = "+ mPayName + ",price = " + mPayPrice);
            mHandler.sendEmptyMessage(MSG_PAY_START);
        }
    }

    /**
     * The code is posted unchanged, so 10000, 10001 and 20001 drive the ad SDK and 0..11 reach the
     * other handler cases.
     */
    public static void showIdmsAd(int type) {
        mHandler.sendEmptyMessage(type);
    }

    /**
     * Native game hooks run first, then the Umeng session is resumed; onPause below mirrors this
     * order.
     */
    @Override
    protected void onResume(){
        super.onResume();
        onResumeEvent();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        onPauseEvent();
        MobclickAgent.onPause(this);
    }

    public static void onApplicationExit(){
        Log.v("popStar", "onApplicationExit");
    }

    /**
     * Releases the billing helper along with the activity.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        mHelper.dispose();
    }

    public static Object getAPPContext() {
        return mContext;
    }

    /**
     * Does nothing while mContext is null; NEW_TASK lets the view intent start from any Context.
     */
    public static void openUrl(String _url) {
        if (mContext != null) {
            Intent a_intent = new Intent();
            a_intent.setAction(Intent.ACTION_VIEW);
            a_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri a_url = Uri.parse(_url);
            a_intent.setData(a_url);

            mContext.startActivity(a_intent);
        }
    }

    /**
     * Inner class so its cases can call the activity's instance methods such as startPay and
     * showQuitDialog.
     */
    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_START:
                    startPay();
                    break;
                case MSG_PAY_RESULT_OK:
                    // The result is handed to the GL thread because payResultCode enters native
                    // game code, which runs there.
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("popStar", "PAY_SUCCESS");
                            payResultCode(mPayId, 0);
                            // Cleared only after the native side has the result, so a new payPoint
                            // cannot overwrite mPayId before it is reported.
                            bPaying = false;
                            showToast("Buy successed!");
                        }
                    });
                    break;
                // Cancel and fail share one path, both reporting code 1 to native code.
                case MSG_PAY_RESULT_FAIL:
                case MSG_PAY_RESULT_CANCEL:
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("popStar", "PAY_FAIL");
                            payResultCode(mPayId, 1);
                            bPaying = false;
                            showToast("Buy failed!");
                        }
                    });
                    break;
                case MSG_PAY_TEST_CONFIRM_POP:
                    doShowBuyConfirmDialog();
                    break;
                case MSG_SHOW_TOAST:
                    // Uses the application context so the toast does not hold on to the activity.
                    Toast.makeText(getApplicationContext(), m_tmpString, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SHOW_QUIT_DIALOG:
                    showQuitDialog();
                    break;
                case MSG_START_COCOPAY:
                    startCocoPay();
                    break;
                case MSG_START_GOOGLEPAY:
                    startGooglePay();
                    break;
                case IDMS_SHOW_TYPE_Interstitials:
                    IDMSSdkMgr.showInterstitial(mContext);
                    break;
                case IDMS_SHOW_TYPE_FLOATS:
                    IDMSSdkMgr.showFloat(mContext, 0);
                    break;
                case IDMS_HIDE_TYPE_FLOATS:
                    IDMSSdkMgr.hideFloat(mContext);
                    break;
                default:
                    break;
            }
            // Base handling runs after every case, including unknown codes.
            super.handleMessage(msg);
        }
    }

    /*******************************************************
     *  IDMS广告平台带的自定义提示框
     *******************************************************/
    private void showQuitDialog() {
        // Confirming finishes the activity and then ends the whole process; cancelling just closes
        // the prompt.
        IDMSSdkMgr.showEnhancedPop(this, "Quit?", "", "Cancel", "OK", 0, true, new IDMPopListener() {

            @Override
            public void onPositiveClick() {
                AppActivity.this.finish();
                System.exit(0);
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    /**
     * Static entry that posts the request so the prompt is built on the handler's thread.
     */
    public static void onShowQuitDialog() {
        mHandler.sendEmptyMessage(MSG_SHOW_QUIT_DIALOG);
    }

    /*******************************************************
     *  确认购买提示框
     *******************************************************/
    private void doShowBuyConfirmDialog() {
        // Shows a confirm box that resolves a purchase without any payment SDK.
        Log.v("popStar", "doShowBuyConfirmDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Free test box");
        builder.setMessage("Confirm buy it\ufffd?");
        // Not cancellable, so the user must press a button, which always posts a result and clears
        // bPaying.
        builder.setCancelable(false);

        // Confirm posts MSG_PAY_RESULT_OK, whose runnable also shows a toast.
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Message msg = new Message();
                msg.what = MSG_PAY_RESULT_OK;
                mHandler.sendMessage(msg);

                showToast("Buy successed!");
            }
        });

        // Cancel posts MSG_PAY_RESULT_FAIL, reported to native code as code 1.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Message msg = new Message();
                msg.what = MSG_PAY_RESULT_FAIL;
                mHandler.sendMessage(msg);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds each character independently, so length 0 gives an empty string.
     */
    public String getRandomString(int length){
        String str="abcdefghijklmnopqrstuvwxyz0123456789";
        // SecureRandom instead of a seeded Random, so order ids cannot be predicted from earlier
        // ones.
        Random random=new SecureRandom();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
            // nextInt(36) picks an index 0..35, giving each letter and digit equal chance.
            int number=random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }
    // GooglePlay支付
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                // Failure ends the purchase at once; success still waits for consumption before
                // success is reported.
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    if (result.isFailure()) {
                        mHandler.sendEmptyMessage(MSG_PAY_RESULT_FAIL);
                        return;
                    }
                    else {
                        Log.d(TAG, "Setup Successed");
                        is_setup_success = true;
                    }

                    // Consuming the purchase lets the same item be bought again, and only its
                    // result decides OK or FAIL.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // Maps the consume result onto the shared OK/FAIL messages that end the purchase
                // and clear bPaying.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    if (result.isSuccess()) {
                        mHandler.sendEmptyMessage(MSG_PAY_RESULT_OK);
                    }
                    else {
                        mHandler.sendEmptyMessage(MSG_PAY_RESULT_FAIL);
                    }
                }
            };

    /**
     * Implemented in the native library; payResultCode gets 0 for success and 1 for failure or
     * cancel.
     */
    static native void payResultCode(String payId,int code);
    static native void onEndUmeng();
    static native void onResumeEvent();
    static native void onPauseEvent();
    static native void onInputFinish(String string);
    static native void onOpenSound();
    static native void onCloseSound();
}
