/*
 * Puts a Robolectric run into a known state and offers helpers that step the main looper. prepare
 * reports GL ES 2.0 and mounted external storage, starts Servers, installs the exit-refusing
 * security manager, and clears the static state of MainActivity, SG2DNative and Engine. start
 * calls prepare, builds MainActivity through setup and waits until its initializer reports
 * completion.
 */
package com.lanrinex.sg2d.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanrinex.tdzmclient.MainActivity;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.engine.Engine;
import stubs.servers.Servers;

/** The device's part of a run: GL ES 2.0, mounted storage, the stand-in servers, a kept-alive JVM. */
public class Device {

	/** Set when the code asked the process to exit; the exit itself is refused. */
	public static volatile boolean exitAsked;

	public static class ExitRefused extends SecurityException {
	}

	public static void prepare() throws Exception {
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// 0x20000 is GL ES 2.0: the major version sits in the high 16 bits and the minor in the
		// low 16.
		gles2.reqGlEsVersion = 0x20000;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Servers.start();
		// The instanceof check keeps repeated prepare calls from installing a new manager each
		// time.
		if (!(System.getSecurityManager() instanceof ExitBlocker))
			System.setSecurityManager(new ExitBlocker());
		// Cleared here so a flag set by an earlier test does not carry into this one.
		exitAsked = false;
		MainActivity.singleton = null;
		SG2DNative.context = null;
		Engine.reset();
	}

	public static ActivityController<MainActivity> start() throws Exception {
		prepare();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		idleUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return activity.mInitializer.completed();
			}
		});
		return controller;
	}

	/** Runs the main looper, advancing its clock, until the condition holds, for 10 s at most. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Each pass advances the looper clock by 20 ms, then sleeps 5 ms of real time so other
		// threads can run. The 10 s limit is measured in wall-clock time, not looper time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a dialog other than the given one to show, and returns it. */
	public static AlertDialog nextDialog(final AlertDialog previous) throws InterruptedException {
		idleUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != previous && d.isShowing();
			}
		});
		// The dialog that met the condition is fetched again, because the lambda could not return
		// it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("[dialog] " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
		return d;
	}

	/**
	 * Allows every permission except exit, so installing it changes nothing else.
	 */
	private static class ExitBlocker extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// An exit requested from surefire's own frames goes through, so the forked JVM can
			// still end. Any other exit is recorded and refused with ExitRefused.
			for (StackTraceElement frame : Thread.currentThread().getStackTrace())
				if (frame.getClassName().startsWith("org.apache.maven.surefire"))
					return;
			exitAsked = true;
			throw new ExitRefused();
		}
	}
}
