/*
 * Static clipboard read and write, chosen by platform level. From HONEYCOMB on, it uses the
 * manager stored by setClipBoardMgr; below that, it looks up the older text clipboard service
 * through SG2DNative.context. On the newer path, reads return an empty string when no manager is
 * stored or there is no clip or text.
 */
package com.lanrinex.sg2d.android.clip;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DNative;

public class ClipBoard {
	public 		long	m_NativeProxyPtr;

	public static ClipboardManager mClipBoardVer11 = null;
	public static ClipBoard clipBoard = new ClipBoard();
	
	public static ClipBoard getSingleton() {
		return clipBoard;
	}
	
	/**
	 * Stores the argument only from HONEYCOMB on; below that, the call has no effect.
	 */
	public void setClipBoardMgr(Object obj) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mClipBoardVer11 = (ClipboardManager) obj;
		}
	} 
	
	public static String getClipBoardText() {
		String strText = "";
		
		// 获取ClipBoardManager
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  	
			if(mClipBoardVer11 == null)
				return strText;
			
			if(mClipBoardVer11.hasPrimaryClip()) {
				ClipData clipData = mClipBoardVer11.getPrimaryClip();
				if(clipData == null) {
					return strText;
				}
				// Only the first item of the clip is read.
				ClipData.Item clipDataItem = clipData.getItemAt(0);
				if(clipDataItem == null) return strText;
				if(clipDataItem.getText() == null) return strText;
				strText = clipDataItem.getText().toString();
			} else {
				return strText;
			}
    	}
		else {
			android.text.ClipboardManager clip = (android.text.ClipboardManager) SG2DNative.context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			strText = clip.getText().toString();
		}
		return strText;
	}
	
	public static void setClipBoardText(String text) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
			// With no manager stored, the text is dropped and nothing is logged.
			if(mClipBoardVer11 == null)
				return;
    		ClipData clip = ClipData.newPlainText(null, text);
    		mClipBoardVer11.setPrimaryClip(clip);	
    	}
		else {
			android.text.ClipboardManager clip = (android.text.ClipboardManager) SG2DNative.context.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(text);
		}
		// Logs the copied text on both paths.
		Log.d("clipBoard", "复制内容到粘贴板" + text);
	}
	
}
