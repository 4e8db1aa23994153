/*
 * Backs a list of chat messages with recycled row views. getView inflates custom_chat only when no
 * old row is handed in, and caches the row's six views in a ChatViewHolder stored as the row's
 * tag. It then rewrites every one of those views from the message at that position, so recycled
 * rows carry nothing over. A tap on an attachment goes to openAttachment, which asks the system
 * for any app that can view the link.
 */
package com.zaltetra.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetra.R;
import com.zaltetra.base.ChatMessage;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.List;

/**
 * Chat rows. The writer's messages (admin 1) sit on the left on a grey bubble, the customer's on
 * the right on a green one. Each row shows its text and time, and an attachment label that opens
 * the link when the message has one.
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * Opaque ARGB colours: the leading ff byte is full alpha, so the bubble hides what lies behind
	 * it.
	 */
	private static final int WRITER_BUBBLE = 0xffe6e6e6;
	private static final int CUSTOMER_BUBBLE = 0xffd7f5c4;

	/**
	 * Only the reference is kept, so changes to the caller's list show once the list view redraws.
	 */
	private List<ChatMessage> messages;
	Context context;
	private LayoutInflater inflater;
	/**
	 * Twelve-hour clock with an AM/PM marker and the month as a short name.
	 */
	private DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("dd MMM yyyy, hh:mm a");

	public ChatAdapter(Context context, List<ChatMessage> messages) {
		this.context = context;
		this.messages = messages;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int postion) {
		return messages.get(postion);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when messages are inserted before a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		ChatViewHolder holder;
		// Only a fresh row is inflated; a recycled one already carries its holder in its tag.
		if (convertview == null) {
			holder = new ChatViewHolder();
			convertview = inflater.inflate(R.layout.custom_chat, parent, false);
			holder.rowLayout = (LinearLayout) convertview.findViewById(R.id.layout_chat_row);
			holder.bubbleLayout = (LinearLayout) convertview.findViewById(R.id.layout_chat_bubble);
			holder.senderView = (TextView) convertview.findViewById(R.id.txt_chat_sender);
			holder.messageView = (TextView) convertview.findViewById(R.id.txt_chat_message);
			holder.timeView = (TextView) convertview.findViewById(R.id.txt_chat_time);
			holder.attachmentView = (TextView) convertview.findViewById(R.id.txt_chat_attachment);

			convertview.setTag(holder);
		} else {
			holder = (ChatViewHolder) convertview.getTag();
		}

		final ChatMessage message = messages.get(position);
		// Any admin value other than 1 is drawn as the customer's message.
		boolean fromWriter = message.getAdmin() == 1;

		holder.rowLayout.setGravity(fromWriter ? Gravity.LEFT : Gravity.RIGHT);
		holder.bubbleLayout.setBackgroundColor(fromWriter ? WRITER_BUBBLE : CUSTOMER_BUBBLE);
		holder.senderView.setText(fromWriter ? "Writer" : "You");
		holder.messageView.setText(message.getMessage());
		// A message without a time shows an empty label rather than the time left by a recycled
		// row.
		holder.timeView.setText(message.getDateTime() == null ? "" : timeFormatter.print(message.getDateTime()));

		// Every branch sets the label, so a recycled row never keeps another message's link.
		final String attachment = message.getAttachment();
		if (attachment != null && !attachment.trim().isEmpty()) {
			holder.attachmentView.setVisibility(View.VISIBLE);
			holder.attachmentView.setTextColor(Color.BLUE);
			holder.attachmentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAttachment(attachment);
				}
			});
		} else {
			holder.attachmentView.setVisibility(View.GONE);
			holder.attachmentView.setOnClickListener(null);
		}

		return convertview;
	}

	private void openAttachment(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The context may not be an activity, and starting an activity from another kind of
		// context needs this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A link that no installed app can view ends here with a toast instead of a crash.
			Toast.makeText(context, "No app to open the attachment", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the row's views so that binding a recycled row skips findViewById.
	 */
	class ChatViewHolder {
		LinearLayout rowLayout;
		LinearLayout bubbleLayout;
		TextView senderView;
		TextView messageView;
		TextView timeView;
		TextView attachmentView;
	}

}
