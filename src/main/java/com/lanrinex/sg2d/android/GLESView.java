package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

/**
 * The engine's window: a surface view that hands the engine what it receives, the surface's
 * creation and size, a frame about every 16 ms, and the touch, key, pointer and
 * joystick events. The engine draws on the surface with the GL ES version given.
 */
public class GLESView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/** Set from the manifest's useAndroidEdit meta-data before the view is made. */
	public static boolean UseAndroidEdit = false;

	public int mContentTopHeight;

	private static final int FRAME_MILLIS = 16;
	private final Handler mFrames = new Handler(Looper.getMainLooper());
	private long mApplication;
	private long mWindow;
	private boolean mPaused;
	private boolean mKeyboardShown;

	public GLESView(Activity activity, int glVersion, long application) {
		super(activity);
		mApplication = application;
		mWindow = SG2DNative.windowInitialize(this, application, glVersion, 0, getResources().getDisplayMetrics().density);
		if (UseAndroidEdit)
			SG2DNative.windowInitEditText(application, mWindow);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public View getView() {
		return this;
	}

	/** Frames run while the view is in a window, as a GL surface view renders, unless paused. */
	public void onResume() {
		mPaused = false;
		startFrames();
	}

	public void onPause() {
		mPaused = true;
		mFrames.removeCallbacks(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startFrames();
	}

	@Override
	protected void onDetachedFromWindow() {
		mFrames.removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	private void startFrames() {
		mFrames.removeCallbacks(this);
		if (!mPaused)
			mFrames.postDelayed(this, FRAME_MILLIS);
	}

	@Override
	public void run() {
		SG2DNative.applicationRunFrame(mApplication, SystemClock.uptimeMillis());
		mFrames.postDelayed(this, FRAME_MILLIS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SG2DNative.windowSurfaceCreated(this, mApplication, mWindow);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		SG2DNative.windowReisze(mWindow, width, height, getResources().getDisplayMetrics().density);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Hides the soft keyboard when it is up and tells the engine. Returns whether it was up.
	 */
	public boolean checkHideKeyBoard() {
		if (!mKeyboardShown)
			return false;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		mKeyboardShown = false;
		SG2DNative.windowCloseKeyBoard(mApplication, mWindow);
		return true;
	}

	/** The window's insets say whether the soft keyboard is up. */
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		mKeyboardShown = insets.isVisible(WindowInsets.Type.ime());
		return super.onApplyWindowInsets(insets);
	}

	/**
	 * Each pointer goes to the engine as three ints: its id, x and y.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int type;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			type = SG2DNative.WND_TCH_DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			type = SG2DNative.WND_TCH_MOVE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			type = SG2DNative.WND_TCH_UP;
			break;
		case MotionEvent.ACTION_CANCEL:
			type = SG2DNative.WND_TCH_CANCEL;
			break;
		default:
			return false;
		}
		int count = event.getPointerCount();
		int first = 0;
		// A pointer going up or down alone is the one reported.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			first = event.getActionIndex();
			count = 1;
		}
		int[] data = new int[count * 3];
		for (int i = 0; i < count; i++) {
			data[i * 3] = event.getPointerId(first + i);
			data[i * 3 + 1] = (int) event.getX(first + i);
			data[i * 3 + 2] = (int) event.getY(first + i);
		}
		SG2DNative.windowTouch(mWindow, type, count, data);
		return true;
	}

	/**
	 * Mouse moves and scrolls go to the engine as pointer events, joystick axes as joystick moves.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			SG2DNative.windowJoystickEvent(mWindow, padName(event.getDevice()), SG2DNative.WND_JOY_AXIES_MOVE,
					event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), 0);
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_HOVER_MOVE:
			SG2DNative.windowPointer(mWindow, SG2DNative.WND_POINT_MOVE, event.getX(), event.getY(), 0);
			return true;
		case MotionEvent.ACTION_SCROLL:
			SG2DNative.windowPointer(mWindow, SG2DNative.WND_POINT_SCROLL, event.getX(), event.getY(),
					event.getAxisValue(MotionEvent.AXIS_VSCROLL));
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return sendKey(SG2DNative.WND_KEY_DOWN, SG2DNative.WND_JOY_BTN_DOWN, keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return sendKey(SG2DNative.WND_KEY_UP, SG2DNative.WND_JOY_BTN_UP, keyCode, event) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Gamepad buttons go to the engine as joystick events carrying the key code; back is left to
	 * the activity; other keys go as key events.
	 */
	private boolean sendKey(int keyType, int joyType, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		if (KeyEvent.isGamepadButton(keyCode)) {
			SG2DNative.windowJoystickEvent(mWindow, padName(event.getDevice()), joyType, 0, 0, keyCode);
		} else {
			SG2DNative.windowKeyEvent(mWindow, keyType, keyCode, event.getUnicodeChar(), event.getMetaState());
		}
		return true;
	}

	private static String padName(InputDevice device) {
		return device == null ? "" : device.getName();
	}
}
