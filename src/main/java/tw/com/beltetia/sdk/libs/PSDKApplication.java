package tw.com.beltetia.sdk.libs;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;

import dalvik.system.BaseDexClassLoader;
import tw.com.beltetia.paymentsdk.baseLib.PaymentCheckTask;

/**
 * The application of a game that takes MyCard payments. While a payment runs, the downloaded
 * module is on the app's class path; a class loader other than Android's dex loaders is left as it is.
 */
public class PSDKApplication extends Application {
	private Object pathList, appElements;
	private Field dexElements;

	public void beginPayment() {
		File module = PaymentCheckTask.moduleFile(this);
		if (appElements != null || !module.isFile() || !(getClassLoader() instanceof BaseDexClassLoader))
			return;
		try {
			Field field = BaseDexClassLoader.class.getDeclaredField("pathList");
			field.setAccessible(true);
			pathList = field.get(getClassLoader());
			dexElements = pathList.getClass().getDeclaredField("dexElements");
			dexElements.setAccessible(true);
			appElements = dexElements.get(pathList);
			BaseDexClassLoader.class.getMethod("addDexPath", String.class).invoke(getClassLoader(), module.getPath());
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
			appElements = null;
		}
	}

	public void endPayment() {
		if (appElements == null)
			return;
		try {
			dexElements.set(pathList, appElements);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		appElements = null;
	}
}
