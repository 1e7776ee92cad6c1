/*
 * Common base for the app's fragments that keeps a title, subtitle, menu id and type string and
 * pushes them to the current ParentActivity. onPause and onResume toggle mIsRunning, and setTitle
 * forwards a title to the activity only while that flag is set. onResume then highlights the menu
 * item, hides the sort mode and re-applies a non-empty stored title. Most helpers forward to the
 * attached activity and do nothing when it is null.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public abstract class HMIAudiobooksFragment extends Fragment {
	private String mTitle = "";
	private String mSubTitle = "";

	static int numFragments = 0;
	protected Book backgroundBook = null;
	/**
	 * -1 means no menu item; onResume highlights only ids above zero.
	 */
	protected int menuId = -1;
	protected String mType = "";


	//The purpose of this field is to know whether the current fragment is displayed. This information is used to prevent the call of the method on the ParentActivity
	//when the fragment is not anymore displayed.
	protected boolean mIsRunning = true;
	
	private AnimatorSet spinnerRotationSet;
	
	/**
	 * For example, a title of "News" gives "News:" followed by the fully qualified class name.
	 */
	public String toString() {
		return mTitle + ":" + this.getClass().getName();
	}
	
	public void animateLoadingImage(View parentView) {
	}
	
	public void stopLoadingImageAnimation() {
		if (getView() == null) {
			return;
		}
	}
		
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	public void onDetach() {
		super.onDetach();
	}

	public void modifiedYourBooks(Book book, boolean yourBooks) {

	}

	/**
	 * Shows an error of a request; the base shows nothing, subclasses may.
	 */
	public void displayError(String message) {
	}

	public void onPause() {
		super.onPause();
		mIsRunning = false;
	}

	public void onResume() {
		super.onResume();
		mIsRunning = true;

		// Activity calls here go through the static current instance rather than getActivity, and
		// all of them are skipped when there is none.
		if (ParentActivity.getCurrentInstance() != null) {
			if (menuId > 0) {
				ParentActivity.getCurrentInstance().highlightMenuItem(menuId);
			}
			ParentActivity.getCurrentInstance().hideSortMode();
		
			// A title set while paused is stored but not forwarded; it is applied here on the next
			// resume.
			if (mTitle != null && !"".equals(mTitle)) {
				ParentActivity.getCurrentInstance().setTitle(mTitle, mSubTitle);
			}
		}
	}

	protected void addMenu(Menu menu) {
		ParentActivity mActivity = (ParentActivity) getActivity();
		if (mActivity != null) {
			mActivity.addMenu(menu);
		}

	}
	
	protected void setText(int id, String text) {
		// Does nothing when the view or the TextView with that id is absent.
		if (getView() != null) {
			TextView tv = (TextView) getView().findViewById(id);
			if (tv != null) {
				tv.setText(text);
			}
		}
	}

	public HMIParentActivity getAudiobooksActivity() {
		return (HMIParentActivity) getActivity();
	}

	protected void setProgressBarIndeterminateVisibility(boolean b) {
		getAudiobooksActivity();
	}

	protected void setTitle(String title) {
		mTitle = title;
		// The two-argument overload sets both fields again, so the effect here is only to clear
		// any earlier subtitle.
		mSubTitle = null;
		setTitle(title, null);
	}
	protected void setTitle(String title, String subTitle) {
		mTitle = title;
		mSubTitle = subTitle;
		L.d("Setting title: " + title + ":" + mIsRunning);
		// Nulls are stored as empty strings, but the activity still receives the original title
		// and subtitle, which may be null.
		if (mSubTitle == null) {
			mSubTitle = "";
		}
		if (mTitle == null) {
			mTitle = "";
		}
		// mIsRunning starts as true, so a title set during creation, before the first onPause, is
		// sent immediately.
		if (mIsRunning && ParentActivity.getCurrentInstance() != null) {
			ParentActivity.getCurrentInstance().setTitle(title, subTitle);
		}
	}

	public int getMenuId() {
		return menuId;
	}

	public String getTitle() {
		return mTitle;
	}

	public ParentActivity getParentActivity() {
		return (ParentActivity) getActivity();
	}

	public AudiobooksApp getApp() {
		return getApplication();
	}

	public AudiobooksApp getApplication() {
		// Returns the app singleton held by AudiobooksApp rather than reading it from the
		// activity, so it works while detached.
		return AudiobooksApp.getAppInstance();
	}

	protected void displayBackgroundBook(Book book) {
		backgroundBook = book;
		getAudiobooksActivity();
	}

	protected void displayBookDetails(Book book) {
		ParentActivity activity = (ParentActivity) getActivity();
		if (activity != null) {
			activity.displayBookDetails(book);
		}
	}
	
	protected void displayMessageDetails(Message message) {
		ParentActivity activity = (ParentActivity) getActivity();
		if (activity != null) {
			activity.displayMessageDetails(message);
		}
	}
	
	

	public void displayLoginFragment() {
		displayLoginFragment(false);
	}
	
	public void displayLoginFragment(boolean showGetAccountError) {
		// Needs ParentActivity.getCurrentInstance() to be non-null when called.
		ParentActivity.getCurrentInstance().displayLoginFragment(showGetAccountError);
	}

	protected void setType(String type) {
		mType = type;

	}

	public String getType() {
		return mType;

	}



}
