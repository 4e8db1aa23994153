/*
 * Feeds a spinner from a list of Country objects. Each row is a custom_spinner layout whose text
 * view shows getValueShow, and a recycled row reuses the text view cached in its tag.
 */
package com.zaltetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetra.R;
import com.zaltetra.base.Country;

import java.util.List;

/**
 * Spinner adapter that shows each Country's display name, in the same row as ValueSpinnerAdapter.
 * Item ids are plain positions.
 */
public class CountryAdapter extends BaseAdapter {

	/**
	 * Only the reference is kept, so the caller's changes show on the next redraw.
	 */
	private List<Country> countries;
	Context context;
	private LayoutInflater inflater;

	public CountryAdapter(Context context, List<Country> countries) {
		this.context = context;
		this.countries = countries;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list shows an empty spinner.
		return countries == null ? 0 : countries.size();
	}

	@Override
	public Object getItem(int postion) {
		return countries.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		CountryViewHolder holder;
		// Inflates only when the spinner has no row to recycle; the holder then saves the lookup
		// on later calls.
		if (convertview == null) {
			holder = new CountryViewHolder();
			convertview = inflater.inflate(R.layout.custom_spinner, parent, false);
			holder.nameView = (TextView) convertview
					.findViewById(R.id.txt_custom_spinner);

			convertview.setTag(holder);
		} else {
			holder = (CountryViewHolder) convertview.getTag();
		}
		// The text is set on every call, so a recycled row never keeps an old name.
		holder.nameView.setText(countries.get(position).getValueShow());

		return convertview;
	}

	class CountryViewHolder {
		TextView nameView;
	}

}
