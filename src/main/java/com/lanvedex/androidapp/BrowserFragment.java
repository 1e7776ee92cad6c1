/*
 * Hosts the brand's sign-up web page in a WebView and turns particular page URLs into app actions.
 * onCreateView inflates the layout and calls init, which either restores a saved WebView state or
 * loads the sign-up URL, depending on the "init" flag in the fragment arguments; onPause writes
 * that flag and the WebView state back into the same arguments. LocalWebViewClient checks every
 * page start and finish: a welcome1 URL opens the login screen, a do_login_ URL on a sign-up host
 * stores the login token and shows featured books, and an /account URL shows a one-time sign-up
 * issue dialog. Load errors and a 15-second timeout show dialogs whose OK button, handled in
 * onPositiveEvent, returns to featured books.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Handles the signing up and logging in for a user and related functionality. Uses HTML WebView instead
 * of native Android functionality
 * 
 */
public class BrowserFragment extends AudiobooksFragment implements DialogResponder {

	/**
	 * Milliseconds the timeout thread sleeps after a page starts before checking whether an
	 * ordinary page has finished; 15000 ms is 15 seconds.
	 */
	public static final int TIMEOUT_DURATION = 15000;
	
	private View mView = null;
	private ScrollView scrollview;
	
	/**
	 * Set by displaySignupIssueDialog so the sign-up issue dialog appears at most once per
	 * fragment instance, even when both onPageStarted and onPageFinished reach an /account URL for
	 * one load.
	 */
	private boolean mDisplayedError = false;
	LocalWebViewClient webViewClient = null;
	WebView webview = null;
	/**
	 * Container that MyWebChromeClient fills with child WebViews for pages that open new windows,
	 * and empties when those windows close.
	 */
	private RelativeLayout webview_child_layout;
	
	/**
	 * Set after a load error, an /account page or a timeout; onPause stores it as the "init"
	 * argument, so the next view creation loads the sign-up page afresh instead of restoring the
	 * saved state.
	 */
	boolean errorOccured = false;
	
	private void displaySignupIssueDialog() {
		if(mDisplayedError) return;
		mDisplayedError = true;
		DialogCreator.createDismissableDialog(getAudiobooksActivity(), getString(R.string.problem_creating_account_title), getString(R.string.problem_creating_account), getString(R.string.ok), this, "signupIssues");
	}
	
	
	
	/**
	 * Compares the URL's host, ignoring case, with the hosts of both the brand sign-up URL and the
	 * environment sign-up URL; a URL with no host returns false, so do_login_ in a URL from
	 * another host or a local file is not acted on.
	 */
	private static boolean isSignupHost(String url) {
		String host = Uri.parse(url).getHost();
		if(host == null) return false;
		return host.equalsIgnoreCase(Uri.parse(AudiobooksApp.CURRENT_BRAND.signUpUrl).getHost())
				|| host.equalsIgnoreCase(Uri.parse(AudiobooksApp.CURRENT_ENVIRONMENT.urlSignup).getHost());
	}
	
	/**
	 * The sign-up page is this fragment, so it is shown in the given ParentActivity rather than
	 * started as an activity.
	 */
	public static void launchSignupActivity(Activity activity) {
		((ParentActivity) activity).displaySignupPage();
	}
	
	/**
	 * Sets "init" to true so the first onCreateView takes the loadURL branch of init and loads the
	 * sign-up page rather than restoring state.
	 */
	public static BrowserFragment newInstance() {
		BrowserFragment fragment = new BrowserFragment();
		Bundle args = new Bundle();
		args.putBoolean("init", true);
		fragment.setArguments(args);
	    return fragment;
	}

