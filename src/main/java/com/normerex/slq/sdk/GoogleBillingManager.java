/*
 * Wraps IabHelper to query product details, buy a product and consume an owned one. Results go to
 * an NGListener as JSON built by AppUtil.getJsonResult. Each public flow first calls startSetup on
 * the single mHelper, and their failure or completion paths call destory() to dispose it. A
 * purchase runs pay, then mPurchaseFinishedListener, which consumes the item and sends its
 * original JSON and signature to the server through googleNotify. onActionListener handles the
 * reply, and success() reports the payment. The hosting activity must forward onActivityResult so
 * the helper can finish the purchase flow.
 */
package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.normerex.slq.sdk.googleBilling.IabHelper;
import com.normerex.slq.sdk.googleBilling.IabResult;
import com.normerex.slq.sdk.googleBilling.Inventory;
import com.normerex.slq.sdk.googleBilling.Purchase;
import com.normerex.slq.sdk.googleBilling.SkuDetails;
import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.util.TALogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

class GoogleBillingManager {

    static final String TAG = "GoogleBillingManager";
    // (arbitrary) request code for Google billing
    static final int RC_REQUEST = 10001;
    //密钥因程序而异
    String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkCGXAQQrJvqFTvR28OmZ1FWodcyc3ROKT1XU0yoHf7mjDaWPfOhtMZO+ko7b0iS8OSeapTiriP+semajiEXyhIEOvmRt//MxjbwwEDfxmFclZfB7qXoxkoJS/SW2U9Vua/mLUEFQyGMmXqPBO3L8Nl0CLj69jqmJCsxQrv4c8W9yjvgj5pJOqGXx1IVtjcE8Y8Dgl1h9Vsxv3y8Ficq2oWlPsa+vx0DESkINBbeiPdQRV7R4Wru5lvbEe+h1Q+ytkYjVDjadth78Aa8dAMSymj6SNMsG4rUrAAtQl1aZLVOd7Y8khwCKbnCV70fl0KOtH6ceLE88PFiPZ3pUmYmOuwIDAQAB";
    List<String> skus = new ArrayList<>();
    // 产品ID
    String sku = "vxinyou_magicstone_onefourty_onsale";

    IabHelper mHelper;

    Activity mContext;
    Button btn1;
    Button btn2;
    /**
     * Filled from the inventory when the findSkuDetails query succeeds; until then it is null.
     */
    SkuDetails[] mskudetails;
    NGListener listener;
    /**
     * Stored by pay() and sent as the developer payload of launchPurchaseFlow.
     */
    String payload;
    HttpActionFactory haf;
    CustomProgressDialog cpd;
    String money;
    int retry=0;//现在到第几次重试
    String retry_text="";
    String btn_retry="";
    //谷歌支付回调服务器的签名参数
    String signature="";
    /**
     * Stored with signature from a successful Purchase so that each retry resends the same
     * notification.
     */
    String origleJson="";

    /**
     * Builds the helper at once with the chosen key, turns on its debug logging when
     * BaseConfig.debug is set, and creates the HttpActionFactory with a null intent. The retry
     * text and button label are resolved here once.
     */
    public GoogleBillingManager(Activity context, String publicKey, NGListener listener) {
        this.mContext = context;
        if (!TextUtils.isEmpty(publicKey)) {
            base64PublicKey = publicKey;
        }
        mHelper = new IabHelper(context, base64PublicKey);
        if (BaseConfig.debug)
            mHelper.enableDebugLogging(true, TAG);//调试模式打开调试日志
        this.listener = listener;
        haf = new HttpActionFactory(context, listener, null);
        cpd = new CustomProgressDialog(context);
        retry_text=AppUtil.getString(mContext,R.string.msg_billing_retry);
        btn_retry=AppUtil.getString(mContext,R.string.btn_retry);
    }

