package com.jalvedex.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.jalvedex.AndroidHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** What a chat screen's lists show: the row of an adapter by its text, the texts of all rows; and a photo to send. */
final class Ui {
	private Ui() {
	}

	/** The row of the adapter whose texts contain the text. */
	static View row(Adapter a, ViewGroup parent, String text) {
		return a.getView(position(a, parent, text), null, parent);
	}

	/**
	 * Returns the first row whose texts contain the text. Each row is built fresh with no view to
	 * reuse, so no earlier row's texts can carry over. With no such row the test fails here rather
	 * than getting -1.
	 */
	static int position(Adapter a, ViewGroup parent, String text) {
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, parent);
			if (v != null && AndroidHost.texts(v).contains(text)) return i;
		}
		throw new AssertionError("no row with " + text);
	}

	/** The texts of all rows of the adapter. */
	static String rows(Adapter a, ViewGroup parent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, parent);
			if (v != null) sb.append(AndroidHost.texts(v));
		}
		return sb.toString();
	}

	/** A JPEG photo of the size. */
	static byte[] jpeg(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black. Both sizes must be positive, or BufferedImage
		// throws IllegalArgumentException.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}
