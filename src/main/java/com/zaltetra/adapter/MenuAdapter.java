/*
 * Binds the drawer rows from a titles list and a parallel array of icon resource ids, recycling
 * rows through a holder kept in each row's tag. The count follows the titles alone, so the icon
 * array may be shorter than the list.
 */
package com.zaltetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetra.R;

import java.util.List;

/**
 * The drawer rows: one icon and one title each. Icons are matched to titles by position, and the
 * list is read live, so Perspective can clear and refill it.
 */
public class MenuAdapter extends BaseAdapter {

	private List<String> titles;
	/**
	 * Drawable resource ids, indexed like titles.
	 */
	private int[] icons;
	Context context;
	private LayoutInflater inflater;

	public MenuAdapter(Context context, List<String> titles, int[] icons) {
		this.context = context;
		this.titles = titles;
		this.icons = icons;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int postion) {
		// Returns the title string itself.
		return titles.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		MenuViewHolder holder;
		if (convertview == null) {
			holder = new MenuViewHolder();
			convertview = inflater.inflate(R.layout.custom_menu, parent, false);
			holder.iconView = (ImageView) convertview.findViewById(R.id.img_menu_icon);
			holder.titleView = (TextView) convertview.findViewById(R.id.txt_menu_title);

			convertview.setTag(holder);
		} else {
			holder = (MenuViewHolder) convertview.getTag();
		}
		// The title and the icon are both set on every call, so a recycled row keeps nothing from
		// its last position. With five titles and three icons, rows 3 and 4 get a null drawable.
		holder.titleView.setText(titles.get(position));
		// A title without an icon keeps an empty icon slot.
		if (position < icons.length)
			holder.iconView.setImageResource(icons[position]);
		else
			holder.iconView.setImageDrawable(null);

		return convertview;
	}

	class MenuViewHolder {
		ImageView iconView;
		TextView titleView;
	}

}
