/*
 * Tests MainActivity's update check against the stub VersionServer. Each test publishes a release
 * under the package and channel key, starts the activity, and waits for the mUpdater thread it
 * reads by reflection to end. Depending on the release and the answer to the prompt, nothing
 * happens, the server's message is shown, the download is skipped, or a package is downloaded to
 * external storage. After a download, a tap on the overlay launches an install, unless the
 * package's signer differs from the installed one.
 */
package com.lanrinex.tdzmclient.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanrinex.sg2d.android.Device;
import com.lanrinex.tdzmclient.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.servers.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

	private static final String KEY = "com.lanrinex.tdzmclient//tw_google";
	private MainActivity activity;

	@After
	public void tearDown() {
		// Removed so a release published by one test cannot reach the next one.
		VersionServer.releases.remove(KEY);
	}

	private Thread start(VersionServer.Release release) throws Exception {
		VersionServer.releases.put(KEY, release);
		activity = Device.start().get();
		// The updater thread is created during startup, so it is read only after Device.start.
		return (Thread) field("mUpdater");
	}

	private Object field(String name) throws Exception {
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private static void finish(final Thread updater) throws InterruptedException {
		// Idles the main looper until the thread ends, so any dialogs it posted have been shown.
		Device.idleUntil(() -> !updater.isAlive());
	}

	private static AlertDialog progressDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sameVersionDoesNothing() throws Exception {
		// "1.0.0" is the running version, so no dialog appears after the startup progress dialog.
		Thread updater = start(new VersionServer.Release("1.0.0", "2026-12-01", null, null));
		AlertDialog progress = progressDialog();
		finish(updater);
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionZeroShowsTheServersMessage() throws Exception {
		// With version "0", the second field is shown as the message of the update dialog.
		Thread updater = start(new VersionServer.Release("0", "Closed for maintenance", null, null));
		AlertDialog dialog = Device.nextDialog(progressDialog());
		assertEquals("遊戲更新", shadowOf(dialog).getTitle());
		assertEquals("Closed for maintenance", shadowOf(dialog).getMessage());
		finish(updater);
	}

	@Test
	public void laterStopsTheUpdate() throws Exception {
		File tiny = packageFile("tiny");
		Thread updater = start(new VersionServer.Release("1.1.0", "2026-12-20", tiny, tiny));
		AlertDialog ask = Device.nextDialog(progressDialog());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finish(updater);
		// Choosing later downloads nothing.
		assertFalse(downloaded().exists());
	}

	@Test
	public void startInstallsThePackDownloadsWithProgressAndATapPromptsTheInstall() throws Exception {
		File tiny = packageFile("tiny");
		// The installed package and the served package report the same signer.
		signAs("installer", "installer");
		Thread updater = start(new VersionServer.Release("1.1.0", "2026-12-20", tiny, packageFile("full")));
		AlertDialog ask = Device.nextDialog(progressDialog());
		assertEquals("發現新版本，是否開始更新？", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finish(updater);
		// The resource pack installed, so the tiny package is the one downloaded.
		assertArrayEquals(Files.readAllBytes(tiny.toPath()), Files.readAllBytes(downloaded().toPath()));
		VersionUpdateView overlay = (VersionUpdateView) field("mUpdateView");
		assertNotNull(overlay.getParent());
		// A touch-up event at (10, 10) on the overlay.
		overlay.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(downloaded().getPath(), install.getData().getPath());
	}

	@Test
	public void aPackageSignedOtherwiseIsDeletedAndNotOffered() throws Exception {
		// A different signer makes the downloaded package get deleted, so the tap starts no
		// install.
		signAs("installer", "stranger");
		Thread updater = start(new VersionServer.Release("1.1.0", "2026-12-20", packageFile("tiny"), packageFile("full")));
		Device.nextDialog(progressDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finish(updater);
		assertFalse(downloaded().exists());
		VersionUpdateView overlay = (VersionUpdateView) field("mUpdateView");
		overlay.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static File packageFile(String name) throws Exception {
		File file = File.createTempFile(name, ".apk");
		// Each package file holds different bytes, so the one downloaded can be identified.
		Files.write(file.toPath(), ("package " + name).getBytes());
		return file;
	}

	private static File downloaded() {
		// Downloads are saved as the package name followed by "_1.1.0.apk" in the external storage
		// root.
		return new File(Environment.getExternalStorageDirectory(), "com.lanrinex.tdzmclient_1.1.0.apk");
	}

	/** As the device: the installed package's signer, and the signer its parser reads from the download. */
	private static void signAs(String installed, String served) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed package gets the signer installed. The package manager's archive lookup
		// for the download path then returns a package signed by served.
		shadowOf(pm).getInternalMutablePackageInfo("com.lanrinex.tdzmclient").signatures = new Signature[] { new Signature(installed.getBytes()) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.lanrinex.tdzmclient";
		archive.signatures = new Signature[] { new Signature(served.getBytes()) };
		shadowOf(pm).setPackageArchiveInfo(downloaded().getPath(), archive);
	}
}
