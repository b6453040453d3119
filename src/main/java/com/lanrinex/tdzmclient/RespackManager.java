/*
 * Decides where the read-only disk image common.sfd, stored as an entry inside the application's
 * package archive, should live and extracts it there. getReadOnlyDiskInstallLocationWithOptions
 * returns an existing file when the package lacks the entry, a base directory with enough free
 * space when the entry is compressed or force is set, and the in-package relative path otherwise.
 * installReadOnlyDisk accepts such a path and extracts the image on a background thread, unless a
 * size and CRC sidecar check shows the copy is current, reporting through the InitTerm callback.
 */
package com.lanrinex.tdzmclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;

public class RespackManager {

	/**
	 * Null until setGidType runs; the text getters then fall back to the zh_CN strings.
	 */
	public MainActivity.GidType	m_GidType;
	
	private static final String TAG = "RespackManager";
	private static final String PackageDiskFileName = "assets/common.sfd";
	
	public RespackManager(Context ctx) {
		mContext = ctx;
	}

	public void setGidType(MainActivity.GidType gidt)
	{
		m_GidType = gidt;
	}
	
	/**
	 * Chained comparisons select a localized dialog title; any value not listed, including null,
	 * yields the zh_CN text.
	 */
	public String getTitleText()
	{
		return (m_GidType==MainActivity.GidType.zh_CN)? "初始化" : (
				(m_GidType==MainActivity.GidType.zh_TW)? "初始化" : (								
				(m_GidType==MainActivity.GidType.zh_HK)? "初始化" : (												
				(m_GidType==MainActivity.GidType.ko_KR)? "초기화" : (																
				(m_GidType==MainActivity.GidType.vn_VN)? "khởi tạo" : (								
				(m_GidType==MainActivity.GidType.en_AS)? "Initialize" : "初始化"																				
				)))));
	}
	public String getMessageText() 
	{
		return (m_GidType==MainActivity.GidType.zh_CN)? "正在释放资源，请稍候" : (
				(m_GidType==MainActivity.GidType.zh_TW)? "正在釋放資源，請稍候" : (								
				(m_GidType==MainActivity.GidType.zh_HK)? "正在釋放資源，請稍候" : (												
				(m_GidType==MainActivity.GidType.ko_KR)? "자원이 해제되고, 잠시 기다려주십시오" : (																
				(m_GidType==MainActivity.GidType.vn_VN)? "Tài nguyên đang được phát hành, xin vui lòng chờ đợi" : (								
				(m_GidType==MainActivity.GidType.en_AS)? "Releasing resources, please wait" : "正在释放资源，请稍候"																				
				)))));
	}
	
