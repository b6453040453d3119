// Stand-in for MyCard's payment UI module: not the real module. It answers unpaid; only test code may add to paidAuthCodes.
package soft_world.mycard.paymentapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Shows the order it was given; its Pay button answers RESULT_OK with PaySdkResult, back answers RESULT_CANCELED. */
public class MainActivity extends Activity {
	/** Auth codes answered as paid. Only test code adds to it. */
	public static final Set<String> paidAuthCodes = ConcurrentHashMap.newKeySet();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		StringBuilder text = new StringBuilder("AuthCode: " + in.getStringExtra("AuthCode") + "\nisTest: "
				+ in.getBooleanExtra("isTest", false) + "\nOther: " + in.getStringExtra("Other") + "\nVer: " + in.getIntExtra("Ver", 0));
		for (int i = 0; i < in.getIntExtra("Count", 0); i++)
			text.append("\nParam" + i + ": " + in.getStringExtra("Param" + i));
		TextView order = new TextView(this);
		order.setText(text);
		Button pay = new Button(this);
		pay.setId(android.R.id.button1);
		pay.setText("Pay");
		pay.setOnClickListener(v -> answer());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(order);
		layout.addView(pay);
		setContentView(layout);
	}

	private void answer() {
		boolean paid = paidAuthCodes.contains(getIntent().getStringExtra("AuthCode"));
		JSONObject result = new JSONObject();
		try {
			result.put("returnCode", "1");
			result.put("payResult", paid ? "3" : "0");
			result.put("returnMsg", paid ? "Paid" : "Not paid");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		setResult(RESULT_OK, new Intent().putExtra("PaySdkResult", result.toString()));
		finish();
	}
}
