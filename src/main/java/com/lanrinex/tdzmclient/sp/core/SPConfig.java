/*
 * Supplies the ServiceProvider that GameSP builds, here always a new MASServiceProvider.
 */
package com.lanrinex.tdzmclient.sp.core;

import com.lanrinex.tdzmclient.sp.MAS.MASServiceProvider;

public class SPConfig {
	
	public static ServiceProvider getServiceProviderInstance() {
		// MAS
		return new MASServiceProvider();
	}
}
