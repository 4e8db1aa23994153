/*
 * Clips this view's drawing to a circle inside the padded content area. The Path is rebuilt on
 * every onDraw from the current size and padding, so it follows resizes with no extra hook.
 */
package com.zaltetra.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to the largest circle that fits its bounds, whatever sets its image
 * (a resource or Picasso).
 */
public class CircularImageView extends ImageView {

	/**
	 * Reused on every draw to avoid allocating a new Path in onDraw.
	 */
	private final Path circle = new Path();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no content area there is no circle to clip to, so the image is drawn normally.
		if (width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		circle.reset();
		// The circle is centred in the area inside the padding, with a radius of half its shorter
		// side. For example, 120×80 bounds with 10 px padding give a 100×60 area, a centre of (60,
		// 40) and a radius of 30.
		circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, Path.Direction.CW);

		// The save and restoreToCount pair limits the clip to this view's own drawing.
		int saved = canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}

}
