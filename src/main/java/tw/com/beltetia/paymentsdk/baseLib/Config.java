package tw.com.beltetia.paymentsdk.baseLib;

public class Config {
	/** Name of the result extra of a payment (request code 9999). */
	public static final String PaySDK_Result = "PaySdkResult";
}
