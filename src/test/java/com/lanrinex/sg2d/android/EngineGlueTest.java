/*
 * Tests the glue between the Android layer and the engine: the GL view's surface, frame and input
 * calls, the initializer's term order, the progress dialog, the UI-thread synter, queued media
 * scans, and the clipboard, vibration and web view layout helpers. The checks read Engine.calls, a
 * list of call strings, and compare the newest one with a given name. Tests that set
 * SG2DNative.context put null back when they are done.
 */
package com.lanrinex.sg2d.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanrinex.sg2d.android.clip.ClipBoard;
import com.lanrinex.sg2d.android.os.ExtUtil;
import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.UIThreadSynter;
import com.zensara.sdk.util.CustomRelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class EngineGlueTest {

	/**
	 * Returns the last recorded call whose text starts with the name and an opening parenthesis,
	 * or null. found keeps being overwritten, so the newest match wins. The list's lock is held
	 * while it is read.
	 */
	private static String last(String name) {
		String found = null;
		synchronized (Engine.calls) {
			for (String call : Engine.calls)
				if (call.startsWith(name + "("))
					found = call;
		}
		return found;
	}

	@Test
	public void glesViewHandsTheEngineItsSurfaceFramesAndInput() throws Exception {
		MainActivity activity = Device.start().get();
		GLESView view = activity.getGLESView();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// surfaceCreated is delivered to each callback by hand, then a 640 x 480 change follows,
		// matching the order a real surface goes through.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 640, 480);
		assertNotNull(last("windowSurfaceCreated"));
		// The width and height must appear side by side in the middle of the argument list.
		assertTrue(last("windowReisze").contains(", 640, 480, "));

		long frames = Engine.frames;
		// 100 ms of looper idling must add frames while the view runs, and the same idling must
		// add none after onPause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Engine.frames > frames);
		view.onPause();
		frames = Engine.frames;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(frames, Engine.frames);

		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// A touch at (10, 20) must end the call with 1, 1 and then the list [0, 10, 20].
		assertTrue(last("windowTouch").endsWith(", 1, 1, [0, 10, 20])"));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// KEYCODE_A is 29 and lower-case a is 97, so releasing A must end the key call with 2, 29,
		// 97, 0.
		assertTrue(last("windowKeyEvent").endsWith(", 2, 29, 97, 0)"));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// KEYCODE_BUTTON_A is 96. A gamepad button is expected as a joystick call that carries
		// 0.0, 0.0 and ends with 96.
		assertTrue(last("windowJoystickEvent").endsWith(", 2, 0.0, 0.0, 96)"));

		MotionEvent hover = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 5, 6, 0);
		// The mouse source is what the check relies on: the hover at (5, 6) must be seen as a
		// pointer call. The same kind of motion from a joystick source below must be seen as a
		// joystick call carrying 0.5 and -1.0.
		hover.setSource(InputDevice.SOURCE_MOUSE);
		view.dispatchGenericMotionEvent(hover);
		assertTrue(last("windowPointer").endsWith(", 1, 5.0, 6.0, 0.0)"));
		MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0.5f, -1f, 0);
		stick.setSource(InputDevice.SOURCE_JOYSTICK);
		view.dispatchGenericMotionEvent(stick);
		assertTrue(last("windowJoystickEvent").endsWith(", 1, 0.5, -1.0, 0)"));

		assertFalse(view.checkHideKeyBoard());
	}

	@Test
	public void initerRunsTermsInOrderAndReportsTheirErrors() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// The reporter gets each error's title and message, so the list mixes term output with
		// reports in the order they happen.
		SG2DAppIniter initer = new SG2DAppIniter((title, msg) -> seen.add(title + ":" + msg));
		initer.addInitializer(new SG2DAppIniter.InitTerm() {
			public void run() {
				seen.add("first");
				reportError("Term", "told");
				// complete is what lets the second term start.
				complete();
			}
		});
		initer.addInitializer(new SG2DAppIniter.InitTerm() {
			public void run() {
				seen.add("second");
				// A thrown Error is reported under the title AppIniter with its message, and the
				// chain stops there. The third term never runs, and the initer never counts as
				// completed.
				throw new Error("broken");
			}
		});
		initer.addInitializer(new SG2DAppIniter.InitTerm() {
			public void run() {
				seen.add("third");
			}
		});
		initer.runNext();
		// Idling the main looper lets any term posted there run before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[first, Term:told, second, AppIniter:broken]", seen.toString());
		assertFalse(initer.completed());
	}

	@Test
	public void progressDialogFollowsTheCountsAndStopsOnceCancelled() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SG2DNative.JNIProgressDialog dialog = new SG2DNative.JNIProgressDialog(activity, 0);
		// The two counts must set the progress to 30 and the maximum to 120, and onProgress
		// returns true while the dialog has not been cancelled.
		assertTrue(dialog.onProgress(30, 120));
		assertEquals(120, dialog.getMax());
		assertEquals(30, dialog.getProgress());
		dialog.cancel();
		// A second cancel must do no harm. Once cancelled, onProgress returns false.
		dialog.cancel();
		assertFalse(dialog.onProgress(60, 120));
	}

	@Test
	public void synterBlocksTheWorkerUntilTheUiThreadRanIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Thread[] ranOn = new Thread[1];
		// The worker calls run off the main thread. run must block the worker until the UI thread
		// has executed the task, so the worker can only end once idleUntil has stepped the main
		// looper.
		Thread worker = new Thread(() -> new UIThreadSynter(activity).run(() -> ranOn[0] = Thread.currentThread()));
		worker.start();
		Device.idleUntil(() -> !worker.isAlive());
		// The task recorded the thread it ran on, which must be the main looper's thread.
		assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
	}

	/** As the device: the media provider, which records each file it is asked to scan. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Records the arg of every call in arrival order. It is static and never cleared, so the
		 * scan test expects exactly the three paths it adds.
		 */
		static final List<String> scanned = new ArrayList<String>();

		public boolean onCreate() { return true; }
		/**
		 * query and the other methods return null or 0. The scan test only checks what reaches
		 * call.
		 */
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(android.net.Uri u) { return null; }
		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			scanned.add(arg);
			return null;
		}
	}

	@Test
	public void aLoneMediaScanRunsAndLaterOnesRunOneAtATimeInArrivalOrder() throws Exception {
		// Registering the provider under the media store's authority sends calls meant for the
		// media store to MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
		SG2DNative.context = Robolectric.buildActivity(MainActivity.class).get();
		// The first scan must finish alone before two more are queued. b and c must then arrive
		// one after the other, in the order they were asked for.
		ExtUtil.scanMediaFile("/sdcard/a.png");
		Device.idleUntil(() -> MediaProvider.scanned.size() == 1);
		ExtUtil.scanMediaFile("/sdcard/b.png");
		ExtUtil.scanMediaFile("/sdcard/c.png");
		Device.idleUntil(() -> MediaProvider.scanned.size() == 3);
		assertEquals("[/sdcard/a.png, /sdcard/b.png, /sdcard/c.png]", MediaProvider.scanned.toString());
		// Cleared so a later test does not see this activity as the context.
		SG2DNative.context = null;
	}

	@Test
	public void clipBoardShakeAndWebViewLayout() {
		Context context = RuntimeEnvironment.getApplication();
		// With no clipboard manager set, getClipBoardText must give an empty string instead of
		// failing.
		ClipBoard.mClipBoardVer11 = null;
		assertEquals("", ClipBoard.getClipBoardText());
		ClipBoard.getSingleton().setClipBoardMgr(context.getSystemService(Context.CLIPBOARD_SERVICE));
		ClipBoard.setClipBoardText("hello");
		assertEquals("hello", ClipBoard.getClipBoardText());

		SG2DNative.context = Robolectric.buildActivity(MainActivity.class).get();
		ExtUtil.shakeDevice();
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern is a wait of 100 ms followed by 600 ms of vibration.
		assertArrayEquals(new long[] { 100, 600 }, shadowOf(vibrator).getPattern());
		SG2DNative.context = null;

		CustomRelativeLayout layout = new CustomRelativeLayout(context);
		WebView web = layout.getTheWebView();
		// The web view must be the layout's first child, fill it in both directions and be aligned
		// to the parent's bottom.
		assertSame(web, layout.getChildAt(0));
		assertEquals(com.facebook.android.R.attr.show_search_box, web.getId());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}
}
