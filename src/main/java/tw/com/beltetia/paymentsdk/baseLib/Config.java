package tw.com.beltetia.paymentsdk.baseLib;

public class Config {
	/** The extra that carries the payment module's result, a JSON text. */
	public static final String PaySDK_Result = "PaySdkResult";
	/** The module server: the latest module version, and the module itself. */
	public static final String VERSION_URL = "http://module.paysdk.example/paymentsdk/version";
	public static final String MODULE_URL = "http://module.paysdk.example/paymentsdk/module";
	/** The payment screen of the module. */
	public static final String MODULE_MAIN = "soft_world.mycard.paymentapp.ui.MainActivity";
}
