/*
 * A text view that swaps the URL spans of its constructor-time text for clickable spans. A click
 * passes the link to the registered OnUrlLinkListener, or, if none is set, copies it to the
 * clipboard and shows a toast. Text set later keeps its original spans.
 */
package com.normerex.slq.sdk.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.MyToast;

import tw.com.beltetia.mycardsdk.R;

public class UrlTextView extends TextView {
	public UrlTextView(Context context) {
		super(context);
		init(context);
	}
	
    public UrlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    void init(Context context) {
    	CharSequence c = this.getText();
    	// Plain strings carry no spans, so there is nothing to convert.
    	if (!(c instanceof Spannable)) {
    		return;
    	}
    	int end = c.length();
    	Spannable sp = (Spannable) this.getText();
    	URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
    	SpannableStringBuilder style = new SpannableStringBuilder(c);
    	// Every span, including styling spans, is removed from the copy. Only the URL ranges are
    	// added back, as MyURLSpan, at the start and end offsets read from the original.
    	style.clearSpans();
    	for (URLSpan url : urls) {
			MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
			style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
    	this.setText(style);
    }

	private class MyURLSpan extends ClickableSpan {	 
	    private String mUrl;
	 
	    MyURLSpan(String url) {
	        mUrl = url;
	    }
	 
	    @Override
	    public void onClick(View widget) {
	    	if (listener != null) {
	    		listener.onLink(mUrl, widget);
			}else {
				copy(mUrl);
			}
	    }
	}
	
	public void copy(String text) {
		AppUtil.copy(text, getContext());
		MyToast.show(getContext(), AppUtil.getString(getContext(), R.string.msg_copy_info));
	}
	
	public interface OnUrlLinkListener{
		public void onLink(String url, View view);
	}
	
	OnUrlLinkListener listener;
	public void setOnUrlLinkListener(OnUrlLinkListener l) {
		listener = l;
	}
}
