package com.lanrinex.sg2d.android.ext.text;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidColorEmojiTest {

	private static byte[] draw(String text, int size) {
		AndroidColorEmoji.CallParam param = new AndroidColorEmoji.CallParam();
		param.text = text;
		param.fontSize = size;
		param.fontColor = 0xFFFF0000;
		param.antiAlias = true;
		AndroidColorEmoji.loadTextGlyph(param);
		assertTrue(param.resultWidth > 0 && param.resultHeight > 0);
		return param.resultPixels.clone();
	}

	@Test
	public void textIsRenderedIntoPixelsAndRedrawnWhenItChanges() {
		byte[] x = draw("x", 20);
		boolean inked = false;
		for (int i = 3; i < x.length; i += 4)
			inked |= x[i] != 0;
		assertTrue(inked);
		byte[] y = draw("y", 30);
		assertFalse(java.util.Arrays.equals(y, draw("x", 30)));
	}
}