	/**
	 * rotates a spinner infinitely around the center. Used when the webview is on a
	 * long load.
	 */
	private AnimatorSet spinnerRotationSet;
	
	
	/**
	 * Shows the spinner with the brand image and starts the rotation. The AnimatorSet is loaded
	 * and bound to the spinner only when the field is null, so code that may have a new spinner
	 * view clears the field first to force a fresh bind.
	 */
	@Override
	public void animateLoadingImage(View view) {
		if(view == null) return;
		ImageView v = (ImageView) view.findViewById(R.id.rotational_spinner);
		v.setVisibility(View.VISIBLE);
		v.setImageResource(AudiobooksApp.CURRENT_BRAND.bigSpinnerImage);
		
		// set the spinner rotation animation on load and reuse it if necessary so we don't have to reload it in memory
		if(spinnerRotationSet == null) {
			spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.spinner_rotational);
			spinnerRotationSet.setTarget(v);
		}
		spinnerRotationSet.start();
	}
	
	/**
	 * Called from onCreateView with the fragment arguments as both the loadURL source and the
	 * saved state. The "init" flag picks the path: false restores the WebView from the "STATE"
	 * bundle written by onPause, true loads the sign-up URL with the WebView transparent until
	 * onPageFinished fades it in.
	 */
	public void init(View view, boolean loadURL, Bundle savedInstanceState) {
		CookieSyncManager.createInstance(getActivity());
        // Each time the view is built, restore included, every stored cookie is removed, so the
        // web session starts with none from earlier pages.
        CookieManager.getInstance().removeAllCookie();
        
        webViewClient = new LocalWebViewClient();
        webview = (WebView) view.findViewById(R.id.webview);
        
        // Needed for MyWebChromeClient.onCreateWindow to be called when a page opens a new window.
        webview.getSettings().setSupportMultipleWindows(true);
       
        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(new MyWebChromeClient());
        
        // turn on cookies if necessary
        CookieManager.getInstance().setAcceptCookie(true);
        
        // "init" is false only after onPause has saved state with no error recorded, so "STATE" is
        // present here; on first creation newInstance set it true and this branch is skipped.
        if(savedInstanceState != null && !savedInstanceState.getBoolean("init", false)) {
        	webview.setVisibility(View.VISIBLE);
        	webview.setAlpha(1.0f);
        	// Cleared so the next animateLoadingImage loads a new animator bound to the spinner in
        	// this newly inflated view.
        	spinnerRotationSet = null;
        	webview.getSettings().setJavaScriptEnabled(true);
    		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        	webview.restoreState(savedInstanceState.getBundle("STATE"));
        }
        else if(loadURL) {
        	// Starts invisible; onPageFinished animates alpha to 1 once the page has loaded.
        	webview.setAlpha(0.0f);
        	webview.getSettings().setSavePassword(false);
    		webview.getSettings().setJavaScriptEnabled(true);
    		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    		webview.loadUrl(AudiobooksApp.CURRENT_BRAND.signUpUrl);
        }
        setTitle("Listenshop.example | Sign Up");
	}
	
	/**
	 * Passes the fragment arguments to init as the saved state, because onPause stores the WebView
	 * state there rather than in the system's saved-instance bundle.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_browser, container, false);
		
		webview_child_layout = (RelativeLayout) mView.findViewById(R.id.webview_child_layout);
		
		Bundle args = getArguments();
		
		init(mView, args.getBoolean("init"), args);
		
		menuId = R.id.menu_signup;
		
		return mView;
	}
	
	@Override
	public void onDismiss(String dialogId) {}
	
	@Override
	public void onNegativeEvent(String dialogId) {}
	
	@Override
	public void onNeutralEvent(String dialogId) {}
	
	/**
	 * Pans rather than resizes the window for the keyboard, hides the keyboard, and saves the
	 * WebView state into the arguments for the next onCreateView.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		ParentActivity.getCurrentInstance().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		try {
			InputMethodManager inputMethodManager = (InputMethodManager)  AudiobooksApp.getAppInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			// If no view has focus, getCurrentFocus returns null and the resulting exception is
			// caught, so pausing still goes on to save state.
			inputMethodManager.hideSoftInputFromWindow(((ParentActivity) getActivity()).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch(Exception e){
			
		}
		Bundle bundle = new Bundle();
		if(webview != null) {
			webview.saveState(bundle);
			// An error recorded in this session makes the next creation reload the sign-up page
			// instead of restoring the page that failed.
			getArguments().putBoolean("init", errorOccured);
			getArguments().putBundle("STATE",bundle);
		}
	}

	/**
	 * Every positive button clears app settings first; each known dialog id then returns to the
	 * featured books screen.
	 */
	@Override
	public void onPositiveEvent(String dialogId) {
		AudiobooksApp app = AudiobooksApp.getAppInstance();
		app.clearSettings();
		// go to featured books page
		if(dialogId.equals("problem") || dialogId.equals("timeout")) {
			AudiobooksApp.getAppInstance().clearSettings();
			ParentActivity.getCurrentInstance().displayFeaturedBooks();
		}
		else if(dialogId.equals("signupIssues")) {
			// signup issues, clear settings and go to featured books.
			ParentActivity.getCurrentInstance().displayFeaturedBooks();
		}
		else if(dialogId.equals("signupIssues")) {
			ParentActivity.getCurrentInstance().displayFeaturedBooks();
		}
		else if(dialogId.equals("needToLogin")) {
			ParentActivity.getCurrentInstance().displayFeaturedBooks();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ParentActivity.getCurrentInstance().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Ends the rotation and hides the spinner; does nothing once the fragment has no view.
	 */
	@Override
	public void stopLoadingImageAnimation() {
		if(getView() == null) return;
		if(spinnerRotationSet != null) {
			spinnerRotationSet.end();
		}
		View v = getView().findViewById(R.id.rotational_spinner);
		v.setVisibility(View.GONE);
	}
	
    class JSInterface {
        @SuppressWarnings("unused")
		public void processHTML(String html) {
        	// html contains the webpage HTML
        }
    }
	
	// ensures webview's sign ups are not sent to the Chrome browser
	private class LocalWebViewClient extends WebViewClient {
		 /**
		  * Starts true and is cleared when an ordinary page finishes; each timeout thread reads it
		  * after its sleep, so the timeout dialog appears only if no ordinary page has finished by
		  * then.
		  */
		 boolean timeout = true;
		
		/**
		 * On page completion, just check for successful sign up status
		 */
		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			stopLoadingImageAnimation();
			
			// Both page callbacks check the same URLs, so a result URL is acted on whether it is
			// seen at start or at finish; welcome1 switches the menu to login and shows the login
			// fragment.
			if(url.contains("welcome1")) {
				ParentActivity.getCurrentInstance().setMenu(ParentActivity.MenuType.LOGIN);
				ParentActivity.getCurrentInstance().displayLoginFragment();
				
				webview.stopLoading();
				return;
			}
			else {
				// Immediately repaint the webview to its original alpha value (normally 1.0)
				BrowserFragment.this.webview.setVisibility(View.VISIBLE);
				// Fades in from the alpha of 0 that init sets for a fresh load.
				BrowserFragment.this.webview.animate().alpha(1.0f);
				ParentActivity activity = getAudiobooksActivity();
				// Null once the fragment is detached, so the rest of the handling is skipped.
				if(activity == null) return;
	
				activity.addProgressBarIndetermineStatus(false);
						
				// turn on cookie acceptance.
				CookieManager.getInstance().setAcceptCookie(true);
				// Each finished page is shown from its top.
				webview.scrollTo(0, 0);
				L.d("Finished url : " + url);
				
				if(url.contains("do_login_") && isSignupHost(url)) {
					// logged in successfully
					AudiobooksApp app = AudiobooksApp.getAppInstance();
					// For a URL ending in do_login_X_Y with no other underscore, split gives the
					// pieces [.../do, login, X, Y], so split[2] is X and split[3] is Y; any other
					// count shows the created-account dialog, whose OK (needToLogin) goes to
					// featured books.
					String split[] = url.split("_");
					if(split.length != 4) {
						DialogCreator.createDismissableDialog(activity, getString(R.string.created_account_title), getString(R.string.created_account), getString(R.string.ok), BrowserFragment.this, "needToLogin");
					}
					else {
						app.clearSettings();
						// Passes pieces 2 and 3 as the first two arguments with free-trial
						// defaults, then shows featured books and asks the app to fetch settings
						// and update account data.
						AudiobooksApp.getAppInstance().setAuthenticationTokenAndSubscriptionInfo(split[2], split[3], getString(R.string.free_trial), "", 1, getString(R.string.capital_Credit), "", "");
						ParentActivity.getCurrentInstance().displayFeaturedBooks();
						AudiobooksApp.getAppInstance().getSettingsFromServer();
						AudiobooksApp.getAppInstance().updateAccount(true, null);
						AudiobooksApp.getAppInstance().sendUpdatedInfo();
					}
					webview.stopLoading();
				}
				else if(url.contains("/account")) { 
					// went to account page after a sign up. Show the signup issue dialog and stop loading.
					displaySignupIssueDialog();
					webview.stopLoading();
					errorOccured = true;
				}
				else {
					// Only an ordinary page clears the timeout flag; result URLs stop loading
					// instead.
					timeout = false;
				}
			}
		}

		/*
		 * Error handling
		 */
		@Override
		public void onReceivedError(WebView webview, int errorCode,
				String description, String failingUrl) {
			// Marks the error, clears the animator so the next start rebinds it, and, if still
			// attached, shows a dialog and replaces the failing page with a local error page.
			stopLoadingImageAnimation();
			errorOccured = true;
			spinnerRotationSet = null;
			if(getAudiobooksActivity() != null) {
				DialogCreator.createDismissableDialog(getAudiobooksActivity(), "", getString(R.string.problem_communicating_with_server), getString(R.string.ok), BrowserFragment.this, "problem");
				
				webview.loadUrl("file:///android_asset/error.html");
			}
		}
		
		/**
		 * On page start, handle the sign up result urls, otherwise start the timeout check
		 */
		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			// Captured as final for the timeout thread, which later posts its dialog through this
			// activity.
			final ParentActivity activity = getAudiobooksActivity();
			
			CookieManager.getInstance().setAcceptCookie(true);
			
			// Cookies are enabled before this check, but a detached fragment starts no spinner,
			// URL handling or timeout.
			if(activity == null) return;
			
			animateLoadingImage(mView);
			
			
			
			if(url.contains("welcome1")) {
				ParentActivity.getCurrentInstance().setMenu(ParentActivity.MenuType.LOGIN);
				ParentActivity.getCurrentInstance().displayLoginFragment();
				
				view.stopLoading();
				return;
			}
			// Same token parsing as in onPageFinished; loading is stopped whether or not the URL
			// has four pieces.
			if(url.contains("do_login_") && isSignupHost(url)) { 
				AudiobooksApp app = AudiobooksApp.getAppInstance();
				String split[] = url.split("_");
				if(split.length != 4) {
					if(getAudiobooksActivity() != null) {
						 DialogCreator.createDismissableDialog(getAudiobooksActivity(), getString(R.string.created_account_title), getString(R.string.created_account), getString(R.string.ok), BrowserFragment.this, "needToLogin");
					}
				}
				else {
					app.clearSettings();
					AudiobooksApp.getAppInstance().setAuthenticationTokenAndSubscriptionInfo(split[2], split[3], getString(R.string.free_trial), "", 1, getString(R.string.capital_Credit), "", "");
					ParentActivity.getCurrentInstance().displayFeaturedBooks();
					AudiobooksApp.getAppInstance().getSettingsFromServer();
					AudiobooksApp.getAppInstance().updateAccount(true, null);
					AudiobooksApp.getAppInstance().sendUpdatedInfo();
				}
				
				view.stopLoading();
			} 
			else if(url.contains("/account")) { 
				// went to account page after a sign up. Show the signup issue dialog and stop loading.
				if(getAudiobooksActivity() != null) {
					displaySignupIssueDialog();
				}
					
				view.stopLoading();
			} else {
				super.onPageStarted(view, url, favicon);
				
				// Sleeps on a background thread so the UI is not blocked; one such thread is
				// started for each ordinary page start.
				Thread checkTimeout = new Thread(new Runnable() {
					public void run() {
						try {
							// see if we timed out in a separate thread
							Thread.sleep(TIMEOUT_DURATION);
						} catch (InterruptedException e) {
							// An interrupt only logs and then proceeds straight to the check.
							e.printStackTrace();
						}
						// isAdded and getView skip the dialog once the fragment is gone; the
						// dialog and stopLoading go through runOnUiThread because views must be
						// touched on the main thread.
						if(timeout && isAdded() && getView() != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									DialogCreator.createDismissableDialog(activity, "", getString(R.string.connection_timeout), getString(R.string.ok), BrowserFragment.this, "timeout");
									errorOccured = true;
									view.stopLoading();
								}
							});
						}
					}
				});
				checkTimeout.start();
			}
		}
		
		/**
		 * Prevent opening in Chrome browser if webview doesn't work. Just load the url
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Loads every link in this same WebView and returns true, so navigation stays in the
		    // app and each new page passes through the checks above.
		    view.loadUrl(url);
		    return true;
		}

	}
	
	/**
	 * Lets pages open new windows: onCreateWindow creates a full-size child WebView in
	 * webview_child_layout with JavaScript on and a plain WebViewClient, so the URL checks above
	 * do not run in it, hands it back through the WebViewTransport in resultMsg and sends the
	 * message; onCloseWindow removes it.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {

			WebView newWebView = new WebView(view.getContext());
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new WebViewClient());
			newWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			webview_child_layout.addView(newWebView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		public void onCloseWindow(WebView window) {
			webview_child_layout.removeView(window);
		}
	}
}
