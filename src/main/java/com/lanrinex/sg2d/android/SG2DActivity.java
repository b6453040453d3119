/*
 * Hosts the native engine inside an Android activity. onCreate makes the activity the shared
 * SG2DNative context, fixes the orientation and queues startup steps in an SG2DAppIniter. Those
 * steps start at once or on the first back press. The default step gets a native application
 * handle and installs a GLES 2 view. The lifecycle callbacks forward resume, pause and exit to
 * native code only once that handle is nonzero. Errors are shown as a dialog.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;

public class SG2DActivity extends Activity implements SG2DErrorReporter {

	/**
	 * Handle returned by applicationInitialize; zero means no native application yet, and every
	 * lifecycle forward checks for it.
	 */
	protected long cApplication;
	protected SG2DAppIniter mInitializer;
	/**
	 * Set once the initializer chain has started, either in onCreate or on the first back press.
	 */
	protected boolean mInitStarted;
	
	protected GLESView glView;
	
	protected void onCreate(Bundle savedInstanceState, int orientation, boolean initializeAppImmediately) {
		super.onCreate(savedInstanceState);
		// Only the first activity registers itself; onDestroy clears the field only if it still
		// points here.
		if (SG2DNative.context == null) {
			SG2DNative.context = this;
		}
		
		this.setRequestedOrientation(orientation);
		mInitializer = new SG2DAppIniter(this);
		setupInitializer(mInitializer);
		
		// When false, nothing starts until the first back press.
		if (initializeAppImmediately) {
			mInitStarted = true;
			mInitializer.runNext();
		}
	}
	
	public GLESView getGLESView() {
		return glView;
	}
	
    @Override
    public void onResume() {
    	if (cApplication != 0) {
    		if (glView != null) {
    			glView.onResume();
    			glView.requestFocus();
    		}
    		SG2DNative.applicationResume(cApplication);
    	}
        
        super.onResume();
    }

    @Override
    public void onPause() {
    	if (cApplication != 0) {
    		if (glView != null) {
    			glView.onPause();
    		}
    		SG2DNative.applicationPause(cApplication);
    	}
    	
    	super.onPause();
    }
    
    @Override
    public void onStart() {
        super.onStart();    	
    }
    
    @Override
    public void onStop() {
        super.onStop(); 
    }

    @Override
    public void onDestroy() {
    	if (cApplication != 0) {
    		SG2DNative.applicationExit(cApplication);
    	}
    	super.onDestroy();
    	
    	if (SG2DNative.context == this) {
    		SG2DNative.context = null;
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// The first back press starts startup instead of leaving. While steps remain, back is
    	// ignored; after the last step has been started, the default behaviour applies.
    	if (!mInitStarted) {
    		mInitStarted = true;
    		mInitializer.runNext();
    	} else if (mInitializer.completed()) {
    		super.onBackPressed();
    	}
    }
    
	@Override
	public void reportError(String title, String msg) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
	}
	
	protected void setupInitializer(SG2DAppIniter initer) {
		initer.addInitializer(new SG2DAppIniter.InitTerm() {
			@Override
			public void run() {
				initializeApplication();
				// complete() sends message 1, which makes the initializer run the next queued
				// step.
				complete();
			}
		});
	}
	
	protected void initializeApplication() {
		// Repeated calls keep the existing handle instead of creating a second application.
		if (cApplication != 0)
			return;
		
		try {
			cApplication = SG2DNative.applicationInitialize(this, getPackageName(), getPackageResourcePath(), getFilesDir().getPath(), getCacheDir().getPath());
			final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		    // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0.
		    if (configurationInfo.reqGlEsVersion >= 0x20000) {
		    	glView = new GLESView(this, 2, cApplication);
		    	glView.mContentTopHeight = getWindow().findViewById(android.R.id.content).getTop();
		    	
		        setContentView(glView.getView());
		    } else {
		    	throw new Error("OpenGL 2.0 unsupport!");
		    }
		} catch (Error ex) {
			// Catches the Error thrown above as well as errors from the native call; cApplication
			// keeps its value if only the GL check failed.
			reportError("InitApp", ex.getMessage());
		}
	}

}
