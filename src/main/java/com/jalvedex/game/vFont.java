/*
 * Draws ASCII text from glyph images in a CNG4 sheet, and falls back to EntryActivity.papaya.font
 * for characters that have no glyph. The constructor maps character codes to image indices using a
 * header of ranges, then hands the remaining bytes to CNG4. Each color is a CNG4 palette: addColor
 * copies palette 0, patches its color and alpha bytes and recomputes their checksums, and
 * setColorIndex picks the palette that drawString uses.
 */
package com.jalvedex.game;

import android.graphics.Canvas;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.util;

public class vFont {
	public static final int FIRST_CHAR = 32;
	public static final int LAST_CHAR = 126;
	public static final int NUM_OF_CHARS = LAST_CHAR - FIRST_CHAR + 1;
	
	/**
	 * Indexed by char minus FIRST_CHAR; -1 means the character has no glyph and the platform font
	 * is used.
	 */
	private byte[] ids = new byte[NUM_OF_CHARS];
	private CNG4 cng;
	/**
	 * colors and alphas are parallel arrays indexed by palette id; entry 0 starts as color 0 and
	 * alpha -1 (0xFF).
	 */
	private int[] colors;
	private byte[] alphas;
	private int colorId = 0;
	
	public int height;
	
	public vFont(byte[] data) {
		for (int i = 0; i < NUM_OF_CHARS; i++)
			ids[i] = -1;
		byte imageid = 0;
		// data[0] is the range count, and each range is a start character and a length; image ids
		// run on across ranges, so {2,'A',3,'a',2,…} gives A..C ids 0..2 and a..b ids 3..4.
		for (int i = 0; i < data[0]; i++) {
			int s = data[(i << 1) + 1] - FIRST_CHAR;
			int e = s + data[(i << 1) + 2];
			for (int j = s; j < e; j++)
				ids[j] = imageid++;
		}
		// Everything after the 1 + 2*data[0] header bytes is CNG4 data; with two ranges that
		// header is 5 bytes.
		byte[] cngData = new byte[data.length - data[0] * 2 - 1];
		System.arraycopy(data, data.length - cngData.length, cngData, 0, cngData.length);
		byte[] bs = null;
		this.cng = new CNG4(cngData);
		colors = new int[1];
		alphas = new byte[]{-1};
		height = cng.getHeight(0);
	}
	
	public void buffer(int id, int plte) {
		cng.buffer(id, plte);
	}
	
	public void buffer(String chars, int plte) {
		int i = chars.length() - 1;
		while (i >= 0) {
			int ch = chars.charAt(i);
			if (ch >= FIRST_CHAR && ch <= LAST_CHAR && ids[ch - FIRST_CHAR] != -1) 
				cng.buffer(ids[ch - FIRST_CHAR], plte);
			i--;
		}
	}
	
	public void clear(int id, int plte) {
		cng.clear(id, plte);
	}
	
	public void clear(String chars, int plte) {
		int i = chars.length() - 1;
		while (i >= 0) {
			int ch = chars.charAt(i);
			if (ch >= FIRST_CHAR && ch <= LAST_CHAR && ids[ch - FIRST_CHAR] != -1) 
				cng.clear(ids[ch - FIRST_CHAR], plte);
			i--;
		}
	}
	
	public int charWidth(char c) {
		return c >= FIRST_CHAR && c <= LAST_CHAR && ids[c - FIRST_CHAR] != -1 
				? cng.getWidth(ids[c - FIRST_CHAR]) 
				: (int) EntryActivity.papaya.font.measureText(""+c);
	}

	public int stringWidth(String s) {
		int w = 0;
		for (int i = s.length() - 1; i >= 0; i--) {
			int ch = s.charAt(i);
			if(ch >= FIRST_CHAR && ch <= LAST_CHAR && ids[ch - FIRST_CHAR] != -1)
				w += cng.getWidth(ids[ch - FIRST_CHAR]);
			else
				w += (int) EntryActivity.papaya.font.measureText(""+(char)ch);
		}
		return w;
	}
	
	/**
	 * Returns the new palette id, which is the old array length: the first call after construction
	 * returns 1.
	 */
	public int addColor(int color, byte alpha) {
		byte[] plte = cng.getPalette(0);
		setColor(plte, colors[0], alphas[0], color, alpha);
		cng.addPalette(plte);
		int i = colors.length;
		int[] ns = util.resize(colors, i + 1);
		ns[i] = color;
		colors = null;
		colors = ns;
		byte[] newalphas=util.resize(alphas,i+1);
		newalphas[i]=alpha;
		alphas=null;
		alphas=newalphas;
		return i;
	}
	
	public void setColor(int id, byte alpha, int color) {
		byte[] plte = cng.getPalette(id);
		setColor(plte, colors[id], alphas[id], color, alpha);
		cng.setPalette(id, plte);
		colors[id] = color;
		alphas[id]=alpha;
	}
	
	/**
	 * Rewrites only the parts that differ from the old values: RGB at bytes 11..13 with a CRC-32
	 * of bytes 4..13 at 14..17, and alpha at byte 27 with a CRC-32 of bytes 22..27 at 28..31.
	 */
	private void setColor(byte[] plte, int oldcolor, int oldalpha, int color, byte alpha) {
		if (color != oldcolor) {
			plte[11] = (byte) ((color >> 16) & 255);
			plte[12] = (byte) ((color >> 8) & 255);
			plte[13] = (byte) (color & 255);
			System.arraycopy(util.crc32(plte, 4, 10), 0, plte, 14, 4);
		}
		if (alpha != oldalpha){
			plte[27] = alpha;
			System.arraycopy(util.crc32(plte, 22, 6), 0, plte, 28, 4);
		}
	}
	
	public void setColorIndex(int id) {
		colorId = id;
	}
	
	public void drawString(String str, int x, int y, int align, Canvas canvas) {
		int plteid = colorId;
		// Align 1-3 lifts y by the full height and 4-6 by half of it; align%3==0 right-aligns and
		// ==2 centers, so align 5 with width 40 and height 12 moves x by -20 and y by -6.
		if(align == 0) align = 7;
		if(align >= 1 && align <= 3) y -= height;
		if(align >= 4 && align <= 6) y -= height / 2;
		if(align % 3 == 0) x -= stringWidth(str);
		if(align % 3 == 2) x -= stringWidth(str) / 2;
		int len = str.length();
		for(int i=0; i<len; i++) {
			int ch = str.charAt(i);
			if(ch >= FIRST_CHAR && ch <= LAST_CHAR && ids[ch - FIRST_CHAR] != -1) {
				cng.drawImage(ids[ch - FIRST_CHAR], plteid, x, y, 7, canvas);
				x += cng.getWidth(ids[ch - FIRST_CHAR]);
			} else {
				// Android's ascent is negative, so the fallback baseline sits below y.
				canvas.drawText(""+(char)ch, x, y-EntryActivity.papaya.font.ascent()+EntryActivity.papaya.font.descent(), EntryActivity.papaya.font);
				x += EntryActivity.papaya.fontstringWidth(""+(char)ch);
			}
		}
	}
	
	/**
	 * The font cannot be used after this call.
	 */
	public void release() {
		ids = null;
		colors = null;
		alphas=null;
		cng.release();
		cng = null;
	}
}
