/*
 * Draws a short burst of coloured dots over a whole window. attach2Window finds or adds one
 * overlay in the activity's decor view. bang then works out the target view's centre in the
 * overlay's coordinates and runs a 600 ms ValueAnimator whose progress both scales the target view
 * and drives onDraw. It calls the listener at the start and end. running and progress are shared
 * between the animator callbacks and onDraw.
 */
package com.zaltetra.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A see-through overlay on the activity's window that plays a short burst of dots around a view.
 * It takes no touches, so the screen under it works as before.
 */
public class SmallBang extends View {

	private static final long DURATION = 600;
	private static final int DOT_COUNT = 12;
	/**
	 * The dots take these colours in turn, so with twelve dots each colour appears three times.
	 */
	private static final int[] COLORS = {0xffcd8bf8, 0xfff88bc9, 0xff8bc4f8, 0xfff8d98b};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float centerX, centerY, radius, progress;
	private boolean running;

	/**
	 * Package-private, so code outside this package gets an instance through attach2Window.
	 */
	SmallBang(Context context) {
		super(context);
	}

	/**
	 * Lays the overlay over the whole window, reusing the one already there.
	 */
	public static SmallBang attach2Window(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Reusing an existing overlay keeps repeated calls from stacking several overlays on one
		// window.
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof SmallBang)
				return (SmallBang) decor.getChildAt(i);
		}
		SmallBang smallBang = new SmallBang(activity);
		decor.addView(smallBang, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return smallBang;
	}

	/**
	 * Bursts dots from the view's centre out to radius (in dp) while the view pops, then tells the
	 * listener.
	 */
	public void bang(final View view, float radius, final AnimationListener listener) {
		int[] viewLocation = new int[2];
		int[] ownLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		getLocationOnScreen(ownLocation);
		// Both locations are screen positions, so subtracting the overlay's position gives the
		// view's centre in the overlay's own coordinates.
		centerX = viewLocation[0] - ownLocation[0] + view.getWidth() / 2f;
		centerY = viewLocation[1] - ownLocation[1] + view.getHeight() / 2f;
		// Converts dp to pixels; for example, 40 dp at a density of 2 gives 80 px.
		this.radius = radius * getResources().getDisplayMetrics().density;

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				// The scale rises from 1 to 1.2 at the halfway point and falls back to 1 at the
				// end.
				float scale = 1f + 0.2f * (float) Math.sin(Math.PI * progress);
				view.setScaleX(scale);
				view.setScaleY(scale);
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				running = true;
				if (listener != null)
					listener.onAnimationStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				running = false;
				// Puts the view back at full size and redraws, so onDraw, now with running false,
				// clears the last dots.
				view.setScaleX(1f);
				view.setScaleY(1f);
				invalidate();
				if (listener != null)
					listener.onAnimationEnd();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!running)
			return;
		float distance = radius * progress;
		// With an 80 px radius at progress 0.5, the dots sit 40 px out with a 4 px radius, and the
		// alpha is round(127.5) = 128. The 1 px floor keeps the late dots visible.
		float dotRadius = Math.max(1f, radius / 10f * (1f - progress));
		for (int i = 0; i < DOT_COUNT; i++) {
			// Twelve dots spaced 30 degrees apart, starting to the right of the centre.
			double angle = 2 * Math.PI * i / DOT_COUNT;
			paint.setColor(COLORS[i % COLORS.length]);
			paint.setAlpha(Math.round(255 * (1f - progress)));
			canvas.drawCircle(centerX + distance * (float) Math.cos(angle),
					centerY + distance * (float) Math.sin(angle), dotRadius, paint);
		}
	}

}
