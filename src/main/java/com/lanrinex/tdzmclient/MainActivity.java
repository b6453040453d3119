/*
 * Main game activity: it keeps the screen on in landscape, builds the resource-pack manager,
 * update view and updater, then feeds manifest meta-data to native code and picks a language
 * variant in m_GidType. Other code hooks lifecycle events by registering handlers. Each override
 * runs its list in registration order and catches and prints each handler's exception, so one
 * failure does not stop the rest. Activity-result and new-intent events also have pre lists that
 * run before the superclass call. Initialization installs the read-only disk, then runs the base
 * initializers, then may start the updater.
 */
package com.lanrinex.tdzmclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.sg2d.android.SG2DActivity;
import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.tdzmclient.update.VersionUpdate;
import com.lanrinex.tdzmclient.update.VersionUpdateView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends SG2DActivity {

	/**
	 * Set to the first instance that reaches onCreate; later instances never replace it.
	 */
	public static MainActivity singleton;
	public static final String type = "";
	/**
	 * prepareAppParams uses this to pass each configuration key and value to the native side.
	 */
	public static native void applicationSetParam(String key, String value);
	/**
	 * A true result means the native side handled the back press, and onBackPressed then does
	 * nothing else.
	 */
	public static native boolean applicationDoCustomExit(String param);
	/**
	 * Entries are created lazily by the register methods, so a missing key means no handlers;
	 * every reader checks containsKey first.
	 */
	private Map<HandlerType, Vector<Runnable>> mRunnableHandlers;

	private Vector<ActivityResultHandler> mActivityResultHandlers;
	/**
	 * Run before super.onActivityResult, while mActivityResultHandlers run after it.
	 */
	private Vector<ActivityResultHandler> mPreActivityResultHandlers;
	private Vector<SaveInstanceStateHandler> mSaveInstanceHandlers;
	private Vector<NewIntentHandler> mNewIntentHandlers;
	private Vector<NewIntentHandler> mPreNewIntentHandlers;
	private Vector<WindowFocusChangedHandler> mWindowFocusChangedHandlers;
	private Vector<ActivityCreateHandler> mActivityCreateHandlers;
	private Vector<ConfigurationChangedHandler> mConfigurationChangedHandlers;
	
	private VersionUpdateView mUpdateView;
	private RespackManager mRespackManager;
	private VersionUpdate mUpdater;
	
	public enum HandlerType
	{
		typeCreate,
		typePause,
		typeResume,
		typeStart,
		typeStop,
		typeDestory,
		typeNewIntent,
		typeFocusChanged,
		typeOnBackPressed,
		typeRestart
	}
	
	/**
	 * Loaded in the static initializer so the native methods are bound before any instance calls
	 * them.
	 */
	static
	{
		System.loadLibrary("tdzmClient");
	}
	
	public enum GidType
	{
		zh_CN,
		zh_TW,
		zh_HK,
		ko_KR,
		vn_VN,
		en_AS,
		gtEnd
	}
	
	/**
	 * Stays null if the language meta-data matches none of the six codes in prepareAppParams.
	 */
	public GidType m_GidType;
	/**
	 * Read only by the last initializer; it must be set false before that step runs to skip the
	 * updater.
	 */
	public boolean updateEnabled = true;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Handler lists are created after this call, so register methods work only once onCreate
        // has passed this point.
        super.onCreate(savedInstanceState, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true);
        mRespackManager = new RespackManager(this);
        mUpdateView = new VersionUpdateView(this);
        mUpdater = new VersionUpdate(this, mRespackManager, mUpdateView);
        mRunnableHandlers = new HashMap<HandlerType, Vector<Runnable>>();
		mActivityResultHandlers = new Vector<ActivityResultHandler>();
		mSaveInstanceHandlers = new Vector<SaveInstanceStateHandler>();
		mNewIntentHandlers = new Vector<NewIntentHandler>();
		mWindowFocusChangedHandlers = new Vector<WindowFocusChangedHandler>();
		mConfigurationChangedHandlers = new Vector<ConfigurationChangedHandler>();
		mActivityCreateHandlers = new  Vector<ActivityCreateHandler>();
		mPreNewIntentHandlers = new Vector<NewIntentHandler>();
		mPreActivityResultHandlers = new Vector<ActivityResultHandler>();
		if(singleton == null)
		{
			singleton = this;
		}
		
		// Must run before the three setGidType calls, since it is what assigns m_GidType.
		prepareAppParams();
		mRespackManager.setGidType(m_GidType);
		mUpdateView.setGidType(m_GidType);
		mUpdater.setGidType(m_GidType);
		
		// The list was created empty above, so this loop only sees handlers registered between its
		// creation and now.
		for(int i=0;i<mActivityCreateHandlers.size();i++)
		{
			try
			{
				mActivityCreateHandlers.get(i).onResult(savedInstanceState);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    }

	@Override 
	protected void setupInitializer(SG2DAppIniter initer)
	{
		// Runs ahead of the base initializers and passes itself to installReadOnlyDisk through
		// prepareReadOnlyDisk.
		initer.addInitializer(new SG2DAppIniter.InitTerm(){
			public void run()
			{
				prepareReadOnlyDisk(this);
			}
		});
		
		super.setupInitializer(initer);
		
		// Added after the base initializers, so it runs last; complete() is called whether or not
		// the updater was started.
		initer.addInitializer(new SG2DAppIniter.InitTerm(){
			public void run()
			{
				if(updateEnabled == true)
					mUpdater.start();
				
				complete();
			}
		});
	}
	
	@Override 
	public void reportError(String title, String content)
	{
		// The dialog's only button ends the process.
		showErrorAndDown(title, content);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Size is re-read each iteration, so a handler that registers another pause handler gets
		// it run in this same pass.
		if(mRunnableHandlers.containsKey(HandlerType.typePause))
		{
			for(int i=0;i<mRunnableHandlers.get(HandlerType.typePause).size();i++)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typePause).get(i).run();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		for(int i=0;i<mWindowFocusChangedHandlers.size();i++)
		{
			try
			{
				mWindowFocusChangedHandlers.get(i).onWindowFocusChanged(hasFocus);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		if(mRunnableHandlers.containsKey(HandlerType.typeResume))
		{
			for(int i=0;i<mRunnableHandlers.get(HandlerType.typeResume).size();i++)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeResume).get(i).run();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Pre handlers see the result before the superclass does.
		for(int i=0;i<mPreActivityResultHandlers.size();i++)
		{
			try
			{
				mPreActivityResultHandlers.get(i).onResult(requestCode, resultCode, data);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);

		for(int i=0;i<mActivityResultHandlers.size();i++)
		{
			try
			{
				mActivityResultHandlers.get(i).onResult(requestCode, resultCode, data);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		for(int i=0;i<mSaveInstanceHandlers.size();i++)
		{
			try
			{
				mSaveInstanceHandlers.get(i).onSaveInstanceState(outState);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same pre/super/post order as onActivityResult.
		for(int i=0;i<mPreNewIntentHandlers.size();i++)
		{
			try
			{
				mPreNewIntentHandlers.get(i).onNewIntent(intent);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		super.onNewIntent(intent);

		for(int i=0;i<mNewIntentHandlers.size();i++)
		{
			try
			{
				mNewIntentHandlers.get(i).onNewIntent(intent);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override 
	public void onStart()
	{
		super.onStart();
		if(mRunnableHandlers.containsKey(HandlerType.typeStart))
		{
			for(int i=0;i<mRunnableHandlers.get(HandlerType.typeStart).size();i++)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeStart).get(i).run();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override 
	public void onRestart()
	{
		super.onRestart();
		if(mRunnableHandlers.containsKey(HandlerType.typeRestart))
		{
			for(int i=0;i<mRunnableHandlers.get(HandlerType.typeRestart).size();i++)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeRestart).get(i).run();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override 
	public void onStop()
	{
		super.onStop();
		if(mRunnableHandlers.containsKey(HandlerType.typeStop))
		{
			for(int i=0;i<mRunnableHandlers.get(HandlerType.typeStop).size();i++)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeStop).get(i).run();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// Destroy handlers run after super, then System.exit(0) ends the whole process.
		super.onDestroy();
		if(mRunnableHandlers.containsKey(HandlerType.typeDestory))
		{
			for(int i=0;i<mRunnableHandlers.get(HandlerType.typeDestory).size();i++)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeDestory).get(i).run();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		System.exit(0);
	}

	@Override
    public void onBackPressed()
    {
    	// If cApplication is 0, only the default back behaviour applies.
    	if(cApplication!=0)
    	{
    		// A true result from checkHideKeyBoard ends back handling here.
    		if(!glView.checkHideKeyBoard())
    		{
	    		if(applicationDoCustomExit(null) == false)
	    		{
					// Registered back handlers replace the exit dialog entirely; the dialog shows
					// only when none exist.
					if(mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed))
					{
						for(int i=0;i<mRunnableHandlers.get(HandlerType.typeOnBackPressed).size();i++)
						{
							try
							{
								mRunnableHandlers.get(HandlerType.typeOnBackPressed).get(i).run();
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						String strTitle;
						String strMsg;
						String strOK;
						String strCancel;
						// Exit dialog texts per m_GidType. en_AS, an unset type and any unlisted
						// type use English.
						switch(m_GidType == null ? GidType.en_AS : m_GidType)
						{
						case zh_CN:
							strTitle = "退出";
							strMsg = "确定要退出游戏吗？";
							strOK = "确定";
							strCancel = "取消";
							break;
						case zh_TW:
							strTitle = "退出";
							strMsg = "確定要退出遊戲嗎？";
							strOK = "確定";
							strCancel = "取消";
							break;
						case zh_HK:
							strTitle = "退出";
							strMsg = "確定要退出遊戲嗎？";
							strOK = "確定";
							strCancel = "取消";
							break;
						case ko_KR:
							strTitle = "종료";
							strMsg = "정말로 게임을 종료하시겠습니까?";
							strOK = "확인";
							strCancel = "취소";
							break;
						case vn_VN:
							strTitle = "bỏ";
							strMsg = "Chắc chắn rằng bạn muốn bỏ cuộc chơi?";
							strOK = "xác định";
							strCancel = "hủy bỏ";
							break;
							default:
							strTitle = "Quit";
							strMsg = "Sure to quit the game?";
							strOK = "Quit";
							strCancel = "Cancel";
							break;
						}
						// OK calls finish(), which leads to onDestroy and its System.exit; Cancel
						// has no listener and only closes the dialog.
						new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg).setPositiveButton(strOK,
				    			new DialogInterface.OnClickListener() { 
				    		  public void onClick(DialogInterface dialog, int whichButton) { 
				    			  finish();
				    		  }
				    		}).setNegativeButton(strCancel, null).show(); 
					}
	    		}
    		}
    	}
		else
		{
			super.onBackPressed();
		}
    }
	
	public void registerActivityCreateHandler(ActivityCreateHandler data)
	{
		mActivityCreateHandlers.add(data);
	}
	
	/**
	 * The list for a key is created on first registration. Duplicates are kept, so a runnable
	 * registered twice runs twice.
	 */
	public void registerStartHandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typeStart))
		{
			mRunnableHandlers.get(HandlerType.typeStart).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeStart, tmpVec);
		}
	}
	
	public void registerRestartHandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typeRestart))
		{
			mRunnableHandlers.get(HandlerType.typeRestart).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeRestart, tmpVec);
		}
	}
	
	public void registerStopHandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typeStop))
		{
			mRunnableHandlers.get(HandlerType.typeStop).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeStop, tmpVec);
		}
	}
	
	public void registerDestoryandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typeDestory))
		{
			mRunnableHandlers.get(HandlerType.typeDestory).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeDestory, tmpVec);
		}
	}
	
	public void registerPauseHandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typePause))
		{
			mRunnableHandlers.get(HandlerType.typePause).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typePause, tmpVec);
		}
	}
	
	public void registerResumeHandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typeResume))
		{
			mRunnableHandlers.get(HandlerType.typeResume).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeResume, tmpVec);
		}
	}

	/**
	 * Handlers run after super, in registration order.
	 */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		for(int i=0;i<mConfigurationChangedHandlers.size();i++) {
			try {
				mConfigurationChangedHandlers.get(i).onConfigurationChanged(config);	
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void registerConfigurationChanged(ConfigurationChangedHandler handler) {
		mConfigurationChangedHandlers.add(handler);
	}
	
	public void registerOnBackPressedHandler(Runnable run)
	{
		if(mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed))
		{
			mRunnableHandlers.get(HandlerType.typeOnBackPressed).add(run);
		}
		else
		{
			Vector<Runnable> tmpVec = new Vector<Runnable>();
			tmpVec.add(run);
			mRunnableHandlers.put(HandlerType.typeOnBackPressed, tmpVec);
		}
	}
	
	public void registerWindowFocusChanged(WindowFocusChangedHandler handler)
	{
		mWindowFocusChangedHandlers.add(handler);
	}
	
	public void registerActivityResultHandler(ActivityResultHandler data)
	{
		mActivityResultHandlers.add(data);
	}
	
	public void registerPreActivityResultHandler(ActivityResultHandler data)
	{
		mPreActivityResultHandlers.add(data);
	}
	
	public void registerSaveInstanceStateHandler(SaveInstanceStateHandler data)
	{
		mSaveInstanceHandlers.add(data);
	}
	
	public void registerNewIntentHandler(NewIntentHandler data)
	{
		mNewIntentHandlers.add(data);
	}
	
	public void registerPreNewIntentHandler(NewIntentHandler data)
	{
		mPreNewIntentHandlers.add(data);
	}
	
	/**
	 * A null install location stops initialization with an Error that carries a user message;
	 * otherwise installation gets this init term.
	 */
	private void prepareReadOnlyDisk(SG2DAppIniter.InitTerm term)
	{
		String sReadOnlyDiskPath = mRespackManager.getReadOnlyDiskInstallLocation();
		
		if(sReadOnlyDiskPath == null)
		{
            throw new Error("可用空间不足，请清理系统空间后重新开启程序！");
		}
		else
		{
			mRespackManager.installReadOnlyDisk(sReadOnlyDiskPath, term);
		}
	}
	
	private void prepareAppParams()
	{
		// May be null; it is passed on to the native side unchanged.
		String sReadOnlyDiskPath = mRespackManager.getReadOnlyDiskInstallLocation();
		PackageManager manager = getPackageManager();
		try {
			
			ApplicationInfo appInfo = manager.getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA);
			
			applicationSetParam("readOnlyDisk", sReadOnlyDiskPath);
			applicationSetParam("language", appInfo.metaData.getString("language"));
			applicationSetParam("resourceURL", appInfo.metaData.getString("resourceURL"));
			applicationSetParam("resourceBackupURL", appInfo.metaData.getString("resourceBackupURL"));
			applicationSetParam("serverListFile", appInfo.metaData.getString("serverListFile"));
			applicationSetParam("spid", appInfo.metaData.getString("spid"));
			applicationSetParam("rechargeid", appInfo.metaData.getString("rechargeid"));
			applicationSetParam("spLogo", appInfo.metaData.getString("spLogo"));
			applicationSetParam("verName", manager.getPackageInfo(getPackageName(), 0).versionName);
			// True whenever the key exists, whatever its value; even "false" enables it.
			GLESView.UseAndroidEdit = appInfo.metaData.getString("useAndroidEdit") != null;
			
			// Matching ignores case, so "ZH-cn" gives zh_CN. A value such as "en-US" leaves
			// m_GidType unchanged, which is null on first create.
			String strLANG = appInfo.metaData.getString("language");
			if(strLANG.equalsIgnoreCase("zh-CN"))
			{
				m_GidType = GidType.zh_CN;
			}
			else if(strLANG.equalsIgnoreCase("zh-TW"))
			{
				m_GidType = GidType.zh_TW;
			}
			else if(strLANG.equalsIgnoreCase("zh-HK"))
			{
				m_GidType = GidType.zh_HK;
			}
			else if(strLANG.equalsIgnoreCase("ko-KR"))
			{
				m_GidType = GidType.ko_KR;
			}
			else if(strLANG.equalsIgnoreCase("vn-VN"))
			{
				m_GidType = GidType.vn_VN;
			}
			else if(strLANG.equalsIgnoreCase("en-AS"))
			{
				m_GidType = GidType.en_AS;
			}

		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The dialog is shown, but onCreate still continues with m_GidType possibly null.
			showErrorAndDown("ERROR BI", e.getMessage());
		}
	}
	
	public String getConfirmText()
	{
		// Null or gtEnd falls to the last branch, which returns the same text as zh_CN.
		return (m_GidType == GidType.zh_CN)?"确定":
				(m_GidType == GidType.zh_TW)?"確定":
				(m_GidType == GidType.zh_HK)?"確定":
				(m_GidType == GidType.ko_KR)?"결정":
				(m_GidType == GidType.vn_VN)?"xác định":
				(m_GidType == GidType.en_AS)?"Confirm":"确定";
	}
	
	/**
	 * The single positive button calls System.exit(0) instead of just closing the dialog.
	 */
	private void showErrorAndDown(String title, String content)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(content).setPositiveButton(getConfirmText(),
    			new DialogInterface.OnClickListener() { 
    		  public void onClick(DialogInterface dialog, int whichButton) { 
    			  System.exit(0);
    		  }
    		}).show();
	}
	
	/**
	 * Called at the end of onCreate with its bundle, which is null on a fresh start.
	 */
	public static interface ActivityCreateHandler
	{
		public void onResult(Bundle savedInstanceState);
	}
	
	/**
	 * Registered either as a pre handler (before super.onActivityResult) or a normal one (after
	 * it).
	 */
	public static interface ActivityResultHandler
	{
		public void onResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Called after super.onSaveInstanceState, so the bundle already holds the superclass state.
	 */
	public static interface SaveInstanceStateHandler
	{
		public void onSaveInstanceState(Bundle outState);
	}
	
	/**
	 * Used for both the pre list and the post list around super.onNewIntent.
	 */
	public static interface NewIntentHandler
	{
		public void onNewIntent(Intent intent);
	}
	
	/**
	 * Called after super.onWindowFocusChanged with the new focus state.
	 */
	public static interface WindowFocusChangedHandler
	{
		public void onWindowFocusChanged(boolean hasFocus);
	}
	
	/**
	 * Called after super.onConfigurationChanged with the new configuration.
	 */
	public static interface ConfigurationChangedHandler{
		public void onConfigurationChanged(Configuration config);
	}
}
