/*
 * Lists genres for the car browser, optionally led by a Free Books genre. Every position goes
 * through getItem, which shifts indexes by one while that row is present. This keeps getItemId and
 * getView in step with getCount.
 */
package com.lanvedex.androidapp.lazylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvedex.androidapp.Genre;
import com.lanvedex.androidapp.HMIGenresFragment;
import com.lanvedex.androidapp.R;

import java.util.ArrayList;

/**
 * Genre rows of the car browser: one per genre of the page, plus a leading "Free Books" row when
 * showFreeBooks(true) is set.
 */
public class HMIGenreAdapter extends BaseAdapter {

	/**
	 * Category id of the free books list (booklist/category/{id} on the server; the stand-in's Free Listens).
	 */
	public static final int FREE_BOOKS_CATEGORY_ID = 1004;
	private static final String FREE_BOOKS_TITLE = "Free Books";

	private ArrayList<Genre> listData;
	/**
	 * Non-null exactly while the Free Books row is shown; getCount and getItem both test it.
	 */
	private Genre freeBooksGenre = null;

	/**
	 * Rows are inflated with the list's own context, so the fragment is not kept.
	 */
	public HMIGenreAdapter(HMIGenresFragment fragment, ArrayList<Genre> genres) {
		super();
		this.listData = genres;
	}

	/**
	 * The "Free Books" row is a Genre registered under FREE_BOOKS_CATEGORY_ID, so the browse
	 * screen it opens finds its title with Genre.getGenreAtId. An existing registration is reused.
	 */
	public void showFreeBooks(boolean show) {
		if (!show) {
			freeBooksGenre = null;
			return;
		}
		freeBooksGenre = Genre.getGenreAtId(FREE_BOOKS_CATEGORY_ID);
		if (freeBooksGenre == null) {
			// Built only when Genre.getGenreAtId finds nothing for that id.
			freeBooksGenre = new Genre(FREE_BOOKS_CATEGORY_ID, FREE_BOOKS_TITLE, "");
		}
	}

	@Override
	public int getCount() {
		return listData.size() + (freeBooksGenre != null ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		if (freeBooksGenre != null) {
			// Example: with the row shown and three genres, getCount is 4; position 0 is Free
			// Books and position 3 maps to listData index 2.
			return position == 0 ? freeBooksGenre : listData.get(position - 1);
		}
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ((Genre) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		if (vi == null) {
			vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.hmi_genre_item, parent, false);
		}

		((TextView) vi.findViewById(R.id.hmi_genre_item_name)).setText(((Genre) getItem(position)).getName());

		return vi;
	}
}
