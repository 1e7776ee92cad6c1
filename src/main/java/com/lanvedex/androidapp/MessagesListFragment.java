/*
 * Shows the current customer's messages from the local database in a list. It also shows an
 * empty-state text, and a dock that opens archived messages when any exist. Each onResume marks
 * the fragment running, rebuilds the list and views through init, then sets the title with an
 * unread-count subtitle taken from the parent activity. Tapping a row opens its details and
 * records its position, which is written to the saved state together with the list. The
 * newInstance factories only pack the title, action, starting point and messages into the
 * arguments.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MessagesListFragment extends AudiobooksFragment {
	
	private MessagesAdapter mMessagesAdapter;
	private int mPageNum = 0;
	private ArrayList<Message> mMessageList = null;
	private int mTotalCount = 0;
	private int mLastRequestedPage = 0;
	private View mView = null;
	private String mTitle = "Messages";
	private String mSubTitle = "";
	private int mStartingPoint = 0;
	private ListView listView;
	private int noResultsCounter = 0;
	/**
	 * True only between onResume and onPause; init sets the title only while it is true.
	 */
	private boolean mIsRunning = false;
	
	/**
	 * Set to the messages menu item in onCreateView.
	 */
	protected int menuId = -1;
	
	public static MessagesListFragment newInstance(String title) {
		MessagesListFragment fragment = new MessagesListFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static MessagesListFragment newInstance(String title, String action) {
		// Delegates with starting point 0 and no messages, so no messages key is written.
		return newInstance(title, action, 0, null);
	}
	
	public static MessagesListFragment newInstance(String title, String action, int startingPoint, ArrayList<Message> messages) {
		MessagesListFragment fragment = new MessagesListFragment();
		Bundle args = new Bundle();
		args.putString("action", action);
		args.putString("title",title);
		args.putInt("startingPoint", startingPoint);
		if(messages != null)
			args.putParcelableArrayList("messages", messages);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static MessagesListFragment newInstance(String title, ArrayList<Message> messages) {
		MessagesListFragment fragment = new MessagesListFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("messages", messages);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}
	
	public MessagesListFragment() {
		super();
		mStartingPoint = 0;
		noResultsCounter = 0;
		mIsRunning = false;
	}
	
	public int getPageNum() {
		return mPageNum;
	}
	
	
	@Override
	public View getView() {
		// Falls back to mView, set in onCreateView, whenever the superclass reports no view.
		if(super.getView() != null)
			mView = super.getView();
		return mView;
	}
	
	public int increaseAndGetPageNum() {
		return ++mPageNum;
	}
	
	public void init() {
		// Returns when the fragment has no activity, since the activity is cast to ParentActivity
		// below.
		if(getActivity() == null) return;
		View view = getView();
		String customerId = AudiobooksApp.getAppInstance().getCustomerId();
		// Reloads the list from the database on every call; a new adapter is built around this
		// list further down.
		mMessageList = DatabaseHandler.getMessagesForCustomer(customerId, -1 , 0);
		listView = ((ListView)view.findViewById(R.id.list));
		
		int newMessages = ((ParentActivity) getActivity()).getNumUnreadMessages();
		// Zero unread messages gives a null subtitle; otherwise 3, for example, gives "3 "
		// followed by the messages_new string.
		if(newMessages == 0)
			mSubTitle = null; 
		else 
			mSubTitle = "" + newMessages + " " + getString(R.string.messages_new);
			
		if(mIsRunning)
			setTitle(mTitle, mSubTitle);
		
		
		// A new adapter is created on each init rather than refreshing the old one.
		mMessagesAdapter = new MessagesAdapter(getActivity(), mMessageList, getActivity());
		listView.setAdapter(mMessagesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ids come from MessagesAdapter.getItemId, so tapping a row whose message id is 0
				// or less does nothing.
				if(id > 0) {
					Message message = (Message) parent.getAdapter().getItem(position);
					displayMessageDetails(message);
					mStartingPoint = position;
				}
				
			}
		});
		
		RelativeLayout archivedDock = (RelativeLayout) view.findViewById(R.id.archived_messages_dock);
		archivedDock.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ParentActivity.getCurrentInstance().displayArchivedMessages();
			}
		});	
		
		TextView txtNoMessages = (TextView) view.findViewById(R.id.txt_no_messages);
		// An empty list hides the ListView and shows the no-messages text instead.
		if(mMessageList.size() == 0) {
			txtNoMessages.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			txtNoMessages.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		
		TextView archivedMessagesText = (TextView) view.findViewById(R.id.archived_messages);
		int archivedMessages = DatabaseHandler.getMessagesForCustomer(customerId, 1, 1).size();
		// The dock is shown only when the archived query returns rows, with their count as its
		// text.
		if(archivedMessages == 0)
			archivedDock.setVisibility(View.GONE);
		else {
			archivedMessagesText.setText("" + archivedMessages);
			archivedDock.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle from = savedInstanceState;
		// A saved state takes precedence over the arguments. Only a missing bundle is logged;
		// nothing is read from it here.
		if (savedInstanceState == null) 
			from = getArguments();
		if(from == null) {
			L.e("No bundle passed to MessageListFragment");
		}
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.message_list, container, false);
		// One chained assignment sets both this class's field and the superclass's field to the
		// same menu id.
		menuId = MessagesListFragment.this.menuId = super.menuId = R.id.messages_menu_item;
		return mView;
	}
	

	
	public void onPause () {
		super.onPause();
		mIsRunning = false;
	}
	
	public void onResume() {
		super.onResume();
		// Must be set before init so that init's title update runs.
		mIsRunning = true;
		init();
		// Assigned after init, so init's own setTitle call uses the previous title, "Messages" on
		// the first resume.
		mTitle = getString(R.string.menu_navigationdrawer_no_margin_messages);
		setTitle(mTitle, mSubTitle);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the loaded list, total count and tapped position; messages and startingPoint use
		// the same keys as the factories.
		outState.putParcelableArrayList("messages", mMessageList);
		outState.putInt("totalResults", mTotalCount);
		outState.putInt("startingPoint", mStartingPoint);
	}
	
}
