/*
 * Base class for the app's screens. It stores a title, subtitle, type and menu id, and reapplies
 * title and menu highlight to the current ParentActivity whenever the fragment resumes. mIsRunning
 * follows pause and resume, so setTitle pushes to the activity only while the fragment is visible,
 * and otherwise the stored title waits for onResume. The remaining helpers hand navigation and
 * progress display to the host activity, and drive a loading spinner whose animator is kept
 * between start and stop.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class AudiobooksFragment extends android.app.Fragment  {
	static int numFragments = 0;

	private String mTitle = "";
	private String mSubTitle = "";
	protected String mType = "";

	/**
	 * Starts true, so a title set before the first onResume is pushed at once if a ParentActivity
	 * exists.
	 */
	protected boolean mIsRunning = true;
	protected Book backgroundBook = null;
	/**
	 * -1 means no menu entry; onResume highlights only ids above zero, so 0 is skipped as well.
	 */
	protected int menuId = -1;
	
	private AnimatorSet spinnerRotationSet;

	/**
	 * Only stored here; other code reads it through the getter.
	 */
	private boolean shallRemovePreviousFragmentFromBackStack = false;

	protected void addMenu(Menu menu) {
		ParentActivity mainActivity = (ParentActivity) getActivity();
		if (mainActivity != null) mainActivity.addMenu(menu);
	}

	public AudiobooksApp getApp() {
		return getApplication();
	}

	/**
	 * The view must contain R.id.rotational_spinner. The animator is kept in a field so
	 * stopLoadingImageAnimation can end it.
	 */
	public void animateLoadingImage(View inflatedView) {
		if (inflatedView == null) return;

		ImageView spinnerImage = (ImageView) inflatedView.findViewById(R.id.rotational_spinner);
		spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.spinner_rotational);
		spinnerRotationSet.setTarget(spinnerImage);
		spinnerRotationSet.start();
	}

	protected void displayBookDetails(Book book) {
		ParentActivity mainActivity = (ParentActivity) getActivity();
		if (mainActivity != null) mainActivity.displayBookDetails(book);
	}

	public void displayLoginFragment() {
		displayLoginFragment(false);
	}

	public void displayLoginFragment(boolean startHomeIfLoggedin) {
		// Uses the static current ParentActivity rather than getActivity().
		ParentActivity.getCurrentInstance().displayLoginFragment(startHomeIfLoggedin);
	}

	protected void displayMessageDetails(Message message) {
		ParentActivity mainActivity = (ParentActivity) getActivity();
		if (mainActivity != null) mainActivity.displayMessageDetails(message);
	}

	public AudiobooksApp getApplication() {
		return AudiobooksApp.getAppInstance();
	}

	public ParentActivity getAudiobooksActivity() {
		return (ParentActivity) getActivity();
	}

	public int getMenuId() {
		return menuId;
	}

	public ParentActivity getParentActivity() {
		return (ParentActivity) getActivity();
	}

	public boolean getRemovePreviousFragmentFromBackStack() {
		return shallRemovePreviousFragmentFromBackStack;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getType() {
		return mType;
	}

	public void modifiedYourBooks(Book book, boolean added) {
		// To be overrided by the subclasses....
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsRunning = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsRunning = true;
		if (ParentActivity.getCurrentInstance() != null) {
			if (this.menuId > 0) {
				ParentActivity.getCurrentInstance().highlightMenuItem(menuId);
			}
			// Restores the stored title when returning to this fragment; a null or empty title
			// leaves the activity's title unchanged.
			if (mTitle != null && !"".equals(mTitle)) {
				ParentActivity.getCurrentInstance().setTitle(mTitle, mSubTitle);
			}
		}
	}

	protected void setProgressBarIndeterminateVisibility(boolean show) {
		this.getAudiobooksActivity().addProgressBarIndetermineStatus(show);
	}

	public void setRemovePreviousFragmentFromBackStack(boolean shallRemovePreviousFragmentFromBackStack) {
		this.shallRemovePreviousFragmentFromBackStack = shallRemovePreviousFragmentFromBackStack;
	}

	/**
	 * Set text in a textview in this fragment
	 */
	protected void setText(int textfieldId, String text) {
		if (getView() == null) return;

		TextView textField = (TextView)getView().findViewById(textfieldId);
		if (textField != null) textField.setText(text);
	}

	/**
	 * The one-argument form clears any earlier subtitle.
	 */
	protected void setTitle(String title) {
		mTitle = title;
		mSubTitle = null;
		this.setTitle(title, null);
	}

	protected void setTitle(String title, String subtitle) {
		mTitle = title;
		mSubTitle = subtitle;
		L.d("Setting title: " + title + ":" + mIsRunning);
		if (mIsRunning && ParentActivity.getCurrentInstance() != null) {
			ParentActivity.getCurrentInstance().setTitle(title, subtitle);
		}
	}

	protected void setType(String type){
		mType = type;
	}


	/**
	 * Needs animateLoadingImage to have run first, since spinnerRotationSet is assigned only
	 * there. It then hides the whole loading_layout.
	 */
	public void stopLoadingImageAnimation()	{
		if (getView() == null) return;
		spinnerRotationSet.end();
		getView().findViewById(R.id.loading_layout).setVisibility(View.GONE);
	}

	@Override
	public String toString() {
		// Title plus class name, so fragments of different classes with equal titles are still
		// told apart.
		return mTitle + ":" + this.getClass().getName();
	}
}
