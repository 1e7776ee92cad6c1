/*
 * Feeds a ListView with one row per Message, showing a network-loaded book image, title, short
 * text, a compact age and a read or unread marker. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag, and skips rebinding when the row already shows the same
 * message at the same position. The message list is held by reference and swapped through
 * setListItem, which triggers a redraw. getItemId reports each message's own id, which is what
 * hasStableIds relies on.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

	// Adapter Fields //////////////////////////////////////////////////////////

	private ListView listView = null;
	/**
	 * Static, so every adapter shares it and each constructor overwrites it; getView inflates
	 * through LayoutInflater.from(activity) instead.
	 */
	private static LayoutInflater inflater = null;
	private int truncateTitles = 0;
	private int message_list_item = R.layout.message_list_item;
	private Activity activity;
	private Context context;
	private ArrayList<Message> listData;
	private int scrollPosition = 0;

	// Constructors ////////////////////////////////////////////////////////////

	public MessagesAdapter(Activity pageActivity,
			ArrayList<Message> message_list, Context context) {
		super();

		// With a null activity the constructor returns before storing anything, so listData stays
		// null.
		if (pageActivity == null) return;

		activity = pageActivity;
		// The caller's list is kept by reference, so clear() empties the caller's list too.
		listData = message_list;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (listView != null && scrollPosition > 0) listView
				.setSelection(scrollPosition);

		this.scrollPosition = 0;
	}

	public MessagesAdapter(Activity pageActivity,
			ArrayList<Message> message_list, ListView lv, Context context) {
		super();
		if (pageActivity == null) return;

		activity = pageActivity;
		listData = message_list;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (listView != null && scrollPosition > 0) lv
				.setSelection(scrollPosition);

		this.scrollPosition = 0;

		// The ListView is stored last, after the selection step has already run.
		this.listView = lv;
	}

	// Getters /////////////////////////////////////////////////////////////////

	public static ImageLoader.ImageListener getImageListener(
			final ImageView imageView, final int defaultImageResId) {
		// The returned listener fades the loaded bitmap into the ImageView and makes it visible.
		// When the response has no bitmap, it shows the default resource unless that resource is
		// 0. Errors are ignored.
		return new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley's ImageLoader can call onResponse immediately with a null bitmap while
				// the image is still loading, so the else branch shows the placeholder in that
				// case.
				if (response.getBitmap() != null) {

					Animation fadeInAnimation = AnimationUtils.loadAnimation(
							imageView.getContext(), R.anim.fadein);
					imageView.setAnimation(fadeInAnimation);
					imageView.setImageBitmap(response.getBitmap());
					imageView.setVisibility(View.VISIBLE);

				} else if (defaultImageResId != 0) imageView
						.setImageResource(defaultImageResId);
			}
		};
	}

	// Adapter Methods /////////////////////////////////////////////////////////

	public void clear() {
		listData.clear();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from Message.getId() rather than the position; the fragment's click handler
		// ignores ids of 0 or less.
		return listData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		final ViewHolder holder;

		// A null convertView means no recycled row is available, so a new row is inflated and its
		// child views are looked up once into a holder.
		if (convertView == null) {

			vi = LayoutInflater.from(activity).inflate(
					R.layout.message_list_item, parent, false);

			holder = new ViewHolder();
			holder.messageBookImage = (NetworkImageView) vi
					.findViewById(R.id.message_book_image);
			holder.messageSideInfoBar = (ImageView) vi
					.findViewById(R.id.message_side_info_bar);
			holder.messageTitle = (TextView) vi
					.findViewById(R.id.message_title);
			holder.description = (TextView) vi
					.findViewById(R.id.message_description);
			holder.timeReceived = (TextView) vi
					.findViewById(R.id.time_received);
			holder.mailIcon = (ImageView) vi.findViewById(R.id.mail_icon);

			holder.messageBookImage
					.setDefaultImageResId(R.drawable.placeholder_loading);
			holder.imageListener = getImageListener(holder.messageBookImage,
					R.drawable.placeholder_loading);

			// Position -1 matches no real row, so a fresh holder fails the skip check below and is
			// always fully bound.
			holder.position = -1;
			holder.message = null;
		}
		else {

			holder = (ViewHolder) vi.getTag();
		}

		final Message listItem = listData.get(position);

		// Skips rebinding when a recycled row already shows this message at this position, so its
		// image request is not started again.
		if (listItem.equals(holder.message) && position == holder.position) {

			//do nothing, everything is already set...
			return vi;
		}

		holder.imageListener = getImageListener(holder.messageBookImage,
					R.drawable.placeholder_loading);
		holder.position = position;
		holder.message = listItem;

		// NetworkImageView starts the load itself from this URL through the shared image loader.
		holder.messageBookImage.setImageUrl(
				listItem.getSafeSecondaryImageUrl(),
				ImageHelper.getClassicImageLoader());
		holder.messageBookImage
				.setDefaultImageResId(R.drawable.placeholder_loading);


		holder.messageTitle.setText(listItem.getMessageTitle());
		holder.description.setText(listItem.getShortMessage());

		String timestamp = "";
		// Both values are in seconds, so the difference is the message age in seconds.
		final long currentDate = System.currentTimeMillis() / 1000;
		final long sentDate = listItem.getSentDateTimestamp();
		final long difference = currentDate - sentDate;

		// The age is shown in the largest unit it fills, using integer division: 45 gives 45s,
		// 3700 gives 3700/60/60 = 1h, and 90000 gives 1d.
		if (difference < 60) timestamp = difference + "s";
		else if (difference < 60 * 60) {
			final long minutes = difference / 60;
			timestamp = minutes + "m";
		}
		else if (difference < 60 * 60 * 24) {
			final long hours = difference / 60 / 60;
			timestamp = hours + "h";
		}
		else {
			final long days = difference / 60 / 60 / 24;
			timestamp = days + "d";
		}

		// A sent time in the future gives a negative age such as -5s, which is replaced by a
		// blank.
		if (timestamp.contains("-")) timestamp = " ";

		holder.timeReceived.setText(timestamp);

		DatabaseHandler db = DatabaseHandler.getInstance();
		final String userId = AudiobooksApp.getAppInstance().getCustomerId();

		// Read state is looked up in the database for this message and the current customer on
		// every bind. Unread rows get an orange side bar and a closed envelope icon; read rows get
		// grey and an open envelope.
		if (!db.getMessageIsRead(listItem.getMessageId(), userId)) {
			holder.messageSideInfoBar
					.setImageResource(R.color.ABCOrangeTranslucent);
			holder.mailIcon.setImageResource(R.drawable.icon_message_unopen);
		}
		else {
			holder.messageSideInfoBar.setImageResource(R.color.ABCMenuGrey);
			holder.mailIcon.setImageResource(R.drawable.icon_message_open);
		}

		// Storing the holder in the tag lets a later getView that receives this row as convertView
		// reuse it.
		vi.setTag(holder);

		return vi;
	}

	@Override
	public boolean hasStableIds() {
		// True because getItemId returns the message's own id, not its position.
		return true;
	}

	public void setBookListItem(int viewId) {
		message_list_item = viewId;
	}

	// Setters /////////////////////////////////////////////////////////////////

	public void setListItem(ArrayList<Message> listData) {
		// Replaces the backing list and asks the ListView to redraw, so callers need no separate
		// notify.
		this.listData = listData;
		notifyDataSetChanged();
	}

	public void setListItem(ArrayList<Message> listData, ListView lv,
			int scrollPosition) {
		// This overload also records the ListView and a scroll position before the redraw.
		this.listData = listData;
		this.listView = lv;
		this.scrollPosition = scrollPosition;
		notifyDataSetChanged();
	}


	/**
	 * Per-row cache of child views, plus the message and position last bound, which getView uses
	 * for its skip check.
	 */
	static class ViewHolder {
		Message message;
		int position;

		NetworkImageView messageBookImage;
		ImageView messageSideInfoBar;
		TextView messageTitle;
		TextView description;
		TextView timeReceived;
		ImageView mailIcon;

		ImageLoader.ImageListener imageListener;

	}
}
