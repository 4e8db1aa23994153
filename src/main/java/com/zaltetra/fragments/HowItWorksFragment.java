/*
 * Shows a six-page swipeable guide to how ordering works. Once the view exists, it logs a screen
 * view and hides the host activity's shared footer. It then builds three lists of titles, tags and
 * image resources that line up by index, and passes them to the pager adapter along with any
 * country list from the arguments. A circle indicator is then bound to the same pager. All of this
 * runs in onViewCreated, so the lists are rebuilt every time the view is recreated.
 */
package com.zaltetra.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.adapter.HowItWorksAdapter;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Country;
import com.zaltetra.viewpager.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

public class HowItWorksFragment extends Fragment {

	public static String howTag = "how";
	public CircleIndicator indicator;
	public ViewPager viewPager;
	public List<View> pageViews;
	ArrayList<Country> countries;
	List<String> titles, tags;
	List<Integer> images;

	/**
	 * Fills pageViews with five empty views created from the host activity, so it needs the
	 * fragment to be attached.
	 */
	private void createPageViews() {
		pageViews = new ArrayList<View>();
		for (int i = 0; i < 5; i++) {
			View w = new View(getActivity());
			pageViews.add(w);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_how_it_work, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		createPageViews();
		// Get tracker.
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();

		// Set screen name.
		t.setScreenName("HowItWorks");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Without arguments, countries stays null and is passed to the adapter as null.
		if (getArguments() != null) {
			countries = new ArrayList<>();
			countries = getArguments().getParcelableArrayList("countries");
		}
		titles = new ArrayList<>();
		tags = new ArrayList<>();
		images = new ArrayList<>();

		// footerLayout is a static field on Perspective, so this hides the footer for the whole
		// activity, not just inside this screen.
		Perspective.footerLayout.setVisibility(View.GONE);

		// Entries go in at explicit indexes 0 to 5 so that titles, tags and images line up; for
		// example, page 2 uses how_3, how_tag_3 and how_fees_payment together.
		titles.add(0, getResources().getString(R.string.how_1));
		titles.add(1, getResources().getString(R.string.how_2));
		titles.add(2, getResources().getString(R.string.how_3));
		titles.add(3, getResources().getString(R.string.how_4));
		titles.add(4, getResources().getString(R.string.how_5));
		titles.add(5, getResources().getString(R.string.how_6));

		tags.add(0, getResources().getString(R.string.how_tag_1));
		tags.add(1, getResources().getString(R.string.how_tag_2));
		tags.add(2, getResources().getString(R.string.how_tag_3));
		tags.add(3, getResources().getString(R.string.how_tag_4));
		tags.add(4, getResources().getString(R.string.how_tag_5));
		tags.add(5, getResources().getString(R.string.how_tag_6));

		images.add(0, R.drawable.how_place_first_order);
		images.add(1, R.drawable.how_registration);
		images.add(2, R.drawable.how_fees_payment);
		images.add(3, R.drawable.how_meeting_expert);
		images.add(4, R.drawable.how_quality_analysis);
		images.add(5, R.drawable.how_order_dispatched);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new HowItWorksAdapter(getActivity(), tags, images, titles, countries));

		// The indicator receives the pager only after setAdapter, so the pager it is given already
		// holds its six pages.
		indicator = (CircleIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		// All three callbacks are empty, so page changes trigger no extra work here.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
}
