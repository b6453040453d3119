// Stand-in for AIR's FREExtension: not the real AIR runtime.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String type);

	void dispose();
}
