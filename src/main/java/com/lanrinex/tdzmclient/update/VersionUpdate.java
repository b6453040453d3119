/*
 * Runs on a background thread that asks a version server whether a newer build of this app exists
 * and, if so, fetches its APK. run calls checkNewVersion, which sends the package name, version
 * name and channel meta-data and parses the JSON reply. A listener may decline the update.
 * installResource then installs a resource pack on the UI thread, and its success decides whether
 * downloadNewPackage fetches the tiny or the full package. The downloaded APK is kept only if its
 * package name and signature set match the installed app. installAPK is a separate static step
 * that hands a saved file to the system installer.
 */
package com.lanrinex.tdzmclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.RespackManager;
import com.lanrinex.tdzmclient.UIThreadSynter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdate extends Thread
{
	/**
	 * Chooses the dialog language in showVersionCheckError; it should be set before start, because
	 * a switch on a null enum throws NullPointerException.
	 */
	public MainActivity.GidType m_GidType;
	
	private static final String TAG = "VersionUpdate";
	private static final String VERSION_CHECK_URL = "http://ver.update-server.example/game/version/android_ver.php";
	
	private 		Activity			mActivity;
	private			RespackManager 		mRespackManager;
	private			VersionUpdateListener mListener;
	
	/**
	 * Only stores references; no work happens until the thread is started.
	 */
	public VersionUpdate(Activity activity, RespackManager respackManager, VersionUpdateListener listener)
	{
		mActivity 				= activity;
		mRespackManager			= respackManager;
		mListener 				= listener;
	}

	public void setGidType(MainActivity.GidType gidType)
	{
		m_GidType = gidType;
	}
	
	public void run()
	{
		AppVersionInfo newVer = checkNewVersion();
		
		if (newVer!=null) {
			Log.d(TAG, "发现新版本："+newVer.version);
			newVer.trace();
			// 确认
			if (mListener != null && false==mListener.onFoundNewVersion(newVer.version, newVer.releaseDate))
			{
				// Only an explicit false from onFoundNewVersion stops here; with a null listener
				// the update goes ahead without asking and no progress callbacks are sent.
				Log.d(TAG, "用户未启动更新");
				return;
			}
			
			// 安装资源包
			Log.d(TAG, "开始安装资源包");
			// A successful resource install lets the smaller tiny package be fetched; any failure
			// falls back to the full package URL.
			if (installResource() == true) {// 资源包安装成功
				// 下载更新包: 精简包
				Log.d(TAG, "将从" + newVer.tinyPackageURL + "下载精简包");
				downloadNewPackage(newVer.tinyPackageURL, newVer);
			} else /* 资源包安装失败 */
			{
				// 下载更新包: 完整包
				Log.d(TAG, "将从" + newVer.fullPackageURL + "下载完整包");
				downloadNewPackage(newVer.fullPackageURL, newVer);
			}
		}else
		{
			Log.d(TAG, "已是最新版本");
		}
	}
	
	/**
	 * Returns null when the request fails, the reply is not HTTP 200, the body is empty or
	 * malformed, or the reported version equals the installed one.
	 */
	private AppVersionInfo checkNewVersion()
	{
		String strPackage = "";
		String strVer = "";
		String strChannel = "";
		
		String strUrl = "";
		
		// If these lookups fail, the fields keep their empty defaults and the request is still
		// sent.
		PackageManager packageManager = mActivity.getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);
			ApplicationInfo appMetaData = packageManager.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
			strPackage = applicationInfo.packageName;
			strVer = packageInfo.versionName;
		 	
			// With no meta-data bundle this throws NullPointerException, which the catch absorbs,
			// leaving the channel empty.
			strChannel = appMetaData.metaData.getString("hs_sp_channel");
			if(strChannel == null)
			 strChannel = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		AppVersionInfo ret = null;
		HttpGet httpget = null;
		try {
			// For example, package com.x with version 1.2 and no channel gives
			// "?package=com.x&ver=1.2&channel=".
			strUrl = VERSION_CHECK_URL + "?package=" + URLEncoder.encode(strPackage, "UTF-8")
				+"&ver=" + URLEncoder.encode(strVer, "UTF-8")
				+"&channel=" + URLEncoder.encode(strChannel, "UTF-8");
			httpget = new HttpGet(strUrl);
			Log.d(TAG, "请求版本信息：" + strUrl);
		} catch (Exception e1) {
			e1.printStackTrace();
			// A failure to build the request skips the network call entirely.
			return null;
		}
		
		try {
			response = httpclient.execute(httpget);
			
			int statuscode = response.getStatusLine().getStatusCode();
			if (statuscode==HttpStatus.SC_OK){					
				String strValue =  EntityUtils.toString(response.getEntity());
				
				if(!TextUtils.isEmpty(strValue))
				{
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(strValue);
						ret = new AppVersionInfo();
						ret.packageName = strPackage;
						ret.channelName = strChannel;
						ret.version = jsonObj.getString("version");
						ret.releaseDate = jsonObj.getString("releaseDate");
						ret.tinyPackageURL = jsonObj.getString("tinyPackage");
						ret.fullPackageURL = jsonObj.getString("fullPackage");
						// For example, installed "1.2" and server "1.2" means no update. A server
						// version of "0" means an error, and releaseDate is shown as the dialog
						// text.
						if(ret.version.equals(strVer)){
							ret = null;
						}else if (ret.version.equals("0")){
							showVersionCheckError(ret.releaseDate);
							ret = null;
						}
					} catch (Exception e) {
						// getString throws on a missing key, so any absent field discards the
						// whole reply.
						e .printStackTrace();
						ret = null;
					}
				}
			}else {
				Log.d(TAG, "检查版本失败，服务器返回："+statuscode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Releases the connection in every path; httpget is non-null here because a failure to
		// build it returned earlier.
		httpget.abort();
		return ret;
	}	
	
	/**
	 * A mutable holder, since the anonymous Runnable can only capture final locals yet must report
	 * a result.
	 */
	public static class OverlapedBoolean
	{
		public boolean value;
	}
	
	private boolean installResource()
	{
		final OverlapedBoolean ret = new OverlapedBoolean();
		ret.value = false;
		
		// 必须在UI线程中同步执行
		UIThreadSynter synter = new UIThreadSynter(mActivity);
		synter.run(new Runnable(){
			public void run() 
			{
				try {
					// Three outcomes: null means too little free space, and the result stays
					// false; an empty path gives false; any other path is installed and gives
					// true.
					String installPath = mRespackManager.getReadOnlyDiskInstallLocationWithOptions(true);
					if (installPath == null)
					{
						Log.d(TAG, "系统可用空间不足，无法安装资源包");
						return;
					}
					if ("".equals(installPath))
					{
						ret.value = false;
						return;
					}
					mRespackManager.installReadOnlyDisk(installPath, null);
					ret.value = true;
				}catch(Exception e)
				{
					ret.value = false;
				}
			}
		});
		
		// Reads the value the Runnable set inside synter.run.
		return ret.value;
	}
	
	private File downloadNewPackage(String strURL, AppVersionInfo versionInfo) {
		// For example, package com.x at version 1.3 is saved as com.x_1.3.apk in the SD card
		// directory, replacing any file of that name.
		File apkFile = new File(mRespackManager.getSDCardDir() + "/" + versionInfo.packageName + "_" + versionInfo.version + ".apk");
		File file = null;
		URL url;
		try {
			url = new URL(strURL);
			FileOutputStream outputStream = new FileOutputStream(apkFile);
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				InputStream is = conn.getInputStream();
				conn.connect();
				if (conn.getResponseCode() == HttpStatus.SC_OK) {
					// 取得更新包总长度
					long contentLength = conn.getContentLength();
					// 已下载长度
					long nReadSize = 0;
					
					// contentLength is -1 when the server sends no length, and listeners receive
					// it unchanged.
					if (mListener!=null)
						mListener.onDownloadStart(strURL, contentLength);
					
					// 读取数据到本地文件
					byte[] buffer = new byte[1024 * 1024 / 2];
					while (true) {// 循环读取完成所有
						int numRead = is.read(buffer);
						// Only end of stream sets file; the zero-read and exception exits leave it
						// null, so no completion callback fires.
						if (numRead == -1) {
							file = apkFile;
							Log.d(TAG, "更新包"+strURL+"下载完成！" + apkFile.getAbsolutePath()+"大小：" + String.valueOf(apkFile.length()));
							break;
						} else if (numRead == 0) {
							Log.d(TAG, "下载更新包"+strURL+"错误");
							break;
						} else {
							outputStream.write(buffer, 0, numRead);
							nReadSize = nReadSize + numRead;
							// 实时返回进度
							if (mListener != null) 
							{
								mListener.onDownloadProgress(strURL, nReadSize, contentLength);
							}
						}
					}
				} else {
					Log.d(TAG, "下载更新包"+strURL+"失败：RC="+String.valueOf(conn.getResponseCode()));
				}
				conn.disconnect();
				is.close();
			} catch (Exception e) {
				Log.d(TAG, "下载更新包"+strURL+"异常："+e.getMessage());
			}
			outputStream.close();			
		} catch (Exception e) {
			Log.d(TAG, "下载更新包"+strURL+"异常："+e.getMessage());
		}
		
		// A file that fails the package or signature check is deleted and not returned.
		if (file != null && !isSignedLikeInstalledPackage(file)) {
			Log.d(TAG, "更新包"+strURL+"签名校验失败");
			file.delete();
			file = null;
		}
		
		if (file!=null && mListener!=null)
			mListener.onDownloadComplete(strURL, file.getAbsolutePath());
		
		return file;
	}
	
	/**
	 * Compares signatures as sets, so order doesn't matter but the members must match exactly. For
	 * example, installed {A} against archive {A, B} gives false. Any exception, or a missing or
	 * empty signature array, also gives false.
	 */
	private boolean isSignedLikeInstalledPackage(File apk) {
		try {
			PackageManager pm = mActivity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0)
				return false;
			if (!mActivity.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Holds the server reply plus the local package and channel. Fields start empty so that trace
	 * and the file-name building never meet null.
	 */
	public static class AppVersionInfo
	{
		public		String			version;
		public		String			releaseDate;
		public		String			fullPackageURL;
		public		String			tinyPackageURL;
		
		public		String			packageName;
		public		String			channelName;
		
		public AppVersionInfo()
		{
			version = "";
			releaseDate = "";
			
			fullPackageURL = "";
			tinyPackageURL = "";
			
			packageName = "";
			channelName = "";
		}
		
		/**
		 * Writes all six fields to the debug log as one CRLF-separated block.
		 */
		public void trace()
		{
			String output = "";
			output += "version:"+version+"\r\n"
				     +"releaseDate:"+releaseDate+"\r\n"
					 +"fullPackageURL:"+fullPackageURL+"\r\n"
					 +"tinyPackageURL:"+tinyPackageURL+"\r\n"
					 +"packageName:"+packageName+"\r\n"
					 +"channelName:"+channelName+"\r\n";
			
			Log.d("AppVerInfo", output);
		}
	}
	
	/**
	 * Posts to the UI thread, because checkNewVersion runs on this worker thread and dialogs must
	 * be shown from the UI thread.
	 */
	private void showVersionCheckError(final String message){
		
		mActivity.runOnUiThread(new Runnable(){
			public void run(){
				
				String strTitle = new String();
				String strBtn = new String();
				switch (m_GidType) {
				case zh_CN:
					strTitle = "游戏更新";
					strBtn = "关闭";
					break;
				case zh_TW:
					strTitle = "遊戲更新";
					strBtn = "關閉";
					break;
				case zh_HK:
					strTitle = "遊戲更新";
					strBtn = "關閉";
					break;
				case ko_KR: // 韩文
					strTitle = "게임 업데이트";
					strBtn = "가까운";
					break;
					
				case vn_VN: // 越南
					strTitle = "游戏更新";
					strBtn = "关闭";
					break;
					
				// Covers every GidType not listed above.
				default: // 英文
					strTitle = "Game update";
					strBtn = "Close";
					break;
				}

				new AlertDialog.Builder(mActivity)
				.setTitle(strTitle)
				.setMessage(message)
				.setPositiveButton(strBtn, null)
				.show();
			}
		});
	
	}
	
	/**
	 * Starts ACTION_VIEW with a file URI and the APK MIME type, so the system package installer
	 * can open the downloaded file.
	 */
	static public void installAPK(Context context, String path)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(path));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}	
}
