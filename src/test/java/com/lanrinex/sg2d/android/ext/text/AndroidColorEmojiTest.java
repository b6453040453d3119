/*
 * Tests, under Robolectric's native graphics mode, that AndroidColorEmoji.loadTextGlyph rasterizes
 * text into a buffer of 4 bytes per pixel and reports the buffer's width, height and pitch. Every
 * request goes through param, so only the text and the size vary between calls. draw also checks
 * that the reported box is not empty.
 */
package com.lanrinex.sg2d.android.ext.text;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidColorEmojiTest {

	/**
	 * Fixes the color and anti-aliasing, so pixel differences between calls can only come from the
	 * text or the font size.
	 */
	private static AndroidColorEmoji.CallParam param(String text, int size) {
		AndroidColorEmoji.CallParam param = new AndroidColorEmoji.CallParam();
		param.text = text;
		param.fontSize = size;
		param.fontColor = 0xFFFF0000;
		param.antiAlias = true;
		return param;
	}

	private static byte[] draw(String text, int size) {
		AndroidColorEmoji.CallParam param = AndroidColorEmoji.loadTextGlyph(param(text, size));
		assertTrue(param.resultWidth > 0 && param.resultHeight > 0);
		// Copied, so each later comparison uses the pixels exactly as they were right after this
		// call.
		return param.resultPixels.clone();
	}

	@Test
	public void textIsRenderedIntoPixelsAndRedrawnWhenItChangesOrWasOnlyMeasured() {
		byte[] x = draw("x", 20);
		boolean inked = false;
		// Reads byte 3 of every 4-byte pixel as its alpha; any nonzero alpha means some ink was
		// drawn.
		for (int i = 3; i < x.length; i += 4)
			inked |= x[i] != 0;
		assertTrue(inked);
		byte[] y = draw("y", 30);
		byte[] x30 = draw("x", 30);
		assertFalse(java.util.Arrays.equals(y, x30));
		// A measure-only call for "w" comes before drawing "w"; the following assertion then
		// requires that drawing "w" produces different pixels from "x" at the same size.
		AndroidColorEmoji.CallParam measure = param("w", 30);
		measure.calcOnly = true;
		AndroidColorEmoji.loadTextGlyph(measure);
		assertFalse(java.util.Arrays.equals(x30, draw("w", 30)));
	}

	@Test
	public void wideTextWithALeadingSpaceFillsItsReportedBoxFromColumnZero() {
		AndroidColorEmoji.CallParam param = AndroidColorEmoji.loadTextGlyph(param(" xxxxxxxxxxxxxxxxxxxx", 40));
		// Twenty glyphs at size 40 must be wider than 128 pixels, and each row must hold at least
		// 4 bytes per column.
		assertTrue(param.resultWidth > 128 && param.resultPitch >= 4 * param.resultWidth);
		assertTrue(param.resultPixels.length >= param.resultPitch * param.resultHeight);
		boolean first = false, last = false;
		for (int row = 0; row < param.resultHeight; row++)
			for (int col = 0; col < 2; col++) {
				// Checks the alpha of the two leftmost and the two rightmost columns in every row,
				// so the ink must reach both edges even though the text starts with a space.
				first |= param.resultPixels[row * param.resultPitch + col * 4 + 3] != 0;
				last |= param.resultPixels[row * param.resultPitch + (param.resultWidth - 1 - col) * 4 + 3] != 0;
			}
		assertTrue(first && last);
	}
}
