/*
 * A spinner adapter that shows each ValueOption as a single line of its display text. The dropdown
 * rows come from this same getView, because BaseAdapter's default getDropDownView calls it.
 */
package com.zaltetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetra.R;
import com.zaltetra.base.ValueOption;

import java.util.List;

public class ValueSpinnerAdapter extends BaseAdapter {

	private List<ValueOption> items;
	Context context;
	private LayoutInflater inflater;

	public ValueSpinnerAdapter(Context context, List<ValueOption> items) {
		this.context = context;
		this.items = items;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int postion) {
		return items.get(postion);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a selection maps back to an item only through getItem.
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		SpinnerViewHolder holder;
		// A new row inflates the one-text layout and tags its holder, and a recycled row reuses
		// that holder.
		if (convertview == null) {
			holder = new SpinnerViewHolder();
			convertview = inflater.inflate(R.layout.custom_spinner, parent, false);
			holder.valueView = (TextView) convertview
					.findViewById(R.id.txt_custom_spinner);

			 convertview.setTag(holder);
		} else {
			holder = (SpinnerViewHolder) convertview.getTag();
		}
		 holder.valueView.setText(items.get(position).getValueShow());
				
		return convertview;
	}

	/**
	 * Holds the single text view of a spinner row.
	 */
	class SpinnerViewHolder {
		TextView valueView;

	}

}