	/**
	 * Finishes in one of three ways: synchronously through term.complete, by throwing Error when
	 * no image exists anywhere, or later from the extraction thread. Callers must not assume term
	 * has run when this returns.
	 */
	public void installReadOnlyDisk(final String rdpath, final SG2DAppIniter.InitTerm term) {
		// Empty or dot-prefixed paths, such as the "./assets/common.sfd" returned for an
		// uncompressed entry, mean the image is used from the package and nothing is extracted.
		if (rdpath.isEmpty() || rdpath.charAt(0) == '.') {
			if (term != null)
				term.complete();
			return;
		}

		final String archivePath = mContext.getPackageResourcePath();
		final SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();

		boolean bInst;
		// Without the package entry, a file already present at rdpath is accepted as is, with no
		// size or CRC check.
		if (SG2DNative.getZipLocalFileInfo(archivePath, PackageDiskFileName, zfInfo) == false) {
			Log.d(TAG, "包中不包含只读磁盘");
			File rd = new File(rdpath);
			if (rd.exists())
			{
				Log.d(TAG, "存在外部只读RD于："+rdpath);
				
				if (term != null)
					term.complete();
				return;
			}
			else {
				throw new Error("程序包中没有包含只读资源包且不存在于指定位置中，请重新安装游戏修复此问题！");
			}
		}
		
		// package contains the rd; reinstall unless size and crc match.
		bInst = true;
		final File crcFile = new File(rdpath + ".crc");
		final File tfile = new File(rdpath);

		// Extraction is skipped only when the file and its .crc sidecar both exist, the length
		// equals the entry's uncompressed size, and the stored int equals crc32 truncated to int;
		// any read failure leaves bInst true and forces reinstall.
		if (tfile.exists() && crcFile.exists()) {
			if (tfile.length() == zfInfo.uncompressedSize) {
				try {
					DataInputStream fin
							= new DataInputStream(new FileInputStream(crcFile.getPath()));
					try (fin) {
						if (fin.readInt() == (int) zfInfo.crc32) {
							bInst = false;
						}
						fin.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		if (bInst) {
			// DefaultIcon为使用默认程序图标。
			final SG2DNative.JNIProgressDialog dialog;
			dialog = new SG2DNative.JNIProgressDialog(mContext, Resources.DefaultIcon);

			dialog.setTitle(getTitleText());
			dialog.setMessage(getMessageText());

			dialog.show();
			// Extraction runs on a new thread; the dialog is handed to the native extractor and
			// dismissed on success and on Error.
			new Thread() {
				@Override
				public void run() {
					try {
						if (SG2DNative.uncompressZipFile(archivePath,
								PackageDiskFileName, rdpath, dialog) == false) {
							throw new Error("资源包安装失败！！！");
						}
						// The sidecar is written only after uncompressZipFile succeeds, so the
						// next check compares against the newly installed content; a write failure
						// is only logged and still completes.
						try {
							DataOutputStream fout = new DataOutputStream(
									new FileOutputStream(crcFile.getPath()));
							try (fout) {
								fout.writeInt((int) zfInfo.crc32);
								fout.flush();
								fout.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						dialog.dismiss();

						if (term != null)
							term.complete();
					} catch (Error e) {
						dialog.dismiss();
						if (term != null)
							term.reportError("InstallRes", e.getMessage());
					}
				}
			}.start();
		} else {
			if (term != null)
				term.complete();
		}
	}

	public String getReadOnlyDiskInstallLocation() {
		return getReadOnlyDiskInstallLocationWithOptions(false);
	}

	/**
	 * Null when external storage is not mounted; the location search skips null base directories.
	 */
	public File getSDCardDir()
	{
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory();
		} else {
			return null;
		}
	}
	
	public File getDataDir() {
		return mContext.getFilesDir();
	}
	
	public File getCacheDir()
	{
		return mContext.getCacheDir();
	}

	public String getReadOnlyDiskInstallLocationWithOptions(boolean force) {
		
		// This is used only if the package lookup below fails. Otherwise it becomes
		// "/lanrinex/<package name>/common.sfd", appended to each base directory.
		String RDFixedPath = "lanrinex/tdzm/common.sfd";
		
		PackageManager pkmanager = mContext.getPackageManager();  
		try{
			ApplicationInfo  appInfo = pkmanager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			RDFixedPath = "/lanrinex/"+appInfo.packageName+"/common.sfd";
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "getReadOnlyDiskLocation:"+e.getMessage());
		}

		File extern = getSDCardDir();
		File data = getDataDir();
		// External storage is tried before the internal files directory, and the first one that
		// qualifies wins.
		File[] baseDirs = { extern, data};

		SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();
		if (SG2DNative.getZipLocalFileInfo(mContext.getPackageResourcePath(),
				PackageDiskFileName, zfInfo) == false) {
			Log.d(TAG, "包中未包含只读磁盘，将从固定路径查找");
			
			/* Self check RD resfile */
			for (int i = 0; i < baseDirs.length; i++) {
				File p = baseDirs[i];
				if (p != null) {
					File file = new File(p.getPath() + RDFixedPath);
					if (file.exists()) {
						Log.d(TAG, "找到RD文件于："+file.getPath());
						return file.getPath();
					}
				}
			}
			return "";
		}

		// if package contain a rd file.
		if (force ||
				zfInfo.compressType != ZipEntry.STORED) // is compressd..
		{
			long target_length = zfInfo.uncompressedSize;
			// A non-positive uncompressed size cannot be checked against free space, so it raises
			// Error instead.
			if (target_length > 0L) {
				for (int i = 0; i < baseDirs.length; i++) {
					File p = baseDirs[i];
					if (p != null) {
						File file = new File(p.getPath() + RDFixedPath);
						long free = p.getFreeSpace();
						// A location qualifies when its free space plus the existing file's
						// length, freed on overwrite, is at least the uncompressed size. For
						// example, 200 MB free, a 100 MB old file and 300 MB needed gives 300, so
						// it qualifies.
						long existingLength = (file.exists())?file.length():0L;							
						// enough free space here, use this location.
						if ((free + existingLength) >= target_length) {
							Log.d(TAG, "即将生成RD文件于："+file.getPath());
							return file.getPath();
						}
					}
				}
				return null;
			}
			throw new Error("无法确定资源解压大小！");
		}

		return "./assets/common.sfd";
	}
	
	private Context mContext;

}
