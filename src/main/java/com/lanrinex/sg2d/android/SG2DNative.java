/*
 * Static bridge to the native engine, with native methods for zip access, application and window
 * lifecycle, input events and reference counting. The long arguments are handles returned by
 * applicationInitialize and windowInitialize. The int constants are codes passed into those calls.
 * context holds the current SG2DActivity for code that needs an Android context, such as
 * ClipBoard. ZipLocalFileInfo and JNIProgressDialog are objects that the zip calls fill in or
 * report to.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class SG2DNative {

	/**
	 * Written and cleared by SG2DActivity; ClipBoard reads it on platforms before HONEYCOMB.
	 */
	public static SG2DActivity context;
	
	/**
	 * Keyboard style codes 0 to 6; the return key codes below use the same 0 to 6 range.
	 */
	final static int TextInputKeyboardDefault      = 0;
	final static int TextInputKeyboardNumbers      = 1;
	final static int TextInputKeyboardPhonePad     = 2;
	final static int TextInputKeyboardDecimal      = 3;
	final static int TextInputKeyboardURL          = 4;
	final static int TextInputKeyboardEmailAddress = 5;
	final static int TextInputKeyboardASCII        = 6;
	
	final static int TextInputReturnKeyDefault = 0;
	final static int TextInputReturnKey    = 1;
	final static int TextInputReturnKeyJoin   = 2;
	final static int TextInputReturnKeyNext   = 3;
	final static int TextInputReturnKeySearch = 4;
	final static int TextInputReturnKeySend   = 5;
	final static int TextInputReturnKeyDone   = 6;
	
	/**
	 * Each event group numbers its codes from 1, so the same value means different things
	 * depending on which call carries it.
	 */
	public static final int WND_TCH_DOWN = 1;
	public static final int WND_TCH_MOVE = 2;
	public static final int WND_TCH_UP = 3;
	public static final int WND_TCH_CANCEL = 4;
	
	public static final int WND_POINT_MOVE = 1;
	public static final int WND_POINT_SCROLL = 2;
	
	public static final int WND_JOY_AXIES_MOVE = 1;
	public static final int WND_JOY_BTN_DOWN = 2;
	public static final int WND_JOY_BTN_UP = 3;
	
	public static final int WND_KEY_DOWN = 1;
	public static final int WND_KEY_UP = 2;
			
	/**
	 * Fills info and returns whether the entry was found.
	 */
	public static native boolean getZipLocalFileInfo(String zipPath, String filePath, ZipLocalFileInfo info);
	
	/**
	 * dlg receives progress through onProgress during extraction.
	 */
	public static native boolean uncompressZipFile(String zipPath, String filePath, String destDir, JNIProgressDialog dlg);
	
	/**
	 * The result is what SG2DActivity stores as cApplication; it treats zero as no application.
	 */
	public static native long applicationInitialize(Activity activity, String packageName, String assetName, String dataPath, String cachePath);
	public static native void applicationResume(long applicationId);
	public static native void applicationPause(long applicationId);
	public static native void applicationExit(long applicationId);
	public static native void applicationRunFrame(long applicationId, long frameTime);
	
	public static native long windowInitialize(View view, long applicationId, int style, int position, float scale);
	public static native void windowKeyEvent(long windowId, int keyEvent, int keyChar, int keyFlag, int keyMeta);
	public static native void windowTouch(long windowId, int touchType, int touchCount, int[] touchData);
	public static native void windowPointer(long windowId, int pointType, float x, float y, float crop);
	public static native void windowJoystickEvent(long windowId, String padStr, int joyPadIdx, float axixX, float axixY, int axixZ);
	public static native void windowReisze(long windowId, int sizeX, int sizeY, float scale);
	public static native void windowClose(long applicationId, long windowId);
	public static native void windowSurfaceCreated(View view, long applicationId, long windowId);
	public static native void windowInputText(long jsWindowProxy, String pStrBytes);
	public static native void windowKeyboardRegionChange(long jsWindowProxy, int inputType, int aniSpeed, int height, int margin);
	public static native void windowCloseKeyBoard(long applicationId, long windowId);
	public static native void windowInitEditText(long applicationId, long windowId);
	
	public static native long objectRetain(long ptrRetain);
	public static native long objectRelease(long ptrRelease);
	
	/**
	 * Public fields so the native side can write them directly.
	 */
	public static class ZipLocalFileInfo {
		public long compressedSize;
		public long uncompressedSize;
		public long compressType;
		public long crc32;
	}
	
	public static class JNIProgressDialog extends ProgressDialog {
		public JNIProgressDialog(Context context, int icon) {
			super(context);
			
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setIcon(icon);
			setProgress(0);
			setMax(100);
			setIndeterminate(false);
			// Not cancelable by the user, so cancel() is reached only from code.
			setCancelable(false);
		}
		
		/**
		 * Updates the bar and returns false after a cancel; for example, onProgress(50, 200) shows
		 * 25% and returns true until cancel() is called.
		 */
		public boolean onProgress(int completed, int total) {
			setMax(total);
			setProgress(completed);
			return !mCanceled;
		}
		
		@Override
		public void cancel() {
			if (!mCanceled) {
				mCanceled = true;
				super.cancel();
			}
		}

		protected boolean mCanceled = false;
	}

	
}
