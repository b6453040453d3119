/*
 * A RelativeLayout that creates a single WebView child, sized to match the parent and aligned to
 * its bottom, and returns it through getTheWebView.
 */
package com.zensara.sdk.util;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.android.R;

public class CustomRelativeLayout extends RelativeLayout {
    private WebView mWebView;
	
	public CustomRelativeLayout(Context ctx) {
		super(ctx);
		
		mWebView = new WebView(ctx);
		mWebView.setId(R.attr.show_search_box);
		// Turns off scroll container behaviour, so the WebView does not take part in resizing for
		// the soft keyboard.
		mWebView.setScrollContainer(false);
        LayoutParams rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebView.setLayoutParams(rlp);
        
        addView(mWebView);
	}

	public WebView getTheWebView() {
		return mWebView;
	}
	
}
