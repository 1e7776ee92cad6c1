/*
 * Shows featured list names as rows of one text each; no view holder is kept, so the name view is
 * looked up on every bind.
 */
package com.lanvedex.androidapp.lazylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvedex.androidapp.HMIFeatured;
import com.lanvedex.androidapp.R;

import java.util.ArrayList;

/**
 * One row per featured list name, in the given order; the fragment maps a row position to its
 * list id.
 */
public class HMIFeaturedAdapter extends BaseAdapter {

	private ArrayList<String> listData;

	/**
	 * Rows are inflated with the list's own context, so the fragment is not kept.
	 */
	public HMIFeaturedAdapter(HMIFeatured fragment, ArrayList<String> names) {
		super();
		this.listData = names;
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
		// Positions serve as ids, since the strings carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		// A recycled view already has the single-text layout, so only new rows are inflated.
		if (vi == null) {
			vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.hmi_featured_item, parent, false);
		}

		((TextView) vi.findViewById(R.id.hmi_featured_item_name)).setText(listData.get(position));

		return vi;
	}
}
