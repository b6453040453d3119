package com.normerex.slq.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.annotation.TAInjectView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tw.com.beltetia.mycardsdk.R;

/**
 * Base of the account dialogs: shows the layout of onLayoutResId, binds the @TAInjectView fields,
 * then runs onAfterOnCreate. While shown it is listed for AppUtil.clearDialog.
 */
public abstract class BaseDialog extends Dialog {
	protected Context mContext;
	protected Intent intent;
	protected NGListener listener;
	protected HttpActionFactory action;
	private CustomProgressDialog cpd;

	public BaseDialog(Context context) {
		this(context, null);
	}

	public BaseDialog(Context context, Intent intent) {
		super(context, R.style.CustomProgressDialog);
		this.mContext = context;
		this.intent = intent;
		this.cpd = new CustomProgressDialog(context);
	}

	public void setListener(NGListener listener) {
		this.listener = listener;
		this.action = new HttpActionFactory(mContext, listener, intent);
	}

	public abstract int onLayoutResId();

	public abstract void onAfterOnCreate();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onLayoutResId());
		inject(this, getWindow().getDecorView());
		onAfterOnCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.dialogs.add(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		onDestory();
	}

	/** Runs each time the dialog closes. */
	protected void onDestory() {
		AppUtil.dialogs.remove(this);
	}

	protected void loading() {
		cpd.show();
	}

	protected void hideLoading() {
		if (cpd.isShowing()) {
			cpd.dismiss();
		}
	}

	/**
	 * Sets each @TAInjectView field of owner (a BaseDialog or BaseActivity) to the view under root
	 * whose id has the annotation's name; a click name makes a click call that public method of
	 * owner taking the View.
	 */
	static void inject(final Object owner, View root) {
		for (Class<?> c = owner.getClass(); c != BaseDialog.class && c != BaseActivity.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				TAInjectView a = f.getAnnotation(TAInjectView.class);
				if (a == null) {
					continue;
				}
				try {
					View v = root.findViewById(R.id.class.getField(a.name()).getInt(null));
					f.setAccessible(true);
					f.set(owner, v);
					if (a.click().length() > 0) {
						final Method m = owner.getClass().getMethod(a.click(), View.class);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									m.invoke(owner, view);
								} catch (InvocationTargetException e) {
									throw new RuntimeException(e.getCause());
								} catch (IllegalAccessException e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException("@TAInjectView " + a.name(), e);
				}
			}
		}
	}
}
