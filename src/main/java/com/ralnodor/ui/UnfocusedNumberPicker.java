/*
 * Makes each child of this NumberPicker non-focusable at the moment it is fetched through
 * getChildAt, so every view obtained that way cannot take focus.
 */
package com.ralnodor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class UnfocusedNumberPicker extends NumberPicker {

	public UnfocusedNumberPicker(Context context) {
		super(context);
	}

	public UnfocusedNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnfocusedNumberPicker(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public View getChildAt(int index) {
		View view = super.getChildAt(index);
		view.setFocusable(false);
		return view;
	}

}
