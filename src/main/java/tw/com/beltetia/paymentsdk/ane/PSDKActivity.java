/*
 * Runs one payment flow. onCreate asks PaymentCheckTask whether the UI module is loaded, then runs
 * either PaymentLoadTask or the check task. Their callbacks (proceedToPayment, onVersionChecked,
 * onLoadFailed) lead to openPaymentSdk, which loads the payment MainActivity class by name,
 * forwards the launch extras and starts it for a result. onActivityResult turns that result into a
 * MYARECEIVER_ACTION broadcast limited to this package, for MyReceiver, then finishes.
 * PSDKApplication receives beginPayment before the launch, and endPayment both on the result and
 * on destroy.
 */
package tw.com.beltetia.paymentsdk.ane;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import tw.com.beltetia.paymentsdk.baseLib.PaymentCallback;
import tw.com.beltetia.paymentsdk.baseLib.PaymentCheckTask;
import tw.com.beltetia.paymentsdk.baseLib.PaymentLoadTask;
import tw.com.beltetia.sdk.libs.PSDKApplication;

public class PSDKActivity extends Activity implements PaymentCallback {
	private PaymentLoadTask loadTask = null;
	private PaymentCheckTask checkTask;
	/**
	 * Replaced in onCreate by the launching intent's isTest extra, which defaults to true when
	 * absent.
	 */
	private boolean isTest = true;
	private ProgressDialog progressDialog;
	private Intent resultIntent ;

	private void openPaymentSdk() {
		PSDKApplication psdk = (PSDKApplication) getApplication();
		psdk.beginPayment();
		try {
			// The class is resolved by name at run time; if it is not found, the catch runs a new
			// check task instead of launching.
			Class<?> uiMainClass = this.getClassLoader().loadClass("soft_world.mycard.paymentapp.ui.MainActivity");
			Intent intent = new Intent(this, uiMainClass);
			intent.putExtra("AuthCode", getIntent().getStringExtra("AuthCode"));
			intent.putExtra("Other", getIntent().getStringExtra("Other"));
			intent.putExtra("isTest", isTest);
			// 动态载入后的ui模块，检查版本号
			intent.putExtra("Ver", checkTask.getVersion());

			// A Count of N above zero copies the extras Param0 through Param(N-1); Count 2 copies
			// Param0 and Param1. A zero or absent Count copies none.
			int count = getIntent().getIntExtra("Count", 0);
			if (count != 0) {
				intent.putExtra("Count", count);
				for (int i = 0; i < count; i++) {
					intent.putExtra("Param" + i, getIntent().getStringExtra("Param" + i));
				}
			}

			// Request code 9999 is the one matched in onActivityResult.
			startActivityForResult(intent, 9999);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// 动态载入后的ui模块，检查版本号
			checkTask = new PaymentCheckTask(this);
			checkTask.prepare();
			checkTask.execute();
		}
	}

	@Override
	public final void proceedToPayment() {
		openPaymentSdk();
	}

	@Override
	public final void onVersionChecked(int version) {
		// 檢查是否有新的motherboard
		if (checkTask.needsUpdate(version)) {
			// 执行异步任务
			checkTask = new PaymentCheckTask(this);
			// Each update pass uses a new PaymentCheckTask and calls prepare before execute; the
			// first run in onCreate calls execute directly.
			checkTask.prepare();
			checkTask.execute();
		} else {
			// 载入资讯成功直接开启付款程式
			openPaymentSdk();
		}

	}

	@Override
	public final void onLoadFailed() {
		Toast.makeText(this, "加載失敗，請重新操作。", Toast.LENGTH_LONG).show();
		// Finishes without sending a broadcast, so MyReceiver gets no event for a load failure.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PSDKApplication psdk = (PSDKApplication) getApplication();
		// endPayment runs for any request code, before the 9999 check.
		psdk.endPayment();
		if (requestCode == 9999) {
			if (resultCode == Activity.RESULT_OK) {
				resultIntent = new Intent(RegisterReceiverFunction.MYARECEIVER_ACTION);
				Bundle bundle = new Bundle();
				// Every "***" is removed from the result before it is sent; for example, "a***b"
				// becomes "ab". PaySdkResult must be present, or this line throws.
				bundle.putString("data", data.getStringExtra("PaySdkResult").replace("***", ""));
				bundle.putString("data_receive_eventkey", AneEventInfo.Event_Payment_Sucessed);
				resultIntent.putExtras(bundle);
				resultIntent.setAction(RegisterReceiverFunction.MYARECEIVER_ACTION);
				// setPackage limits delivery to receivers in this app.
				resultIntent.setPackage(getPackageName());
				this.sendBroadcast(resultIntent);
			} else {
				// Any result other than RESULT_OK, such as the user backing out, becomes a
				// canceled event with no data extra.
				resultIntent = new Intent(RegisterReceiverFunction.MYARECEIVER_ACTION);
				Bundle bundle = new Bundle();
				bundle.putString("data_receive_eventkey", AneEventInfo.Event_Payment_Canceled);
				resultIntent.putExtras(bundle);
				resultIntent.setAction(RegisterReceiverFunction.MYARECEIVER_ACTION);
				resultIntent.setPackage(getPackageName());
				this.sendBroadcast(resultIntent);
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 加载进度条
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("加載中...");
		progressDialog.setMax(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);

		isTest = getIntent().getBooleanExtra("isTest", true);

		checkTask = new PaymentCheckTask(this);
		if (checkTask.isModuleLoaded()) {
			// UI模块已经载入过，可以直接开启付款程式
			loadTask = new PaymentLoadTask(this);
			loadTask.execute();
		} else {
			// 第一次载入程式
			checkTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PSDKApplication psdk = (PSDKApplication) getApplication();
		psdk.endPayment();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
