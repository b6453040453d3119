/*
 * Entry point the AIR runtime loads. Every context type it asks for gets a new MyCardContext, and
 * initialize and dispose do nothing.
 */
package tw.com.beltetia.paymentsdk.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/** The native extension the AIR runtime loads. */
public class MyCardExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String type) {
		return new MyCardContext();
	}

	@Override
	public void dispose() {
	}
}
