/*
 * Shows a list of Slices passed in the fragment arguments, in payment or delivery form depending
 * on the "tag" argument. onViewCreated logs a screen view, binds the list to SlicesAdapter and
 * switches the headers. The adapter reads the same tag to choose which Slices fields fill each
 * row. Tapping layout_check_points asks the hosting Perspective to close this fragment.
 */
package com.zaltetra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Slices;

import java.util.List;

public class SlicesInfoFragment extends Fragment{
	List<Slices> slices;
	ListView listView;
	RelativeLayout checkPointsLayout;
	TextView infoText;
	String tag;
	Perspective perspective;
	public static String screenName = "slice_info"; 

	/**
	 * Casts the host activity once and caches it. A host that is not a Perspective throws
	 * ClassCastException on first use.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = ((Perspective) getActivity());
		}

		return perspective;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_slices_info, container, false);
		return view;
	} 
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		listView = (ListView) view.findViewById(R.id.list_rewards_values);
		infoText = (TextView) view.findViewById(R.id.txt_slice_info);
		// Arguments are required: a missing bundle throws here, and a null "tag" throws at
		// equalsIgnoreCase below. A null list fails later, in getCount.
		slices = getArguments().getParcelableArrayList("slice");
		tag = getArguments().getString("tag");
		
		checkPointsLayout = (RelativeLayout) view.findViewById(R.id.layout_check_points);
		
		listView.setAdapter(new SlicesAdapter( getContext(), slices, tag));
		
		checkPointsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getPerspective().closeCurrentFragment();
				
			}
		});
		
		// The match ignores case, so "pay" or "PAY" shows the payment header. Any other tag shows
		// the delivery header.
		if (tag.equalsIgnoreCase("pay")) {
			infoText.setText("Payment Slices Info");
			
			LinearLayout paySlice = (LinearLayout) (view.findViewById(R.id.layout_payment_slice));
			paySlice.setVisibility(View.VISIBLE);
			
			LinearLayout deliverySlice = (LinearLayout) (view.findViewById(R.id.layout_delivery_slice));
			deliverySlice.setVisibility(View.GONE);
			
		}else {
			infoText.setText("Delivery Slices Info");
			
			LinearLayout paySlice = (LinearLayout) (view.findViewById(R.id.layout_payment_slice));
			paySlice.setVisibility(View.GONE);
			
			LinearLayout deliverySlice = (LinearLayout) (view.findViewById(R.id.layout_delivery_slice));
			deliverySlice.setVisibility(View.VISIBLE);
		}
		
		
	}

	/**
	 * Maps each Slices item to a custom_reward_points row. Rows are recycled through
	 * RewardViewHolder, so findViewById runs only when a row is first inflated.
	 */
	public class SlicesAdapter extends BaseAdapter {
		Context context;
		private List<Slices> slices;
		String tag;
		private LayoutInflater inflater;

		class RewardViewHolder  {
			TextView currencyText;
			TextView pointsText;
			TextView valueText;
			TextView extText;
			View rootView;
		}

		public SlicesAdapter(Context context, List<Slices> slices, String tag) {
			super();
			this.context = context;
			this.slices = slices;
			this.tag = tag;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return slices.size();
		}

		@Override
		public Object getItem(int position) {
			return slices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids do not follow items when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RewardViewHolder holder;
			if (convertView == null) {
				holder = new RewardViewHolder();
				convertView = inflater.inflate(R.layout.custom_reward_points, parent, false);
				holder.currencyText = (TextView) convertView.findViewById(R.id.txt_reward_currency);
				holder.pointsText = (TextView) convertView.findViewById(R.id.txt_reward_points);
				holder.valueText = (TextView) convertView.findViewById(R.id.txt_reward_values);
				holder.extText = (TextView) convertView.findViewById(R.id.txt_reward_ext);
				holder.rootView = convertView.findViewById(R.id.my_view);
				convertView.setTag(holder);
			} else {
				holder = (SlicesAdapter.RewardViewHolder) convertView.getTag();
			}

			// Uses the same rule as the header. Payment rows show date, payment source, amount and
			// description. Delivery rows show delivery date, description and status, with the
			// fourth text hidden.
			if (tag.equalsIgnoreCase("pay")) {
				// Visibility is set on every bind, not only at inflation, so a recycled row never
				// keeps an earlier state.
				holder.extText.setVisibility(View.VISIBLE);
				holder.currencyText.setText(slices.get(position).getDate());
				holder.pointsText.setText(slices.get(position).getPayment_source());
				holder.valueText.setText(slices.get(position).getAmount());
				holder.extText.setText(slices.get(position).getDescription());
			}else {
				holder.extText.setVisibility(View.GONE);
				holder.currencyText.setText(slices.get(position).getDelivery_date());
				holder.pointsText.setText(slices.get(position).getDescription());
				holder.valueText.setText(slices.get(position).getStatus());
				
			}

			return convertView;
		}

	}
	
	
}
