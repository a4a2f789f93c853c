package com.jalvedex.chat;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** What a chat screen shows: the texts of a view tree, and the row of an adapter by its text. */
final class Ui {
	private Ui() {
	}

	/** The texts of the view and its children, one a line. */
	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The first view of the tree that shows exactly the text (a button, a label). */
	static TextView withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The row of the adapter whose texts contain the text. */
	static View row(Adapter a, ViewGroup parent, String text) {
		return a.getView(position(a, parent, text), null, parent);
	}

	static int position(Adapter a, ViewGroup parent, String text) {
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, parent);
			if (v != null && text(v).contains(text)) return i;
		}
		throw new AssertionError("no row with " + text);
	}

	/** The texts of all rows of the adapter. */
	static String rows(Adapter a, ViewGroup parent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, parent);
			if (v != null) sb.append(text(v));
		}
		return sb.toString();
	}

	/** A JPEG photo of the size. */
	static byte[] jpeg(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** The message of the dialog shown last. */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}
}
