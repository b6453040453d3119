package com.lanrinex.sg2d.android;

/**
 * Receives the errors that initialization reports, as a title and a message.
 */
public interface SG2DErrorReporter {
	public void reportError(String title, String msg);
}
