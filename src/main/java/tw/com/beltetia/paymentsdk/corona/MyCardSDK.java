/*
 * Builds the launch intent for PSDKActivity from a Lua call and starts it for a result. Each
 * constructor stores the Lua state in a shared static so PSDKActivity can reach it, and sets the
 * Other extra. startPayment then adds the auth code, the test flag and any further arguments as
 * numbered Param extras.
 */
package tw.com.beltetia.paymentsdk.corona;

import android.app.Activity;
import android.content.Intent;

import com.naef.jnlua.LuaState;

import tw.com.beltetia.sdk.libs.MyCardCoronaApplication;

public class MyCardSDK {

    private Activity activity = null;
    private Intent intent = null;

    public MyCardSDK (Activity activity, LuaState L) {

        this.activity = activity;

        MyCardCoronaApplication.luastate = L;

        intent = new Intent();
        intent.setClass(this.activity, PSDKActivity.class);
        intent.putExtra("Other", "NULL");
    }

    public MyCardSDK (Activity activity, LuaState L, String other) {

        this.activity = activity;

        MyCardCoronaApplication.luastate = L;

        intent = new Intent();
        intent.setClass(this.activity, PSDKActivity.class);
        intent.putExtra("Other", other);
    }


    final public void startPayment(boolean isTest, String... AuthCode) {

        int i = 0;

        // With no arguments at all, nothing is launched.
        if (AuthCode.length == 0) return;

        intent.putExtra("AuthCode", AuthCode[0]);
        intent.putExtra("isTest", isTest);
        // Count excludes the auth code. For example, three strings give Count 2, with the second
        // in Param0 and the third in Param1.
        intent.putExtra("Count", AuthCode.length - 1);

        for (i = 0; i < AuthCode.length -1; i++) {
            intent.putExtra("Param" + i, AuthCode[i + 1]);
        }
        
        activity.startActivityForResult(intent, 9999);
    }

}
