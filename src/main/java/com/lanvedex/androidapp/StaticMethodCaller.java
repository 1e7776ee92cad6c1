package com.lanvedex.androidapp;

import android.os.AsyncTask;
import android.os.Looper;

import com.newrelic.agent.android.NewRelic;

/*
 * This class is a helper class used to invoke methods on a different thread.
 * It's especially useful for methods you want to call once, and that are
 * very resource intensive. For example YourBookHelper.init() fits this
 * description.
 *
 * The general usage is to create an instance around a CONSTANT defined in
 * this class; the constructor starts the call. Before that, you can edit
 * the behavior of your method by editing the callMethod() method below.
 *
 */
public class StaticMethodCaller {
	public static final int INIT_YOUR_BOOKS = 1;
	public static final int SHOW_FIRST_FRAGMENT = 2;

	public static final int LOAD_THIRD_PARTY_TOOLS = 4;
	private int mMethod = 0;

	/**
	 * Each instance makes one call once. The constructor starts the task, so create it on the main
	 * thread for onPostExecute to run there.
	 */
	public StaticMethodCaller(int theMethod) {
		mMethod = theMethod;
		new StaticMethodClassTask().execute();
	}

	/**
	 * Start your new call here
	 */
	public void callMethod() {
		// Runs on the background thread. SHOW_FIRST_FRAGMENT has no work here and acts only in
		// callPostMethod.
		switch (mMethod) {
		case INIT_YOUR_BOOKS:
			YourBookHelper.init();
			break;

		case LOAD_THIRD_PARTY_TOOLS:
	        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(AudiobooksApp.getAppInstance());

			break;
		default:
			break;
		}
		if (Looper.myLooper() != null) {
			Looper.myLooper().quit();
		}
	}

	/**
	 * Add post call methods
	 */
	public void callPostMethod() {
		// Runs on the main thread after callMethod. It does nothing when ParentActivity has no
		// current instance.
		switch (mMethod) {
		case SHOW_FIRST_FRAGMENT:
			if (ParentActivity.getCurrentInstance() != null) {
				ParentActivity.getCurrentInstance().displayFeaturedBooks();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles calling the method in a non-ui thread.
	 *
	 * @category AsyncTasks
	 */
	class StaticMethodClassTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			callMethod();

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			callPostMethod();

		}
	}
}
