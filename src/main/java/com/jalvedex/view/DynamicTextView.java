package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that can cycle through several texts, showing each one for a fixed period. Setting a
 * text from outside stops the cycle; it also pauses while the view is detached.
 */
public class DynamicTextView extends TextView {
	private CharSequence[] _texts;
	private int _period;
	private int _index;
	/**
	 * Set only while the cycle itself calls setText(), so that call does not stop the cycle.
	 */
	private boolean _cycling = false;

	private final Runnable _nextText = new Runnable() {
		@Override
		public void run() {
			if (_texts != null && _texts.length > 0) {
				// Wraps around: with three texts the order is 0, 1, 2, 0.
				_index = (_index + 1) % _texts.length;
				showCurrentText();
				postDelayed(this, _period);
			}
		}
	};

	public DynamicTextView(Context context) {
		super(context);
	}

	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows texts[0] at once and then the next text every periodMs milliseconds, wrapping around. A
	 * null or empty array stops the cycle and leaves the current text.
	 */
	public void setTexts(int periodMs, CharSequence[] texts) {
		// A pending step is removed first, so repeated calls never run two cycles at once.
		removeCallbacks(_nextText);
		_texts = (texts == null || texts.length == 0) ? null : texts;
		_period = periodMs;
		_index = 0;
		if (_texts != null) {
			showCurrentText();
			// A single text or a period of zero or less shows texts[0] and schedules nothing.
			if (_texts.length > 1 && periodMs > 0) {
				postDelayed(_nextText, periodMs);
			}
		}
	}

	private void showCurrentText() {
		_cycling = true;
		try {
			setText(_texts[_index]);
		} finally {
			_cycling = false;
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!_cycling && _texts != null) {
			_texts = null;
			removeCallbacks(_nextText);
		}
		super.setText(text, type);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes from the current text with a full period after re-attaching, not from texts[0].
		if (_texts != null && _texts.length > 1 && _period > 0) {
			removeCallbacks(_nextText);
			postDelayed(_nextText, _period);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed so no text changes while detached.
		removeCallbacks(_nextText);
		super.onDetachedFromWindow();
	}
}
