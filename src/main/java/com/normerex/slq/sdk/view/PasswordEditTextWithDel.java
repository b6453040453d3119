/*
 * A password field that strips every character outside printable ASCII as it is typed and shows a
 * delete icon on the right whenever it holds text. Tapping within the icon area clears the field
 * and shows the keyboard. Tapping elsewhere switches to plain-text display, and the wrapped input
 * connection switches back to masked dots when the keyboard finishes composing. The
 * onTextChangeListener receives every onTextChanged call, including the one caused by stripping.
 */
package com.normerex.slq.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import tw.com.beltetia.mycardsdk.R;

public class PasswordEditTextWithDel extends EditText {
	/**
	 * Screen density, used to turn the 50 dp delete hit area into pixels.
	 */
	float density=0;
	private Drawable leftDrawable;
	
	public PasswordEditTextWithDel(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PasswordEditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PasswordEditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private Drawable imgAble;
	private Context mContext;

	private void init() {
		imgAble = getResources().getDrawable(R.drawable.icon_delete);
		density = getResources().getDisplayMetrics().density;
		// The left drawable is kept so that setDrawable swaps only the right-hand icon.
		leftDrawable = getCompoundDrawables()[0];
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps only characters 0x21 to 0x7E, so the ASCII space is dropped too; for
				// example, "ab c" becomes "abc".
				String str = getText().toString().replaceAll("[^\\x21-\\x7E]+","");// 去掉中文、全角空白字符
				// setText re-enters this watcher; the second pass finds nothing to strip, which
				// ends the recursion.
				if(!str.equals(getText().toString())){
					setText(str);
				}
				if (listener!=null) {
					listener.onTextChanged(s, start, before, count);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDrawable();
				// Moves the cursor to the end after every edit, including the setText done by
				// stripping.
				setSelection(getText().toString().length());
			}
		});
		setDrawable();
		setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	onTextChangeListener listener;
	public void setOnTextChangeListener(onTextChangeListener listener) {
		this.listener = listener;
	}
	
	private void setDrawable() {
		if (length() < 1)
			setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null,
					null);
		else
			setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
					imgAble, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (imgAble != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			int eventX = (int) event.getX();
			// A press less than 50 dp from the right edge hits the icon: with a 1080 px width at
			// density 3, any x above 930.
			if (getWidth() - eventX < (int) (50 * density)) {
				setText("");
				requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
				// Returning false skips the base handling, so the rest of this gesture is not
				// delivered to the view.
				return false;
            }else{
     			setTransformationMethod(HideReturnsTransformationMethod
     					.getInstance());
            }
		}
		return super.onTouchEvent(event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ret = super.onCreateInputConnection(outAttrs);
		// Every input connection is wrapped so that finishComposingText can re-mask the text.
		return new MyInputConnection(ret, false);
	}

	public class MyInputConnection extends InputConnectionWrapper {
		
		public MyInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean finishComposingText() {
			boolean b = super.finishComposingText();
			setTransformationMethod(PasswordTransformationMethod.getInstance());
			return b;
		}
	}
	
	public interface onTextChangeListener{
		public void onTextChanged(CharSequence s, int start, int before, int count);
	}
}
