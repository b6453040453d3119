/*
 * Robolectric tests of MainActivity's startup and lifecycle, driven through Device.start and
 * checked against the stub Engine. Engine records the parameters it was given and the calls it
 * received, which find searches by name. Other tests build a RespackManager with an overridden
 * context or directory to check where the read-only disk is placed and what happens when there is
 * no room. A requested process exit surfaces as Device.ExitRefused with Device.exitAsked set,
 * which assertExits and the destroy test catch.
 */
package com.lanrinex.tdzmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowInsets;

import com.lanrinex.sg2d.android.Device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// Cleared so getLatestAlertDialog only sees dialogs raised by the current test.
		ShadowAlertDialog.reset();
	}

	/** The start command: what the engine received, and the dialogs that came up (none). */
	@Test
	public void startHandsTheEngineItsParametersAndRunsTheThreeTerms() throws Exception {
		MainActivity activity = Device.start().get();
		System.out.println("[start] engine received: " + Engine.params);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("[start] dialogs: " + shadowOf(progress).getTitle() + " (" + shadowOf(progress).getMessage() + "), dismissed: " + !progress.isShowing());
		String disk = Environment.getExternalStorageDirectory() + "/lanrinex/com.lanrinex.tdzmclient/common.sfd";
		assertEquals(disk, Engine.params.get("readOnlyDisk"));
		assertEquals("zh-TW", Engine.params.get("language"));
		assertEquals("http://res.update-server.example/res/", Engine.params.get("resourceURL"));
		assertEquals("http://res2.update-server.example/res/", Engine.params.get("resourceBackupURL"));
		assertEquals("serverlist.xml", Engine.params.get("serverListFile"));
		assertEquals("MAS", Engine.params.get("spid"));
		assertEquals("mas1001", Engine.params.get("rechargeid"));
		assertEquals("logo_mas.png", Engine.params.get("spLogo"));
		assertEquals("1.0.0", Engine.params.get("verName"));
		assertEquals(MainActivity.GidType.zh_TW, activity.m_GidType);
		assertNotNull(activity.getGLESView());
		// The archive must be extracted before the engine is initialized.
		assertTrue(Engine.calls.indexOf(find("uncompressZipFile")) < Engine.calls.indexOf(find("applicationInitialize")));
		assertTrue(progress instanceof com.lanrinex.sg2d.android.SG2DNative.JNIProgressDialog);
		assertEquals("初始化", shadowOf(progress).getTitle());
		assertFalse(progress.isShowing());
	}

	@Test
	public void readOnlyDiskIsExtractedOnceWithItsCrc() throws Exception {
		MainActivity activity = Device.start().get();
		File disk = new File(Engine.params.get("readOnlyDisk"));
		ZipFile apk = new ZipFile(activity.getPackageResourcePath());
		// The expected CRC comes from the asset's own zip entry inside the installed package.
		long crc = apk.getEntry("assets/common.sfd").getCrc();
		assertEquals(apk.getEntry("assets/common.sfd").getSize(), disk.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(disk + ".crc"))) {
			// DataInputStream.readInt reads the sidecar as a big-endian 4-byte value, so the
			// 32-bit CRC held in a long is cast to int before comparing.
			assertEquals((int) crc, in.readInt());
		}
		// The assertions after this second start expect a disk whose sidecar CRC already matches
		// to skip extraction while still initializing the engine.
		Device.start();
		assertNull(find("uncompressZipFile"));
		assertNotNull(find("applicationInitialize"));
	}

	@Test
	public void noDiskAnywhereGivesAnEmptyPathAndNoExtraction() throws Exception {
		Device.prepare();
		final File empty = File.createTempFile("nodisk", ".apk");
		// Closing a ZipOutputStream that has no entries writes an archive with no
		// assets/common.sfd.
		new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(empty)).close();
		RespackManager manager = new RespackManager(new ContextWrapper(Robolectric.buildActivity(MainActivity.class).get().getApplicationContext()) {
			@Override
			public String getPackageResourcePath() {
				return empty.getPath();
			}
		});
		// With no disk in the package, the install location is the empty string, and installing to
		// that path extracts nothing.
		assertEquals("", manager.getReadOnlyDiskInstallLocation());
		manager.installReadOnlyDisk("", null);
		assertNull(find("uncompressZipFile"));
	}

	@Test
	public void anOldDiskCountsTheSpaceItsOverwriteFrees() throws Exception {
		Device.prepare();
		Context app = RuntimeEnvironment.getApplication();
		final File card = new File(app.getCacheDir(), "card");
		File old = new File(card + "/lanrinex/com.lanrinex.tdzmclient/common.sfd");
		old.getParentFile().mkdirs();
		// The stale disk is made exactly as long as the packaged asset, for example N bytes.
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(old, "rw")) {
			f.setLength(new ZipFile(app.getPackageResourcePath()).getEntry("assets/common.sfd").getSize());
		}
		RespackManager manager = new RespackManager(app) {
			@Override
			public File getSDCardDir() {
				return new File(card.getPath()) {
					@Override
					public long getFreeSpace() {
						// Even with 0 bytes free, the old file's path is chosen: overwriting it
						// frees N bytes, and 0 + N covers the N bytes needed.
						return 0;
					}
				};
			}
		};
		assertEquals(old.getPath(), manager.getReadOnlyDiskInstallLocation());
	}

	@Test
	public void noRoomShowsTheStorageErrorWhoseButtonExits() throws Exception {
		Device.prepare();
		// With external storage unmounted, only the internal data directory is left as a place for
		// the disk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		final MainActivity activity = controller.get();
		controller.create();
		Field field = MainActivity.class.getDeclaredField("mRespackManager");
		field.setAccessible(true);
		// The manager is swapped in after create() and before the dialog is awaited, so the
		// storage check made afterwards sees a data dir with zero free space.
		field.set(activity, new RespackManager(activity) {
			@Override
			public File getDataDir() {
				return new File(activity.getFilesDir().getPath()) {
					@Override
					public long getFreeSpace() {
						return 0;
					}
				};
			}
		});
		AlertDialog dialog = Device.nextDialog(null);
		assertEquals("可用空间不足，请清理系统空间后重新开启程序！", shadowOf(dialog).getMessage());
		assertNull(find("uncompressZipFile"));
		assertExits(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void reportErrorShowsTheLocalizedDialogWhoseButtonExits() throws Exception {
		MainActivity activity = Device.start().get();
		activity.reportError("InitApp", "broken");
		AlertDialog dialog = Device.nextDialog(null);
		assertEquals("broken", shadowOf(dialog).getMessage());
		// The button label follows the app's default language, as in the dialog messages.
		assertEquals("確定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertExits(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void everyRegisteredHandlerRunsOnItsCallbackPreHandlersFirst() throws Exception {
		ActivityController<MainActivity> controller = Device.start();
		MainActivity activity = controller.get();
		final List<String> seen = new ArrayList<String>();
		// Each lifecycle handler records its own name, so the final list shows the order in which
		// they fired.
		for (final String name : new String[] { "start", "restart", "stop", "pause", "resume", "destroy" }) {
			Runnable r = new Runnable() {
				public void run() {
					seen.add(name);
				}
			};
			switch (name) {
			case "start": activity.registerStartHandler(r); break;
			case "restart": activity.registerRestartHandler(r); break;
			case "stop": activity.registerStopHandler(r); break;
			case "pause": activity.registerPauseHandler(r); break;
			case "resume": activity.registerResumeHandler(r); break;
			// Uses the destroy registration method under the name it has.
			default: activity.registerDestoryandler(r);
			}
		}
		activity.registerPreActivityResultHandler((req, res, data) -> seen.add("preResult" + req));
		activity.registerActivityResultHandler((req, res, data) -> seen.add("result" + req));
		activity.registerPreNewIntentHandler(intent -> seen.add("preIntent"));
		activity.registerNewIntentHandler(intent -> seen.add("intent"));
		activity.registerSaveInstanceStateHandler(state -> seen.add("save"));
		activity.registerWindowFocusChanged(focus -> seen.add("focus" + focus));
		activity.registerConfigurationChanged(config -> seen.add("config"));
		// Restarting an activity passes through start before resume, so "start" is recorded after
		// "restart".
		controller.pause().stop().restart().resume();
		activity.onActivityResult(7, 0, null);
		controller.newIntent(new Intent());
		controller.saveInstanceState(new Bundle());
		controller.windowFocusChanged(false);
		controller.configurationChange(new Configuration());
		controller.pause().stop();
		try {
			// Destroying the activity asks for a process exit, which surfaces as
			// Device.ExitRefused only after the destroy handler has run.
			controller.destroy();
			fail("exit expected");
		} catch (Device.ExitRefused e) {
			assertTrue(Device.exitAsked);
		}
		// Each pre-handler fires before its main handler; focus shows the value false that was
		// passed.
		assertEquals("[pause, stop, restart, start, resume, preResult7, result7, preIntent, intent, save, focusfalse, config, pause, stop, destroy]",
				seen.toString());
	}

	@Test
	public void backHidesTheKeyboardThenRunsHandlersElseAsksToQuit() throws Exception {
		MainActivity activity = Device.start().get();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Reports the soft keyboard as visible, so the first back press only closes it through the
		// engine and raises no dialog.
		activity.getGLESView().dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
		activity.onBackPressed();
		assertNotNull(find("windowCloseKeyBoard"));
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());

		activity.onBackPressed();
		AlertDialog dialog = Device.nextDialog(progress);
		assertEquals("退出", shadowOf(dialog).getTitle());
		assertEquals("確定要退出遊戲嗎？", shadowOf(dialog).getMessage());
		// Confirming the quit dialog finishes the activity once the main looper has run the posted
		// work.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		final int[] ran = { 0 };
		// Once a back handler is registered, it runs in place of the quit dialog, so the latest
		// dialog stays the same.
		activity.registerOnBackPressedHandler(() -> ran[0]++);
		activity.onBackPressed();
		assertEquals(1, ran[0]);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void languageChoosesTheGidTypeAndTheExitDialogText() throws Exception {
		// Each case gives a metadata language, the GidType it should select (null for an
		// unsupported language) and the expected title of the exit dialog.
		Object[][] cases = { { "ko-KR", MainActivity.GidType.ko_KR, "종료" }, { "fr-FR", null, "Quit" } };
		for (Object[] c : cases) {
			Device.prepare();
			ShadowAlertDialog.reset();
			String pkg = "com.lanrinex.tdzmclient";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("language", (String) c[0]);
			MainActivity activity = Device.start().get();
			assertEquals(c[1], activity.m_GidType);
			activity.onBackPressed();
			AlertDialog dialog = Device.nextDialog(null);
			assertEquals(c[2], shadowOf(dialog).getTitle());
		}
	}

	private static void assertExits(android.widget.Button button) {
		try {
			button.performClick();
			// Runs work the click posted to the main looper; reaching fail means no exit was
			// requested.
			shadowOf(Looper.getMainLooper()).idle();
			fail("exit expected");
		} catch (Device.ExitRefused e) {
			assertTrue(Device.exitAsked);
		}
	}

	/**
	 * Returns the first recorded engine call whose text starts with the name and "(", or null if
	 * there is none. The "(" keeps a name from matching a longer name that starts with it. The
	 * list is locked because calls can be recorded from other threads.
	 */
	static String find(String name) {
		synchronized (Engine.calls) {
			for (String call : Engine.calls)
				if (call.startsWith(name + "("))
					return call;
		}
		return null;
	}
}
