// Stand-in for AIR's FREFunction: not the real AIR runtime.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
