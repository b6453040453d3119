/*
 * Overlays a payment result panel on the activity's decor view, queries the payment status and
 * reports the outcome through the listener. show adds the panel and, 100 ms later, asks the HTTP
 * action for the trade's status. The reply sets code, json, the message text and whether back may
 * close the panel. The button stays disabled until a reply or failure arrives, then acts as a back
 * press. ondismiss later reports codes 2 and 3 as failures and calls AppUtil.clearActivity.
 */
package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.normerex.slq.sdk.utils.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

@Deprecated
public class PayResultManager implements View.OnClickListener{

    public static final int mycard = 0;
    public static final int fetnet = 1;
    public static final int google = 2;

    int type = 0;
    private int code;
    private String json;
    private boolean isAdded = false;
    private boolean canBack = false;

    Activity act;
    NGListener listener;
    HttpActionFactory action;
    ViewGroup mviewGroup;
	String order_no;
    View mView;
    TextView tv_info;
    Button btn;

    /**
     * The panel is inflated with no parent and show attaches it to the decor view. The button
     * starts disabled, so it cannot be used before the status reply.
     */
    public PayResultManager(Activity act,NGListener listener,Intent it){
        this.act = act;
        this.listener = listener;
		order_no = it.getStringExtra("ORDER_NO");
        action = new HttpActionFactory(act,listener,it);
        mviewGroup = (ViewGroup) act.getWindow().getDecorView();
        mView = LayoutInflater.from(act).inflate(R.layout.pay_result, null);
        tv_info = (TextView) mView.findViewById(R.id.tv_findpass);
        btn = (Button) mView.findViewById(R.id.btn_login);
        btn.setOnClickListener(this);
        btn.setEnabled(false);
    }

    public void show(int type,String trade_no){
        this.type = type;
        mviewGroup.addView(mView);
        mView.startAnimation(AnimationUtils.loadAnimation(act, R.anim.in_from_right));
        isAdded = true;
        // The query runs 100 ms after the slide-in starts, on a Handler bound to the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                paystatue(type,trade_no);
            }
        },100);
    }

    private void paystatue(int type,String trade_no){
        // Only mycard and fetnet query the status. For google nothing happens, so the button stays
        // disabled and canBack stays false.
        switch (type){
            case mycard:
            case fetnet:
                action.payStatus(trade_no,new HttpActionFactory.OnActionListener() {
                    @Override
                    public void onSuccess(String content) {
                        json = content;
                        try {
                            JSONObject obj = new JSONObject(content);
                            String msg =  obj.optString("msg");
                            // optInt gives 0 when errorNum is missing or not a number, and that is
                            // handled as still pending. For example, {"errorNum":2} sets code 2,
                            // enables back and shows the failure text.
                            code = obj.optInt("errorNum");
                            btn.setEnabled(true);
                            if(code == 1){
                                tv_info.setText(act.getString(R.string.msg_pay_ok));
								AppUtil.clearActivity();
                                listener.onSuccess(content);
                            }else{
                                canBack = true;
                                // Codes other than 0, 2 and 3 enable back but leave the text
                                // unchanged.
                                switch (code){
                                    case 0:
                                        msg = AppUtil.getString(act,R.string.msg_pay_ing);
                                        tv_info.setText("");
										// A pending status removes the panel at once rather than
										// showing a message.
										dissmiss();
                                        break;
                                    case 2:
                                        msg = AppUtil.getString(act,R.string.msg_pay_fail);
                                        tv_info.setText(msg);
                                        break;
                                    case 3:
                                        msg = AppUtil.getString(act,R.string.msg_pay_timeout);
                                        tv_info.setText(msg);
                                        break;

                                }
                            }
                        } catch (JSONException e) {
                            AppUtil.showDialog(act,act.getString(R.string.msg_json_error));
                            btn.setEnabled(true);
                            canBack = true;
                        }
                    }

                    @Override
                    public void onFail(String json) {
                        btn.setEnabled(true);
                        canBack = true;
                    }
                });
                break;
        }
    }

    /**
     * Success is already reported in onSuccess, so codes 0 and 1 send nothing here, while 2 and 3
     * pass the stored reply to listener.onFail. AppUtil.clearActivity runs in every case.
     */
    public void ondismiss(){
        switch (code){
			case 0:
				break;
			case 1:
				break;
            case 2:
                listener.onFail(json);
                break;
            case 3:
                listener.onFail(json);
		}
		AppUtil.clearActivity();
    }

    public void dissmiss(){
        mView.startAnimation(AnimationUtils.loadAnimation(act, R.anim.out_to_right));
        mviewGroup.removeView(mView);
        isAdded = false;
    }

    public boolean isShowing(){
        return isAdded;
    }

    public boolean canBack(){
        return canBack;
    }

    @Override
    public void onClick(View v) {
        // simulate a back key press
        act.onBackPressed();
    }
}