    /**
     * Sets up the helper and fetches details for the given SKUs into mskudetails. The helper is
     * disposed whether setup or the query fails or succeeds. No listener callback is made.
     */
    public void findSkuDetails(List<String> skus) {
        this.skus = skus;
        cpd.show();

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                TALogger.d(TAG, result.getMessage());
                if (!result.isSuccess()) {
                    cpd.dismiss();
                    destory();
                } else {
                    // 查询全部SKU商品信息
                    mHelper.queryInventoryAsync(true, skus, queryInventoryFinishedListener);
                }
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    TALogger.d(TAG, "Query inventory finished.");

                    TALogger.e(TAG, result.getMessage());
                    cpd.dismiss();
                    if (result.isFailure()) {
                        destory();
                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");
                    mskudetails = inventory.getAllSkuDetails();
                    destory();
                }
            };

    /**
     * First checks owned purchases for this sku. An owned one is consumed before the purchase is
     * launched, and the launch happens only if that consume succeeds. With no owned purchase, the
     * purchase flow starts directly.
     */
    public void pay(String payload, String sku, String money) {
        cpd.show();
        this.sku = sku;
        this.payload = payload;
        this.money = money;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                cpd.dismiss();
                if (result.isFailure()) {
                    destory();
                } else {
                    IabHelper.QueryInventoryFinishedListener consumeQueryInventoryListener =
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                    cpd.dismiss();
                                    Purchase purchase = inv.getPurchase(sku);
                                    if (purchase != null) {
                                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                if (result.isSuccess()) {
                                                    mHelper.launchPurchaseFlow(mContext, sku, RC_REQUEST,
                                                            mPurchaseFinishedListener, GoogleBillingManager.this.payload);
                                                }
                                            }
                                        });
                                    } else {
                                        mHelper.launchPurchaseFlow(mContext, sku, RC_REQUEST,
                                                mPurchaseFinishedListener, GoogleBillingManager.this.payload);
                                    }
                                }
                            };
                    // false skips fetching product details, because only owned purchases are
                    // needed to find an earlier purchase of this sku.
                    mHelper.queryInventoryAsync(false, null, consumeQueryInventoryListener);
                }
            }

        });
    }

    /*单元测试使用时，先购买多个产品，在用此方法全部消耗掉*/
    public void testConsumeAll(final List<String> skus) {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mHelper.queryInventoryAsync(false, skus, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) {
                                // Consumes every owned purchase in the inventory, not only those
                                // listed in skus, and only logs the results.
                                mHelper.consumeAsync(inv.getAllPurchases(), new IabHelper.OnConsumeMultiFinishedListener() {
                                    @Override
                                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                        TALogger.d(TAG, "result: " + results);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /*查询该产品是否已购买，若已购买则将其消耗并执行回调方法
     */
    public void consumeProduct(final String sku) {
        cpd.show();
        // A failed setup, or no owned purchase for sku, reports code 8024 to listener.onFail and
        // disposes the helper. Otherwise mConsumeFinishedListener reports the outcome of the
        // consume.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    cpd.dismiss();
                    destory();
                    listener.onFail(AppUtil.getJsonResult(true,
                            8024, AppUtil.getString(mContext, R.string.msg_consume_fail), ""));
                } else {
                    IabHelper.QueryInventoryFinishedListener consumeQueryInventoryListener =
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                    cpd.dismiss();
                                    Purchase purchase = inv.getPurchase(sku);
                                    if (purchase != null) {
                                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                    } else {
                                        listener.onFail(AppUtil.getJsonResult(true,
                                                8024, AppUtil.getString(mContext, R.string.msg_consume_fail), ""));
                                        destory();
                                    }
                                }
                            };

                    mHelper.queryInventoryAsync(false, null, consumeQueryInventoryListener);
                }
            }
        });
    }

    /**
     * Any Purchase returned is consumed first, whatever the result, and that consume is only
     * logged. On failure, responses -1008, -1003 and -1006 also show AppUtil's custom dialog with
     * the result's JSON and error code. Every failure then reports 8021 through onFail and clears
     * tracked activities. On success the original JSON and signature are stored and sent to the
     * server.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase info) {
            Log.d(TAG, "Purchase finished: " + result);
            cpd.dismiss();
            if (info != null) {
                mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    }
                });
            }
            if (result.isFailure()) {
                if (result.getResponse() == -1008 || result.getResponse() == -1003
                        || result.getResponse() == -1006) {
                    AppUtil.showCustomDialog(mContext, result.getJson(), result.getError_code(), null);
                }

                // Disposal is skipped when a Purchase exists, because consumeAsync on it has just
                // been started with this helper.
                if (info == null) {
                    destory();
                }
                listener.onFail(AppUtil.getJsonResult(true,
                        8021, AppUtil.getString(mContext, R.string.msg_pay_fail), ""));
                AppUtil.clearActivity();
                return;
            } else {
                TALogger.d(TAG, "Purchase successful.");
                origleJson = info.getOriginalJson();
                TALogger.i(TAG, origleJson);
                signature = info.getSignature();
                haf.googleNotify(origleJson, signature, onActionListener);
            }
        }
    };

    /**
     * Handles the server's reply to googleNotify. A "success" of true calls success(). Otherwise
     * the server's message and error_code are shown, and closing that dialog reports 8021, clears
     * activities and disposes the helper. Unparseable content only shows a JSON error dialog.
     */
    private HttpActionFactory.OnActionListener onActionListener = new HttpActionFactory.OnActionListener() {
        @Override
        public void onSuccess(String content) {
            try {
                JSONObject obj = new JSONObject(content);
                boolean success = obj.optBoolean("success");
                String msg = obj.optString("message");
                int error_code = obj.optInt("error_code");
                if (success) {
                    success();
                } else {
                    AppUtil.showCustomDialog(
                            mContext, msg, error_code,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onFail(AppUtil.getJsonResult(true,
                                            8021, AppUtil.getString(mContext, R.string.msg_pay_fail), ""));
                                    AppUtil.clearActivity();
                                    destory();
                                }
                            });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtil.showCustomDialog(mContext, AppUtil.getString(mContext, R.string.msg_json_error));
            }
        }

        @Override
        public void onFail(String json) {
            //提示用户重试，重试超过两次后交由LineViewManager处理
            AppUtil.showCustomDialog(mContext, retry_text, true, btn_retry,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // retry is never reset. Taps one and two (retry 1 and 2) resend the
                            // notification. From the third tap on (retry 3 or more),
                            // LineViewManager is shown, and its click calls success().
                            retry++;
                            if (retry > 2) {
                                LineViewManager lvm = new LineViewManager(mContext);
                                lvm.show(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        success();
                                    }
                                });
                            } else {
                                haf.googleNotify(origleJson, signature, onActionListener);
                            }
                        }
                    });
        }
    };

    /**
     * Used only by consumeProduct. It reports 8025 with the money last stored by pay() on success,
     * or 8024 on failure, then disposes the helper.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
            = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            if (result.isSuccess()) {
                listener.onSuccess(AppUtil.getJsonResult(true,
                        8025, AppUtil.getString(mContext, R.string.msg_consume_ok), money));
            } else {
                listener.onFail(AppUtil.getJsonResult(true,
                        8024, AppUtil.getString(mContext, R.string.msg_consume_fail), ""));
            }
            destory();
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Shared success path for an accepted notification and for the LineViewManager click. It
     * reports 8022 with money, disposes the helper, then clears tracked activities.
     */
    private void success() {
        listener.onSuccess(AppUtil.getJsonResult(true,
                8022, AppUtil.getString(mContext, R.string.msg_pay_ok), money));
        destory();
        AppUtil.clearActivity();
    }

    /**
     * The hosting activity must call this from its own onActivityResult. Otherwise
     * mPurchaseFinishedListener never receives the result of launchPurchaseFlow.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public void destory() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
    }

}
