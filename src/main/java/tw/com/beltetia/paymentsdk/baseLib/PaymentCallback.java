package tw.com.beltetia.paymentsdk.baseLib;

/** What PaymentCheckTask and PaymentLoadTask report to the payment activity. */
public interface PaymentCallback {
	/** The version check found this latest module version on the server. */
	void onVersionChecked(int version);

	/** The check, the download or the load failed. */
	void onLoadFailed();

	/** The module is downloaded or loaded: its payment screen can open. */
	void proceedToPayment();
}
