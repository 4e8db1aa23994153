/*
 * Supplies the pages of a ViewPager from three parallel lists matched by position; the titles list
 * alone sets the page count. instantiateItem inflates a page, fills it, adds it to the container
 * and returns the page view itself as the key. isViewFromObject compares against that key and
 * destroyItem removes it. The last page's button calls back into the hosting Perspective with the
 * countries list.
 */
package com.zaltetra.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * The How It Works pages: one per title, each with its image, title and tag. Only the last page
 * shows the order button, which opens the new-order form with the countries given here.
 */
public class HowItWorksAdapter extends PagerAdapter {

	Context context;
	/**
	 * tags and images must hold at least as many entries as titles, since every page reads all
	 * three lists at its position.
	 */
	private List<String> tags, titles;
	private List<Integer> images;
	private ArrayList<Country> countries;
	private LayoutInflater inflater;

	public HowItWorksAdapter(Context context, List<String> tags, List<Integer> images, List<String> titles,
			ArrayList<Country> countries) {
		this.context = context;
		this.tags = tags;
		this.images = images;
		this.titles = titles;
		this.countries = countries;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The pages are only ever shown inside Perspective.
	 */
	public Perspective getPerspective() {
		// Casts on every call; a host of another type throws ClassCastException.
		return (Perspective) context;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = inflater.inflate(R.layout.custom_how_it_works, container, false);

		((ImageView) page.findViewById(R.id.img_how_page)).setImageResource(images.get(position));
		((TextView) page.findViewById(R.id.txt_how_title)).setText(titles.get(position));
		((TextView) page.findViewById(R.id.txt_how_tag)).setText(tags.get(position));

		Button orderButton = (Button) page.findViewById(R.id.btn_how_order);
		// With three titles, only the page at position 2 shows the button.
		if (position == getCount() - 1) {
			orderButton.setVisibility(View.VISIBLE);
			orderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPerspective().addNewOrderFragment(countries);
				}
			});
		} else {
			// GONE takes no space, so the other pages lay out as if the button were absent.
			orderButton.setVisibility(View.GONE);
		}

		// A pager page must be added to the container here; a page returned without being added
		// would never show.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
