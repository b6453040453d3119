/*
 * Event codes that PSDKActivity broadcasts and MyReceiver forwards to the AIR extension context.
 */
package tw.com.beltetia.paymentsdk.ane;

public class AneEventInfo {
	public static final String Event_Payment_Sucessed = "MyCardSDK_Payment_sucessed";
	public static final String Event_Payment_Failed = "MyCardSDK_Payment_failed";
	public static final String Event_Payment_Canceled = "MyCardSDK_Payment_Canceled";
}
