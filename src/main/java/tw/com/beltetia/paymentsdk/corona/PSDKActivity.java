/*
 * Intermediate activity that checks whether the payment module is loaded or needs an update, opens
 * its payment screen, and reports the outcome to Lua. onCreate either runs the load task on a
 * loaded module or starts a version check. Their callbacks, onVersionChecked, proceedToPayment and
 * onLoadFailed, lead to launchPaymentUi or to closing. launchPaymentUi copies the launch extras
 * into an intent for a class found by name. onActivityResult stores the returned result under the
 * auth code and passes a summary to the Lua global PayCompleted. The Lua state comes from the
 * static set by the Corona MyCardSDK, or from onStarted.
 */
package tw.com.beltetia.paymentsdk.corona;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.baseLib.PayResultHelper;
import tw.com.beltetia.paymentsdk.baseLib.PaymentCallback;
import tw.com.beltetia.paymentsdk.baseLib.PaymentCheckTask;
import tw.com.beltetia.paymentsdk.baseLib.PaymentLoadTask;
import tw.com.beltetia.sdk.libs.MyCardCoronaApplication;

public class PSDKActivity extends Activity implements CoronaRuntimeListener, PaymentCallback {

    /**
     * Created in onCreate and replaced whenever a new check is started. launchPaymentUi reads its
     * version for the Ver extra.
     */
    private PaymentCheckTask updateChecker = null;
    /**
     * Only created when onCreate finds the module already loaded.
     */
    private PaymentLoadTask paymentLoader = null;

    private ProgressDialog progressDialog;

    /**
     * Overwritten in onCreate from the isTest extra.
     */
    private boolean isTest = true;

    /**
     * Set in onCreate and possibly again in onStarted. callLua builds its dispatcher from it.
     */
    LuaState luaState = null;

