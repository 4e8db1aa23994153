/*
 * Builds one dot per page when setViewPager is called, and recolours the dots whenever the pager
 * reports a newly selected page. The adapter must be set on the pager before setViewPager, because
 * the number of dots is read only then and is not rebuilt later.
 */
package com.zaltetra.viewpager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page of the ViewPager given to setViewPager. The dot of the current page
 * is selected and drawn dark grey, the others light grey.
 */
public class CircleIndicator extends LinearLayout {

	/**
	 * ARGB colours: opaque light grey for the other pages, opaque dark grey for the current one.
	 */
	private static final int DOT_COLOR = 0xffcccccc;
	private static final int SELECTED_DOT_COLOR = 0xff444444;

	private ViewPager viewPager;

	public CircleIndicator(Context context) {
		super(context);
		init();
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		createDots();
		// Each call adds one more listener to the given pager.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markCurrent(position);
			}
		});
	}

	private void createDots() {
		removeAllViews();
		// A pager with no adapter gets no dots.
		int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		// Dots are 8 dp wide with 4 dp margins on every side. At density 2 that is 16 px per dot
		// plus 8 px on each side, so 32 px per dot across the row.
		int size = dp(8);
		int margin = dp(4);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			addView(dot, params);
		}
		// Marks the starting page; without this, no dot would be coloured until the first page
		// change.
		markCurrent(viewPager.getCurrentItem());
	}

	private void markCurrent(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View dot = getChildAt(i);
			// A position outside 0 to count−1 leaves every dot unselected and light grey.
			boolean current = i == position;
			// Each dot gets its own drawable, because one shared drawable would show the same
			// colour on every dot.
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(current ? SELECTED_DOT_COLOR : DOT_COLOR);
			dot.setBackground(circle);
			dot.setSelected(current);
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 8 dp at density 1.5 gives 12 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

}
