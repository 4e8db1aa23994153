/*
 * A list adapter that shows the user's orders as rows, and it can narrow those rows with a text
 * filter. The full list is kept in orders, and displayedOrders is what the list actually shows.
 * getFilter's worker builds a matching subset, and publishResults swaps it in, so getCount,
 * getItem and getView follow the new subset. getView binds each row through a cached holder: it
 * reformats the date, colours the status, shows the chat badge and sets a tap handler. Navigation
 * and messages go through the hosting context, cast to Perspective.
 */
package com.zaltetra.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.OrderItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter implements Filterable {
	private Context context;
	/**
	 * orders is the source for filtering and displayedOrders is what the list renders. The
	 * constructor points both at the same list.
	 */
	private List<OrderItem> orders, displayedOrders;
	private LayoutInflater inflater;
	Perspective perspective;
	/**
	 * Apart from source, these are scratch values that getView and the filter overwrite on every
	 * call. source picks where a tap on a row navigates.
	 */
	String topic, formattedDate, projectStatus, payStatus, source;
	
	public OrderListAdapter(Context context, List<OrderItem> orders, String source) {
		this.context = context;
		this.orders = orders;
		// Until a filter publishes results, the list shows every order that was passed in.
		this.displayedOrders = orders;
		this.source = source;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return displayedOrders.size();
	}
	
	@Override
	public Filter getFilter() {
		// A new Filter is created on each call. Its performFiltering runs off the UI thread, and
		// Android then delivers the outcome to publishResults.
		return new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replacing displayedOrders and notifying the list makes every later getCount,
				// getItem and getView call read the filtered rows.
				displayedOrders = (ArrayList<OrderItem>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<OrderItem> FilteredArrList = new ArrayList<OrderItem>();
				
				// If orders is null, it is rebuilt from the current display list, so filtering
				// always has a source to scan.
				if (orders == null) {
					orders = new ArrayList<OrderItem>(displayedOrders);
				}
				/********
				 * 
				 * If constraint(CharSequence that is received) is null returns the
				 * orders(Original) values else does the Filtering and
				 * returns FilteredArrList(Filtered)
				 * 
				 ********/
				 
				if (constraint == null || constraint.length() == 0) {
					 
					// set the Original result to return  
					results.count = orders.size();
					results.values = orders;
				} else {
					// Both sides of each test are lowercased, so the match ignores case. Each
					// order is tested as a prefix match against its topic, then its order code,
					// then its project status, and it is added only at the first field that
					// matches. So an order is added at most once. For example, "de" matches a
					// status of "Delivered".
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < orders.size(); i++) {
										
						topic = orders.get(i).getTopic();
						if (topic.toLowerCase().startsWith(constraint.toString()))     {
							Log.d("", "data : "+topic);
							// The filtered list holds new OrderItem objects built from seven
							// fields, not the original instances.
							FilteredArrList.add(new OrderItem(orders.get(i).getId(), orders.get(i).getOrder_code(),
									orders.get(i).getTopic(), orders.get(i).getDdate(), 
									orders.get(i).getProject_status(),
									orders.get(i).getAdmin_chat_value(), 
									orders.get(i).getPay_status()));
						} else {
								
							topic = orders.get(i).getOrder_code();
							if (topic.toLowerCase().startsWith(constraint.toString()))     {
								Log.d("", "data : "+topic);
								FilteredArrList.add(new OrderItem(orders.get(i).getId(), orders.get(i).getOrder_code(),
										orders.get(i).getTopic(), orders.get(i).getDdate(), 
										orders.get(i).getProject_status(),
										orders.get(i).getAdmin_chat_value(),
										orders.get(i).getPay_status()));
							} else {
								topic = orders.get(i).getProject_status();
								if (topic.toLowerCase().startsWith(constraint.toString()))     {
									Log.d("", "data : "+topic);
									FilteredArrList.add(new OrderItem(orders.get(i).getId(), orders.get(i).getOrder_code(),
											orders.get(i).getTopic(), orders.get(i).getDdate(), 
											orders.get(i).getProject_status(),
											orders.get(i).getAdmin_chat_value(),
											orders.get(i).getPay_status()));
								}
							}
						}
						
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
					
					// An empty result still publishes, which clears the list, and it also shows a
					// "No data found" message through the host.
					if(results.count == 0) {
						getPerspective().showMessage("No data found..!!!" );
					}
				}
				return results;
			}
		};
	}
	@Override
	public Object getItem(int postion) {
		// The position indexes the current filtered list, not the full order list.
		return displayedOrders.get(postion);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so the same order can have a different id after
		// filtering.
		return position;
	}

	/**
	 * The context is cast on first use, so it must be a Perspective, or this call throws
	 * ClassCastException.
	 */
	public Perspective getPerspective() {
		if(perspective == null) {
			this.perspective = (Perspective) context;
		}
		return perspective;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrderViewHolder holder;
		// Inflating the layout and looking up the views happen only for a new row. A recycled row
		// gets its holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_myorder, parent,
					false);

			holder = new OrderViewHolder();
			holder.orderCodeView = (TextView) convertView
					.findViewById(R.id.txt_custom_order_code);
			holder.topicView = (TextView) convertView
					.findViewById(R.id.txt_custom_order_topic);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.txt_custom_order_date);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.txt_custom_order_status);
			holder.chatCountView = (TextView) convertView
					.findViewById(R.id.txt_chat_count);
			holder.payStatusView = (TextView) convertView
					.findViewById(R.id.txt_custom_pay_status);

			
			convertView.setTag(holder);

		} else {
			holder = (OrderViewHolder) convertView.getTag();
		}

		// A date stored as year-month-day is shown as day, short month name and year. For example,
		// "yyyy-MM-dd" text becomes "dd-MMM-yyyy".
		String oldDate = displayedOrders.get(position).getDdate();
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        // fall back to the raw value when the date could not be parsed
        formattedDate = date != null ? dateFormat.format(date) : oldDate;
		
		holder.orderCodeView.setText(displayedOrders.get(position).getOrder_code());
		holder.topicView.setText(displayedOrders.get(position).getTopic());
		holder.dateView.setText(formattedDate);
		
		payStatus = displayedOrders.get(position).getPay_status();
		// An empty pay status, or the literal text "null" in any case, is shown as "Pending".
		if(payStatus.equalsIgnoreCase("") || payStatus.equalsIgnoreCase("null")) {
			payStatus = "Pending";
		}
		holder.payStatusView.setText(payStatus);
		
		projectStatus = displayedOrders.get(position)
				.getProject_status();
		Log.d("", "Project status : " + projectStatus);
		// Nine known statuses, matched without case, each get their own background with white
		// text. Every branch sets both colours, because a recycled row would otherwise keep the
		// colours of the order it showed before.
		if (projectStatus.equalsIgnoreCase("in process")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context,
					R.color.in_process));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("delivered")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context,
					R.color.delivered));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("pending")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.pending));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("feedback")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.feedback));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("checked")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.checked));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("ready")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.ready));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("delivered draft")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.delivered_draft));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("Payment Refund")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_refund));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else if (projectStatus.equalsIgnoreCase("Not Accepted")) {
			holder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
			holder.statusView.setTextColor(ContextCompat.getColor(context,
					R.color.white));
		} else {
			// any other status: the plain look of the row's other texts
			holder.statusView.setBackgroundResource(0);
			holder.statusView.setTextColor(holder.topicView.getTextColors());
		}
		
		holder.statusView.setText(displayedOrders.get(position)
				.getProject_status());
		
		// With no admin chats, the badge is hidden and the order code sits at the top start.
		// Otherwise the badge shows the count and the code is centred vertically.
		if (displayedOrders.get(position).getAdmin_chat_value() == 0) {
			holder.chatCountView.setVisibility(View.GONE);
			holder.orderCodeView.setGravity(Gravity.TOP | Gravity.START);
		} else {
			holder.chatCountView.setVisibility(View.VISIBLE);
			holder.chatCountView.setText(String.valueOf(displayedOrders.get(
					position).getAdmin_chat_value()));
			holder.orderCodeView.setGravity(Gravity.CENTER_VERTICAL);
		}

		// A new listener is set on each bind, so a recycled row acts for its current position.
		// When source is "noti" (in any case), a tap opens the chat for that order. Otherwise it
		// opens the order details, passing the login id saved in preferences.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(source.equalsIgnoreCase("noti")) {
					getPerspective().addChatWithIDFragment(
							displayedOrders.get(position).getId());
				} else {
					getPerspective().addOrderDetailsFragment(
							getPerspective().getLoginIdFromPrefs(),
							displayedOrders.get(position).getId());
				}
				
			}

		});
		return convertView;
	}

	/**
	 * Caches the six text views of one row so findViewById runs only when the row is first
	 * inflated.
	 */
	class OrderViewHolder {
		TextView orderCodeView;
		TextView topicView;
		TextView dateView;
		TextView statusView;
		TextView chatCountView;
		TextView payStatusView;
	}

}
