/*
 * Marked deprecated. This activity queries the server for the payment status of the trade_no from
 * its launch intent on every resume except the first. With errorNum 1 it clears tracked activities
 * through AppUtil, passes the raw reply to the listener's onSuccess and finishes. Any other code
 * goes to onFail and also finishes. The listener is a static field set through setListener, so it
 * is shared by every instance and must be set before a second resume.
 */
package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.normerex.slq.sdk.utils.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

/**
 * @deprecated 此类已作废
 */
@Deprecated
public class GetMyCardPayResultActivity extends Activity {

    private Context context;
    private Intent intent;
    private String trade_no;
    private static NGListener listener;
    /**
     * The first onResume follows straight after onCreate, so this flag lets that call skip the
     * query. Only later resumes send one.
     */
    private boolean isFirstEnter=true;//第一次进入，默认为true

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        intent = getIntent();
        String CP_TxID = intent.getStringExtra("CP_TxID");
        trade_no = intent.getStringExtra("trade_no");
        String ORDER_NAME = intent.getStringExtra("ORDER_NAME");
        String ORDER_MONEY = intent.getStringExtra("ORDER_MONEY");
        String REALM_NAME = intent.getStringExtra("REALM_NAME");
        String REALM_ID = intent.getStringExtra("REALM_ID");
        String CHARACTER_NAME = intent.getStringExtra("CHARACTER_NAME");
        String CHARACTER_ID = intent.getStringExtra("CHARACTER_ID");
    }

    public static void setListener(NGListener ngListener){
        listener=ngListener;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isFirstEnter){
            isFirstEnter=false;
        }else{
            // A new factory is built for each query and given this activity, the static listener
            // and the launch intent.
            HttpActionFactory action = new HttpActionFactory(this, listener,
                    intent);
            //非第一次进入界面，则查询支付结果
            action.payStatus(trade_no, new HttpActionFactory.OnActionListener() {
                @Override
                public void onSuccess(String content) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        int code = obj.optInt("errorNum");
                        String msg = obj.optString("msg");
                        if (code == 1) {
                            AppUtil.clearActivity();
                            listener.onSuccess(content);
                            finish();
                        } else{
                            listener.onFail(content);
                            finish();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON shows an error dialog and leaves the activity open, with
                        // no listener call.
                        AppUtil.showDialog(context,context.getString(R.string.msg_json_error));
                    }
                }

                @Override
                public void onFail(String json) {

                }
            });
        }
    }

}
