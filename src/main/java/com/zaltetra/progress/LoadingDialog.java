/*
 * Provides the blocking progress dialog that callers show before a request and dismiss when it
 * ends; everything is set up in the constructor, so callers only call show and dismiss.
 */
package com.zaltetra.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.zaltetra.R;

/**
 * A title-less dialog with a spinning progress view. It cannot be cancelled by Back or by a tap
 * outside, so the screen waits until the caller dismisses it.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		// Must come before setContentView, because Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		if (getWindow() != null)
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

}