    /**
     * Delivers response to the Lua global PayCompleted as its single string argument. The work is
     * wrapped in a CoronaRuntimeTask and sent through a dispatcher built from luaState, with the
     * send posted to the Corona activity's UI thread. Errors inside the task are printed, not
     * propagated.
     */
    private void callLua(final String response) {

    	final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(this.luaState);

        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                CoronaRuntimeTask task = new CoronaRuntimeTask() {

                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            StringBuilder sb = new StringBuilder();
                            sb.append("response:").append(response);
                            final String nativeToJavaString = sb.toString();
                            // escape the response so it stays a single Lua string literal
                            String escaped = response.replace("\\", "\\\\").replace("\"", "\\\"")
                                    .replace("\n", "\\n").replace("\r", "\\r");
                            // define a Lua wrapper that forwards the result to PayCompleted, then run it
                            luaState.load("function CallFunction_fromNative() PayCompleted(\"" + escaped + "\") end", "=simple");
                            // Running the loaded chunk only defines CallFunction_fromNative;
                            // fetching and calling it below is what invokes PayCompleted. For
                            // example, a response of a"b is run as PayCompleted("a\"b").
                            luaState.call(0, 0);

                            luaState.getGlobal("CallFunction_fromNative");
                            luaState.call(0, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                dispatcher.send(task);
            }
        });
    }

    /**
     * beginPayment runs before MainActivity is looked up by name. If the class is missing, a fresh
     * download starts instead of the payment screen.
     */
    private void launchPaymentUi() {

        ((MyCardCoronaApplication) this.getApplication()).beginPayment();

        try {
            // The new intent forwards AuthCode and Other unchanged from the launch intent, plus
            // this activity's test flag and the checker's version as Ver.
            Intent intent = new Intent(this, this.getClassLoader().loadClass("soft_world.mycard.paymentapp.ui.MainActivity"));

            intent.putExtra("AuthCode", this.getIntent().getStringExtra("AuthCode"));
            intent.putExtra("Other", this.getIntent().getStringExtra("Other"));
            intent.putExtra("isTest", this.isTest);
            intent.putExtra("Ver", this.updateChecker.getVersion());

            // Count defaults to 0 when absent, and then neither Count nor any Param extra is
            // forwarded. With Count 2, Param0 and Param1 are copied across.
            int num = this.getIntent().getIntExtra("Count", 0);
            
            
            if (num != 0) {
            	intent.putExtra("Count", num);
                for (int i = 0; i < num; i++) {
                	intent.putExtra("Param" + i, this.getIntent().getStringExtra("Param" + i));
                }
            }
           

            startActivityForResult(intent, 9999);

        } catch (ClassNotFoundException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("openPaymentSDK: ClassNotFoundException").append(e.getMessage().toString());
            e.printStackTrace();

            // The replacement task gets this activity as its PaymentCallback, so its outcome comes
            // back through the callback methods here. It is prepared before it runs.
            updateChecker = new PaymentCheckTask(this);
            updateChecker.prepare();
            updateChecker.execute();
        }
    }

    /**
     * Check Version Callback 介面實作
     */
    @Override
    public final void onVersionChecked(int Ver) {

        // Ver is the version the check reported. If an update is needed, a fresh check task is
        // prepared and run; otherwise the payment screen opens directly.
        if (updateChecker.needsUpdate(Ver)) {
            updateChecker = new PaymentCheckTask(this);
            updateChecker.prepare();
            updateChecker.execute();
        } else {
            launchPaymentUi();
        }
    }

    @Override
    public final void onLoadFailed() {
        // Shows a long retry message and closes without calling Lua, so no PayCompleted reaches
        // the game on this path.
        Toast.makeText(PSDKActivity.this, "加載失敗，請重新操作。", Toast.LENGTH_LONG).show();
        this.finish();
    }

    /**
     * Payment Load Callback 介面實作
     */
    @Override
    public final void proceedToPayment() {

    	launchPaymentUi();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        ((MyCardCoronaApplication) this.getApplication()).endPayment();

        // endPayment has already run for every result, whatever its request code.
        if (requestCode == 9999) {

            // Any result other than RESULT_OK sends nothing to Lua and only closes this activity.
            if (resultCode == RESULT_OK) {

                try {
                    // Every "***" is stripped before parsing, and this cleaned text is also what
                    // gets stored.
                    String payResult = data.getStringExtra("PaySdkResult").replace("***", "");
                    JSONObject obj = new JSONObject(payResult);

                    PayResultHelper payResultHelper = new PayResultHelper(this);
                    // The storage key is the auth code from the launch intent, not a value from
                    // the result.
                    payResultHelper.savePayResult(getIntent().getStringExtra("AuthCode"), payResult);
                    payResultHelper.close();

                    // Lua gets "1" only when returnCode is "1" and payResult is "3". For example,
                    // returnCode "1" with payResult "0" forwards returnMsg instead, which is an
                    // empty string if that field is missing.
                    if (obj.optString("returnCode").equals("1") && obj.optString("payResult").equals("3")) {
                        callLua("1");
                    } else {
                        callLua(obj.optString("returnMsg"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Text that does not parse reaches Lua as "-999". Nothing is stored, because
                    // the save comes after parsing.
                    callLua("-999");
                }

            }

            // Reached for every result with this request code, whether or not it was RESULT_OK.
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);

        setContentView(contentLayout);
        
        // Taken from the static set by the Corona MyCardSDK constructor.
        luaState = MyCardCoronaApplication.luastate;

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("加載中...");
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);

        // Falls back to the test server when the extra is missing.
        isTest = getIntent().getBooleanExtra("isTest", true);

        updateChecker = new PaymentCheckTask(this);

        // A loaded module goes straight to the load task; otherwise a version check runs first.
        if (updateChecker.isModuleLoaded()) {
            paymentLoader = new PaymentLoadTask(this);
            paymentLoader.execute();

        } else {
            updateChecker.execute();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        
    }

    @Override
    public void onDestroy() {
        // Destroying also calls endPayment, so it runs whenever this activity goes away, including
        // after onLoadFailed when no result arrived.
        super.onDestroy();

        ((MyCardCoronaApplication) this.getApplication()).endPayment();
    }

	public void onExiting(CoronaRuntime runtime) {}
	public void onLoaded(CoronaRuntime runtime) {}
	public void onResumed(CoronaRuntime runtime) {}
	public void onStarted(CoronaRuntime runtime) {
		// If this listener is told a runtime started, that runtime's Lua state replaces the one
		// copied in onCreate.
		luaState = runtime.getLuaState();
	}
	public void onSuspended(CoronaRuntime runtime) {}
}
