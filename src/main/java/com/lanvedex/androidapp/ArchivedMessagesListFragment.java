/*
 * Shows a fixed list of messages handed in through the fragment arguments instead of loading them:
 * newInstance packs the list and title into the arguments, init builds the list view from them,
 * and onResume sets the title from them.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The messages list for archived messages: it shows the messages it was given instead of the
 * unarchived ones from the database, under its own title and without the archived dock.
 */
public class ArchivedMessagesListFragment extends MessagesListFragment {

	/**
	 * The list and title go into the arguments bundle, so they come back when the system recreates
	 * the fragment.
	 */
	public static ArchivedMessagesListFragment newInstance(String title, ArrayList<Message> messages) {
		ArchivedMessagesListFragment f = new ArchivedMessagesListFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("messages", messages);
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public void init() {
		if(getActivity() == null) return;
		View view = getView();
		ArrayList<Message> messages = getArguments().getParcelableArrayList("messages");
		// A missing list is treated as empty, which shows the no-messages text and hides the list
		// below.
		if(messages == null)
			messages = new ArrayList<Message>();

		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(new MessagesAdapter(getActivity(), messages, getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose adapter id is 0 or less open nothing.
				if(id > 0)
					displayMessageDetails((Message) parent.getAdapter().getItem(position));
			}
		});

		view.findViewById(R.id.archived_messages_dock).setVisibility(View.GONE);
		view.findViewById(R.id.txt_no_messages).setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
		listView.setVisibility(messages.size() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(getArguments().getString("title"), null);
	}
}
