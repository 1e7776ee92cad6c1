/*
 * Builds car-screen book rows from a page list that the fragments own, with a ViewHolder cached in
 * each row's tag. Opacity is reset on every bind from the dimming switch and the book's download
 * status, so a recycled row never carries another book's state.
 */
package com.lanvedex.androidapp.lazylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvedex.androidapp.AudiobookDownloader;
import com.lanvedex.androidapp.AudiobooksApp;
import com.lanvedex.androidapp.Book;
import com.lanvedex.androidapp.HMIParentActivity;
import com.lanvedex.androidapp.ImageHelper;
import com.lanvedex.androidapp.R;

import java.util.ArrayList;

/**
 * Book rows of the car lists: cover, title and author. The list holds one page only; the
 * fragments clear and refill it and call notifyDataSetChanged, so it is kept by reference.
 */
public class HMIBookListAdapter extends BaseAdapter {

	/**
	 * Used as the inflation context for new rows.
	 */
	private HMIParentActivity activity;
	private ArrayList<Book> listData;
	private int currentPage = 1;
	private boolean canDisableItems = false;

	public HMIBookListAdapter(HMIParentActivity activity, ArrayList<Book> books, ListView lv, AudiobooksApp app) {
		super();
		this.activity = activity;
		this.listData = books;
	}

	public void setCurrentPage(int page) {
		currentPage = page;
	}

	/**
	 * My Books: rows of books not downloaded are dimmed, since they can only stream in the car.
	 * They stay enabled, because a click on them offers streaming.
	 */
	public void setCanDisableItems(boolean canDisable) {
		canDisableItems = canDisable;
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
		return listData.get(position).getBookId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (vi == null) {
			vi = LayoutInflater.from(activity).inflate(R.layout.hmi_book_list_item, parent, false);

			holder = new ViewHolder();
			holder.cover = (NetworkImageView) vi.findViewById(R.id.hmi_book_item_cover);
			holder.title = (TextView) vi.findViewById(R.id.hmi_book_item_title);
			holder.author = (TextView) vi.findViewById(R.id.hmi_book_item_author);
			holder.cover.setDefaultImageResId(R.drawable.placeholder);
			holder.cover.setErrorImageResId(R.drawable.placeholder);
			vi.setTag(holder);
		}
		else {
			holder = (ViewHolder) vi.getTag();
		}

		Book book = listData.get(position);

		// The cover URL is set on every bind so a reused row drops its previous book's cover; a
		// failed load falls back to the placeholder set at inflation.
		holder.cover.setImageUrl(book.getCoverUrl(), ImageHelper.getClassicImageLoader());
		holder.title.setText(book.getTitle());
		holder.author.setText(book.getAuthor());

		// The download status is looked up only when dimming is on, since && stops at a false
		// canDisableItems.
		boolean dimmed = canDisableItems
				&& AudiobookDownloader.getBookStatus(book) != AudiobookDownloader.PROGRESS_COMPLETED;
		// Alpha is set both ways on every bind, because a recycled view may still be at 0.5 from a
		// dimmed book.
		vi.setAlpha(dimmed ? 0.5f : 1.0f);

		return vi;
	}

	/**
	 * Child views of one row.
	 */
	static class ViewHolder {
		NetworkImageView cover;
		TextView title;
		TextView author;
	}
}
