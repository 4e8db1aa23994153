/*
 * Shows a list of referral reward rows (currency, points and value) passed in through the fragment
 * arguments, and closes when the surrounding layout is tapped. onViewCreated reads the Referal
 * list stored under "ref" and hands it to the inner RewardsAdapter, which fills one row layout per
 * item and reuses rows through a ViewHolder.
 */
package com.zaltetra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Referal;

import java.util.List;

public class CheckPointsFragment extends Fragment {

	public static String TAG = "check_points";
	Perspective perspective;

	ListView rewardsList;

	List<Referal> referals;

	RelativeLayout checkPointsLayout;

	public CheckPointsFragment() {

	}

	/**
	 * Casts the host activity and caches the result after the first non-null lookup.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_check_points, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get tracker.
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName("CheckReferalPoints");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		rewardsList = (ListView) view.findViewById(R.id.list_rewards_values);
		// The caller must put a parcelable list under "ref"; a fragment created without arguments
		// fails here.
		referals = getArguments().getParcelableArrayList("ref");

		// The adapter keeps this same list object, so its count and rows follow it.
		rewardsList.setAdapter(new RewardsAdapter(getContext(), referals));

		checkPointsLayout = (RelativeLayout) view.findViewById(R.id.layout_check_points);
		checkPointsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getPerspective().closeCurrentFragment();
			}
		});
	}

	/*
	 * Send Referal details to show
	 */
	public class RewardsAdapter extends BaseAdapter {

		private List<Referal> referals;

		private LayoutInflater inflater;

		Context context;

		/**
		 * The inflater is fetched once here and reused by every getView call.
		 */
		public RewardsAdapter(Context context, List<Referal> referals) {
			this.context = context;
			this.referals = referals;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return referals.size();
		}

		@Override
		public Object getItem(int position) {
			return referals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so the three TextView
			// lookups happen only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.custom_reward_points, parent, false);

				holder.currencyText = (TextView) convertView.findViewById(R.id.txt_reward_currency);
				holder.pointsText = (TextView) convertView.findViewById(R.id.txt_reward_points);
				holder.valuesText = (TextView) convertView.findViewById(R.id.txt_reward_values);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.currencyText.setText(referals.get(position).getCurr_name());
			holder.pointsText.setText(referals.get(position).getRewards_point());
			holder.valuesText.setText(referals.get(position).getCurr_value());

			return convertView;
		}

		/**
		 * Holds the three TextViews of one row so that binding skips findViewById.
		 */
		class ViewHolder {
			TextView currencyText, pointsText, valuesText;
		}
	}

}
