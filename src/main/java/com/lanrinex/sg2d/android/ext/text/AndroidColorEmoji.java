package com.lanrinex.sg2d.android.ext.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Renders a string into one shared ARGB_8888 bitmap and returns its pixels through CallParam.
 */
public class AndroidColorEmoji {
	
	public static class CallParam {
		public String text; 
		public int fontSize;
		public int fontColor;
		public boolean antiAlias;
		public boolean calcOnly;
		// out
		public byte[] resultPixels;
		public int resultWidth;
		public int resultHeight;
		public int resultPitch;
	}
	
	private static AndroidColorEmoji singleton = new AndroidColorEmoji(); 
	public static CallParam paramSingleton = new CallParam(); 
	static{
		if(System.currentTimeMillis() == 12345678) {
			new AndroidColorEmoji();
		}
	}
		
	private Bitmap mBitmap; 
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	private String mText = "";

	private Canvas mCanvas;
	private ByteBuffer mByteBuffer;
	private static Rect calcBounds = new Rect();
	
	private Paint mPaint = new Paint();	
	private int mFontSize;
	private int mFontColor;
	private boolean mAntiAlias;
	private int mRowBytes;
	
	public AndroidColorEmoji() {
		// The bitmap starts at 128x128, giving a row pitch of typically 512 bytes, 4 bytes per
		// pixel; a draw whose text is larger grows it.
		checkSize(128, 128);
	}
	
	public void dispose() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	} 
	
	public CallParam drawText(CallParam param) {
		
		if (param.text == null)
			param.text = "";
		
		boolean forceDraw = false;
		if (mFontSize != param.fontSize) {
			mFontSize = param.fontSize;
			forceDraw = true;
			mPaint.setTextSize(mFontSize);
		}
		
		if (mFontColor != param.fontColor) {
			mFontColor = param.fontColor;
			forceDraw = true;
			mPaint.setColor(mFontColor);
		}
		
		if (mAntiAlias != param.antiAlias) {
			mAntiAlias = param.antiAlias;
			int flagPaint = mPaint.getFlags();
			if (mAntiAlias)
				flagPaint |= Paint.ANTI_ALIAS_FLAG;
			else 
				flagPaint &= ~Paint.ANTI_ALIAS_FLAG;
			forceDraw = true;
			mPaint.setFlags(flagPaint);
		}
		
		// Any paint change forces a redraw, and so does new text, which is kept for the next call.
		// A measure-only call clears it, as the bitmap then does not hold that text.
		if (!param.text.equals(mText)) {
			mText = param.text;
			forceDraw = true;
		}
		
		
		
		if(forceDraw) {
			mPaint.getTextBounds(param.text, 0, param.text.length(), calcBounds);
			
			param.resultWidth = calcBounds.width();
			param.resultHeight = calcBounds.height();
			
	
			if (!param.calcOnly) {
				checkSize(Math.max(param.resultWidth, mMaxWidth), Math.max(param.resultHeight, mMaxHeight));
				mBitmap.eraseColor(Color.TRANSPARENT);
				// x = -left and y = -top put the text's bounds at column and row 0; for example,
				// bounds top -20 places the baseline at y 20.
				mCanvas.drawText(param.text, -calcBounds.left, -calcBounds.top, mPaint);
				((Buffer) mByteBuffer).position(0);
				// copyPixelsToBuffer writes from the current position, which is why the buffer is
				// rewound to 0 just above.
				mBitmap.copyPixelsToBuffer(mByteBuffer);			
				// This is the shared backing array, not a copy, so the next draw overwrites it.
				param.resultPixels = mByteBuffer.array();
				param.resultPitch = mRowBytes;
			} else {
				mText = null;
				param.resultPixels = null;
				param.resultPitch = 0;
			}
			
		} else {
			// Nothing changed, so the previous pixels and bounds are returned.
			param.resultPixels = mByteBuffer.array();
			param.resultPitch = mRowBytes;
			
			param.resultWidth = calcBounds.width();
			param.resultHeight = calcBounds.height();
		}

		
		return param;
	}
	
	private void checkSize(int w, int h) {
		
		// Reallocates only when a larger size is requested, and recycles the old bitmap first.
		if (mBitmap == null || mMaxWidth < w || mMaxHeight < h) {
			dispose();

			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mMaxWidth = w;
			mMaxHeight = h;
			mRowBytes = mBitmap.getRowBytes();
			mByteBuffer = ByteBuffer.allocate(mBitmap.getByteCount());
			mBitmap.eraseColor(Color.TRANSPARENT);
			mCanvas = new Canvas(mBitmap);			
		}
	}
	
	/**
	 * Every caller shares one renderer and its buffers, so overlapping calls would mix their
	 * state.
	 */
	public static CallParam loadTextGlyph(CallParam param) {
		return singleton.drawText(param);
	}
}
