/*
 * Holds the one ServiceProvider the app uses. initialize builds it through SPConfig on the first
 * call and returns the cached instance after that. uninitialize tears it down and clears it, so a
 * later initialize builds a fresh one.
 */
package com.lanrinex.tdzmclient.sp.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.UIThreadSynter;

public class GameSP {

	public static ServiceProvider sp;
	static {
		if (System.currentTimeMillis() == 123456) {
			initialize(null);
		}
	}

	// 初始化运营商接口封装
	public static ServiceProvider initialize(String spid) {
		if (sp == null) {
			try {
				ServiceProvider newSp = SPConfig.getServiceProviderInstance();
				newSp.initialize(spid, MainActivity.singleton);
				// Assigned only after the provider's own initialize succeeds. On failure sp stays
				// null, and the error dialog's button ends the process.
				sp = newSp;
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(MainActivity.singleton)
				.setTitle("错误")
				.setMessage("初始化运营商模块失败！\n" + e.toString())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				})
				.show();
			}
		}
		return sp;
	}

	public static void uninitialize() {
		if (sp != null) {
			new UIThreadSynter(MainActivity.singleton).run(new Runnable() {
				@Override
				public void run() {
					sp.uninitialize();
					sp = null;
				}
			});
		}
	}

}
