/*
 * Each recorder writes into static lists, maps and counters shared by every caller, so test code
 * reads calls, params, gameMessages and frames directly and calls reset between runs. reset leaves
 * nextHandle alone, so handles stay unique across runs.
 */
package stubs.engine;

import android.app.Activity;
import android.view.View;

import com.lanrinex.sg2d.android.SG2DNative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native SG2D engine, reached through stubs/native/engine.c. Not the engine: it
 * records and prints every call it receives, answers nonzero handles, never takes over the back
 * key, and does the zip work for real. It starts nothing by itself.
 */
public class Engine {

	/** Every call in order, as name(arg, ...). */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** What applicationSetParam received, by key. */
	public static final Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** What sendGameMessage received, as "code:params". */
	public static final List<String> gameMessages = Collections.synchronizedList(new ArrayList<String>());

	public static volatile long frames;
	private static long nextHandle = 0x1000;

	private static void record(String name, Object... args) {
		String call = name + "(" + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "") + ")";
		calls.add(call);
		System.out.println("[engine] " + call);
	}

	public static void reset() {
		calls.clear();
		params.clear();
		gameMessages.clear();
		frames = 0;
	}

	public static void applicationSetParam(String key, String value) {
		record("applicationSetParam", key, value);
		params.put(key, value);
	}

	public static boolean applicationDoCustomExit(String param) {
		record("applicationDoCustomExit", param);
		return false;
	}

	public static void sendGameMessage(Object sp, int msgType, String msgParams) {
		record("sendGameMessage", msgType, msgParams);
		gameMessages.add(msgType + ":" + msgParams);
	}

	public static boolean getZipLocalFileInfo(String zipPath, String filePath, SG2DNative.ZipLocalFileInfo info) {
		record("getZipLocalFileInfo", zipPath, filePath);
		try (ZipFile zip = new ZipFile(zipPath)) {
			ZipEntry entry = zip.getEntry(filePath);
			if (entry == null)
				return false;
			info.compressedSize = entry.getCompressedSize();
			info.uncompressedSize = entry.getSize();
			info.compressType = entry.getMethod() == ZipEntry.STORED ? 0 : entry.getMethod();
			info.crc32 = entry.getCrc();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Extracts one entry to destDir (the target file's path), reporting progress as it goes. */
	public static boolean uncompressZipFile(String zipPath, String filePath, String destDir, SG2DNative.JNIProgressDialog dlg) {
		record("uncompressZipFile", zipPath, filePath, destDir);
		try (ZipFile zip = new ZipFile(zipPath)) {
			ZipEntry entry = zip.getEntry(filePath);
			if (entry == null)
				return false;
			File dest = new File(destDir);
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			int total = (int) entry.getSize();
			int done = 0;
			try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					if (dlg != null && !dlg.onProgress(done, total))
						return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static synchronized long applicationInitialize(Activity activity, String packageName, String assetName, String dataPath, String cachePath) {
		record("applicationInitialize", packageName, assetName, dataPath, cachePath);
		return nextHandle++;
	}

	public static void applicationResume(long app) { record("applicationResume", app); }
	public static void applicationPause(long app) { record("applicationPause", app); }
	public static void applicationExit(long app) { record("applicationExit", app); }
	/** Frames are counted, not recorded one by one. */
	public static void applicationRunFrame(long app, long frameTime) { frames++; }

	public static synchronized long windowInitialize(View view, long app, int style, int position, float scale) {
		record("windowInitialize", app, style, position, scale);
		return nextHandle++;
	}

	public static void windowKeyEvent(long w, int keyEvent, int keyChar, int keyFlag, int keyMeta) { record("windowKeyEvent", w, keyEvent, keyChar, keyFlag, keyMeta); }
	public static void windowTouch(long w, int type, int count, int[] data) { record("windowTouch", w, type, count, data); }
	public static void windowPointer(long w, int type, float x, float y, float crop) { record("windowPointer", w, type, x, y, crop); }
	public static void windowJoystickEvent(long w, String pad, int idx, float x, float y, int z) { record("windowJoystickEvent", w, pad, idx, x, y, z); }
	public static void windowReisze(long w, int x, int y, float scale) { record("windowReisze", w, x, y, scale); }
	public static void windowClose(long app, long w) { record("windowClose", app, w); }
	public static void windowSurfaceCreated(View view, long app, long w) { record("windowSurfaceCreated", app, w); }
	public static void windowInputText(long w, String text) { record("windowInputText", w, text); }
	public static void windowKeyboardRegionChange(long w, int type, int speed, int height, int margin) { record("windowKeyboardRegionChange", w, type, speed, height, margin); }
	public static void windowCloseKeyBoard(long app, long w) { record("windowCloseKeyBoard", app, w); }
	public static void windowInitEditText(long app, long w) { record("windowInitEditText", app, w); }
	public static long objectRetain(long ptr) { record("objectRetain", ptr); return ptr; }
	public static long objectRelease(long ptr) { record("objectRelease", ptr); return ptr; }
}
