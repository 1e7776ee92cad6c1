/*
 * Renders a Genre list as rows, each with a remote icon, a name and a disclosure mark whose
 * visibility comes from the genre's child count. Rows are recycled through a ViewHolder stored in
 * each view's tag, and the brand chooses the row layout.
 */
package com.lanvedex.androidapp.lazylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvedex.androidapp.AudiobooksApp;
import com.lanvedex.androidapp.Genre;
import com.lanvedex.androidapp.GenreFragment;
import com.lanvedex.androidapp.ImageHelper;
import com.lanvedex.androidapp.R;

import java.util.ArrayList;

/**
 * One row per genre: its icon, its name, and a disclosure mark when it has child genres.
 */
public class GenreAdapter extends BaseAdapter {

	/**
	 * The caller's list, held by reference; changes show once the caller calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<Genre> listData;

	/**
	 * Rows are inflated with the list's own context, so the fragment is not kept.
	 */
	public GenreAdapter(GenreFragment fragment, ArrayList<Genre> genres) {
		super();
		this.listData = genres;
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
		return listData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (vi == null) {
			vi = LayoutInflater.from(parent.getContext()).inflate(AudiobooksApp.CURRENT_BRAND.genreItemLayout, parent, false);

			holder = new ViewHolder();
			holder.icon = (NetworkImageView) vi.findViewById(R.id.genre_item_icon);
			holder.name = (TextView) vi.findViewById(R.id.genre_item_name);
			holder.disclosure = vi.findViewById(R.id.genre_item_disclosure);
			vi.setTag(holder);
		}
		else {
			holder = (ViewHolder) vi.getTag();
		}

		Genre genre = listData.get(position);

		String imageUrl = genre.getImageUrl();
		// With no icon URL, the URL on the recycled view is cleared so it neither shows nor loads
		// the previous genre's icon, and GONE lets the name take the icon's space.
		if (imageUrl == null || imageUrl.length() == 0) {
			holder.icon.setImageUrl(null, ImageHelper.getClassicImageLoader());
			holder.icon.setVisibility(View.GONE);
		}
		else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageUrl(imageUrl, ImageHelper.getClassicImageLoader());
		}
		holder.name.setText(genre.getName());
		// INVISIBLE rather than GONE keeps the space, so names line up whether or not a row has
		// the mark; a genre with size 0 shows none.
		holder.disclosure.setVisibility(genre.size() > 0 ? View.VISIBLE : View.INVISIBLE);

		return vi;
	}

	/**
	 * Child views of one row.
	 */
	static class ViewHolder {
		NetworkImageView icon;
		TextView name;
		View disclosure;
	}
}
