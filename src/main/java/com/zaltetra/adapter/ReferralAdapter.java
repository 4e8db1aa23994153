/*
 * A list adapter that shows each referral as a row of friend name, email, mobile and reward
 * points. It reads straight from the list given to the constructor, with no filtering. Rows are
 * recycled: the views are looked up once and kept in a holder stored as the row's tag.
 */
package com.zaltetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetra.R;
import com.zaltetra.base.Referal;

import java.util.List;

public class ReferralAdapter extends BaseAdapter {

	private List<Referal> referals;
	Context context;
	private LayoutInflater inflater;

	public ReferralAdapter(Context context, List<Referal> referals) {
		this.context = context;
		this.referals = referals;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count follows the list passed in, so changes made to that list show up once the list
		// is refreshed.
		return referals.size();
	}

	@Override
	public Object getItem(int postion) {
		return referals.get(postion);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the row position, not an id from the referral.
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		ReferralViewHolder holder;
		// Only a new row is inflated and has its views looked up. A recycled row reuses the holder
		// from its tag.
		if (convertview == null) {
			holder = new ReferralViewHolder();
			convertview = inflater.inflate(R.layout.custom_referal, parent, false);
			holder.nameView = (TextView) convertview
					.findViewById(R.id.txt_custom_referal_name);
			holder.emailView = (TextView) convertview
					.findViewById(R.id.txt_custom_referal_email);
			holder.mobileView = (TextView) convertview
					.findViewById(R.id.txt_custom_referal_mobile);
			holder.bonusView = (TextView) convertview
					.findViewById(R.id.txt_custom_referal_bonus);
			
			 convertview.setTag(holder);
		} else {
			holder = (ReferralViewHolder) convertview.getTag();
		}
		 // All four texts are set on every bind, so a recycled row never keeps another referral's
		 // values.
		 holder.nameView.setText(referals.get(position).getFrnd_name());
		 holder.emailView.setText(referals.get(position).getFrnd_email());
		 holder.mobileView.setText(referals.get(position).getFrnd_mobile());
		 holder.bonusView.setText(referals.get(position).getRwards_point());
				
		return convertview;
	}

	/**
	 * Holds the four text views of one referral row.
	 */
	class ReferralViewHolder {
		TextView nameView;
		TextView emailView;
		TextView mobileView;
		TextView bonusView;
	}

}
