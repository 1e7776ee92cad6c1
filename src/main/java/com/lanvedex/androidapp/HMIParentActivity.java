/*
 * Runs the car-display side of the audiobook app as one activity. Screens are fragments swapped
 * into a single container: addFirstFragment sets a root with no back stack, and addFragment pushes
 * onto the back stack that back_clicked pops. Every dialog is passed to the mySPIN SDK's
 * registerDialog before it is shown. Text entry goes through one hidden EditText whose text is
 * copied into a caller's TextView. The static currentInstance and carMode follow the lifecycle.
 * init must run after setContentView, and a lost car connection pauses playback and hands over to
 * ParentActivity.
 */
package com.lanvedex.androidapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

public class HMIParentActivity extends ActionBarActivity implements MySpinServerSDK.ConnectionStateListener,
		HMIFeatured.OnSettingsUpdatedListener {

	/**
	 * Set in onCreate and onResume and cleared in onStop, so it is null between onStop and the
	 * next onResume. isRunning and several callbacks read it.
	 */
	public static volatile HMIParentActivity currentInstance = null;
	/**
	 * True from onCreate, onStart and onResume, and false after onStop or a disconnect reported to
	 * onConnectionStateChanged.
	 */
	public static boolean carMode = false;

	EditText hmi_parent_search_edittext;

	LinearLayout back_button_layout, divider_layout;

	AlertDialog alertDialog = null;
	TextView hmi_txt_title;
	Book nowPlayingBook;

	/**
	 * Gates showBackButton. carMoving clears it and carStopped sets it again.
	 */
	boolean carStationary = true;

	public static HMIParentActivity getCurrentInstance() {
		return currentInstance;
	}

	public static boolean isRunning() {

		if (currentInstance == null) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Shows a confirm prompt for spending a credit. OK shows a spinner and posts the bookId to the
	 * redeem-credit request. On success the book is added through YourBookHelper.addBook and
	 * postSuccessRunnable runs; on failure or a request error an error dialog is shown.
	 */
	public void HMIdisplayCreditRedemption(final Book book, final HMIParentActivity parent, final String title,
			final String message, final Runnable postSuccessRunnable, boolean isFeatured) {


        // While a previous redemption prompt is still on screen, a second call does nothing, so
        // prompts cannot stack.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

		// Pauses the player first when the book being redeemed is the one loaded in
		// MediaPlayerService.
		if (book.equals(MediaPlayerService.getBook()))
			MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);

		AlertDialog.Builder builder = new AlertDialog.Builder(currentInstance);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The spinner handle is kept so that both the completion and the error callback
				// can cancel it.
				final AlertDialog dialogToCancel = HMIParentActivity.getCurrentInstance().showSpinnerDialog("",
						"Redeeming Credit...");

				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("bookId", "" + book.getBookId()));

				APIRequest.connect(APIRequests.V2_REDEEM_CREDIT).setIsForJLR(true).withPostParameters(postParameters)
						.setIsSecure(true).fire(new APIWaiter() {

							@Override
							public void executionCompleted(@NonNull String url, @NonNull JSONObject response,
									boolean isCacheReply, String tag) {

								// A response with no status counts as "failure", so only the
								// literal "success" takes the success branch.
								String status = response.optString("status", "failure");

								HMIParentActivity.this.hideSpinnerDialog(dialogToCancel);

								// The default text is used when the response carries no
								// data.message.
								String errorMessage = AudiobooksApp.getStringFromIdentifier("cant_redeem_credit_other_problem");

								if (status.equals("success")) {
									YourBookHelper.addBook(book, true);

									if (postSuccessRunnable != null) {
										postSuccessRunnable.run();
									}
								} else {

									// Use data.message from the response as the error text when present
									try {
										JSONObject data = response.getJSONObject("data");
										// For example, {"status":"failure","data":{"message":"X"}}
										// shows X. If data is missing, getJSONObject throws, the
										// exception is only logged and the default text stays.
										errorMessage = data.optString("message", AudiobooksApp.getStringFromIdentifier("cant_redeem_credit_other_problem"));
									} catch (JSONException e) {
										e.printStackTrace();
									}

									HMIParentActivity.this.showError("", errorMessage);
								}
							}

							@Override
							public void executionError(@NonNull String url, int error) {
								HMIParentActivity.this.hideSpinnerDialog(dialogToCancel);
								// Connection type 0 picks the no-internet wording; any other value
								// gets the generic redemption error.
								if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
									HMIParentActivity.this.showError("",
											AudiobooksApp.getStringFromIdentifier("cant_redeem_credit_no_internet"));
								} else {
									HMIParentActivity.this.showError("",
											AudiobooksApp.getStringFromIdentifier("cant_redeem_credit_other_problem"));
								}
							}
						});
			}
		});

		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog = builder.create();

		// A MySpinException here is only logged, and the dialog is still shown.
		try {
			MySpinServerSDK.sharedInstance().registerDialog(alertDialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}

		alertDialog.show();

	}

	/**
	 * Holds the watcher added by the latest activateKeyBoardInput call, so that
	 * deactivateKeyBoardInput can remove it.
	 */
	TextWatcher watcher;

	/**
	 * Seeds the shared EditText with viewToUpdate's current text and shows it. A synthetic touch
	 * is sent to it, and every edit is mirrored back into viewToUpdate. The search action opens
	 * results for the mirrored text.
	 */
	public void activateKeyBoardInput(final TextView viewToUpdate, boolean isPassword, String hint) {

		// present the edittext if necessary

		if (viewToUpdate.getText().toString().isEmpty() == false) {

			hmi_parent_search_edittext.setText(viewToUpdate.getText().toString());

		} else {
			hmi_parent_search_edittext.setText("");
		}

		hmi_parent_search_edittext.setVisibility(View.VISIBLE);

		if (hint != null) {
			hmi_parent_search_edittext.setHint(hint);
		} else {
			hmi_parent_search_edittext.setHint("");
		}

		// The password transformation is only added here and is removed in
		// deactivateKeyBoardInput, so a later non-password use shows plain text again.
		if (isPassword) {
			hmi_parent_search_edittext.setTransformationMethod(new PasswordTransformationMethod());
		}

		// send the touch event command to display the keyboard
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 0, 0, 0);
		// The ACTION_DOWN at (0,0) uses the current uptime as both its down time and its event
		// time. It is dispatched straight to the view rather than through the window.
		hmi_parent_search_edittext.dispatchTouchEvent(event);

		watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The whole text is copied on every change, so viewToUpdate always matches the
				// EditText.
				viewToUpdate.setText(hmi_parent_search_edittext.getText());
			}
		};

		hmi_parent_search_edittext.addTextChangedListener(watcher);

		hmi_parent_search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Reads viewToUpdate, which mirrors the input. Empty text shows an error;
				// otherwise HMISearchResultsFragment is pushed. Returning true consumes the action
				// in both cases.
				if (viewToUpdate.getText().toString().isEmpty()) {
					HMIParentActivity.getCurrentInstance().showError("", "Please enter a search term to proceed");
				} else {

					addFragment(HMISearchResultsFragment.newInstance(viewToUpdate.getText().toString()), "TAG");

				}

				return true;
			}

		});

	}

	/**
	 * Undoes activateKeyBoardInput: both listeners are removed, the box is hidden and the
	 * transformation is reset. It is called from onResume and when the SDK broadcast reports the
	 * keyboard hidden.
	 */
	public void deactivateKeyBoardInput() {
		hmi_parent_search_edittext.setOnEditorActionListener(null);
		hmi_parent_search_edittext.removeTextChangedListener(watcher);
		hmi_parent_search_edittext.setVisibility(View.GONE);
		hmi_parent_search_edittext.setTransformationMethod(null);
	}

	public void clearFragmentReferences() {
	}

	/**
	 * With no back-stack entry, the fragment becomes the root that back_clicked cannot pop past.
	 */
	public void addFirstFragment(HMIAudiobooksFragment fragment, String tag) {

		getFragmentManager().beginTransaction().replace(R.id.hmi_main_fragment_container, fragment, tag).commit();

	}

	/**
	 * Adds a back-stack entry, so each call is undone by one back_clicked.
	 */
	public void addFragment(HMIAudiobooksFragment fragment, String tag) {

		getFragmentManager().beginTransaction().replace(R.id.hmi_main_fragment_container, fragment, tag)
				.addToBackStack(null).commit();

	}

	/**
	 * Yes calls HMIlogout(true); Cancel only closes the dialog.
	 */
	public void showLogoutDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				AudiobooksApp.getAppInstance().HMIlogout(true);
			}
		});

		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		dialog.show();

	}

	/**
	 * Only stops connection callbacks, the same unregistering that onStop does.
	 */
	public void disconnectHMI() {
		try {
			MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the dialog so the caller can later cancel it with hideSpinnerDialog. A failure in
	 * show() is swallowed, and the dialog is still returned.
	 */
	public AlertDialog showSpinnerDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();

		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}

		try {
			dialog.show();
		} catch (Exception e) {
		}

		return dialog;

	}

	/**
	 * dialogToHide must be non-null; the dialog comes from showSpinnerDialog.
	 */
	public void hideSpinnerDialog(AlertDialog dialogToHide) {
		dialogToHide.cancel();
	}

	public void showError(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}

		// Errors can arrive from request callbacks after the activity has started finishing. In
		// that case the dialog is built and registered but not shown.
		if (isFinishing() == false) {
			dialog.show();
		}

	}

	/**
	 * Yes stores streamCellular as true and then calls playBook. Because the preference is now
	 * true, playBook goes straight to playBookActual without asking again.
	 */
	public void showStreamingDisabledDialog(String title, String message, final Book b) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				AudiobooksApp.getAppInstance().setBooleanPreference("streamCellular", true);
				playBook(b);

			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		dialog.show();

	}

	/**
	 * Like showStreamingDisabledDialog, but Yes opens the player fragment through
	 * showNowPlaying(b, true) instead of calling playBook.
	 */
	public void showStreamingDisabledDialogMyBooks(String title, String message, final Book b) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				AudiobooksApp.getAppInstance().setBooleanPreference("streamCellular", true);
				 showNowPlaying(b,true);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		dialog.show();

	}

	/**
	 * Browse Books opens the genres screen through the same handler as the main menu; OK only
	 * closes the dialog.
	 */
	public void showNowPlayingNoBookDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Browse Books", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				hmi_browse_layout_clicked(null);
			}
		});

		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		try {
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}

		dialog.show();

	}

	/**
	 * Records the book for hmi_icon_play_clicked, then pushes the player.
	 */
	public void showNowPlaying(Book book) {

		setNowPlayingBook(book);

		addFragment(HMIPlayerFragment.newInstance(book), "tag");

	}


	/**
	 * The factory always receives true here.
	 */
	public void showNowPlaying(Book book,boolean goToStart) {
		
		setNowPlayingBook(book);
		
		addFragment(HMIPlayerFragment.newInstance(book,true), "tag");
		
	}
	
	public void showNowPlaying() {

	}

	/**
	 * A null title is ignored and the current title text is kept.
	 */
	public void setTitle(String title) {
		if (title != null) {
			hmi_txt_title.setText(title);
		}
	}

	public void showMainMenu() {

		addFirstFragment(HMIMainMenu.newInstance(), "tag");

	}

	public void showLogin() {

		addFirstFragment(HMILogInFragment.newInstance(), "tag");

	}

	public void setNowPlayingBook(Book b) {
		nowPlayingBook = b;
	}

	/**
	 * Acts only while the car is stationary, so the button stays hidden while carMoving is in
	 * effect.
	 */
	public void showBackButton() {
		if (carStationary) {
			findViewById(R.id.back_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The back layout is removed from layout (GONE), while the divider only turns INVISIBLE and
	 * keeps its space.
	 */
	public void hideBackButton() {
		findViewById(R.id.back_button_layout).setVisibility(View.GONE);
		findViewById(R.id.divider_layout).setVisibility(View.INVISIBLE);
	}

	/**
	 * Left empty, so the system back key does nothing; going back only happens through
	 * back_clicked.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Pops one back-stack entry and is skipped while finishing. Root fragments set by
	 * addFirstFragment are never popped.
	 */
	public void back_clicked(View v) {

		if (isFinishing()) {
			return;
		}

		getFragmentManager().popBackStack();
	}

	/**
	 * Must run after setContentView because it looks up views by id. It also sets up the
	 * search-style input and listens for the SDK keyboard-visibility broadcast.
	 */
	void init() {

		hmi_parent_search_edittext = (EditText) findViewById(R.id.hmi_parent_search_edittext);
		hmi_txt_title = (TextView) findViewById(R.id.hmi_txt_title);
		// plain text input
		hmi_parent_search_edittext.setRawInputType(InputType.TYPE_CLASS_TEXT);
		// set the input action to SEARCH
		hmi_parent_search_edittext.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		registerReceiver(new BroadcastReceiver() {
			// define BroadcastReceiver that will receive intents from SDK
			@Override
			public void onReceive(Context context, Intent intent) {

				// Expects the intent to carry extras. A missing key reads as false and is treated
				// as the keyboard being hidden.
				final boolean isShown = intent.getExtras().getBoolean("com.bosch.myspin.EXTRA_KEYBOARD_VISIBILITY");

				// If the car sends a keyboard hidden request to the phone,
				// hide the underlying input box
				if (!isShown) {

					HMIParentActivity.this.deactivateKeyBoardInput();
				}
			}
		}, new IntentFilter("com.bosch.myspin.intent.event.KEYBOARD_VISIBILITY_CHANGED"));

		// If audio is playing at launch, it is toggled (paused) unless launchedBySplash is true.
		// With no extras at all, nothing is toggled. For example, extras {launchedBySplash:false}
		// pause playback, while {launchedBySplash:true} leave it playing.
		if (MediaPlayerService.isInPlayableState() && MediaPlayerService.isPlaying()) {
			if (getIntent() != null && getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("launchedBySplash", false) == false) {
				MediaPlayerService.togglePlay();
			}
		}

	}

	/**
	 * A connect only sets carMode. A disconnect pauses any playing book, starts ParentActivity and
	 * finishes this activity.
	 */
	@Override
	public void onConnectionStateChanged(final boolean connected) {

		carMode = connected;

		// when disconnected from the car system, return to the phone UI.
		if (!connected) {

			if (MediaPlayerService.isInPlayableState() && MediaPlayerService.isPlaying()) {
				MediaPlayerService.togglePlay();
			}

			Intent i = new Intent(this, ParentActivity.class);
			startActivity(i);
			finish();
		}

	}

	/**
	 * Layout first, then currentInstance and SDK registration, then the root fragment, then
	 * init().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hmi_parentactivity);

		currentInstance = this;

		try {
			MySpinServerSDK.sharedInstance().registerApplication(getApplication());
		} catch (MySpinException e) {
			e.printStackTrace();
		}

		// When logged in, the main menu is the root. If a book is loaded, the player is pushed on
		// top so that back returns to the menu. When logged out, the neverShowBoschLoginScreen
		// preference chooses between the menu and the login screen.
		if (AudiobooksApp.getAppInstance().isLoggedIn()) {

			if (MediaPlayerService.getBook() != null) {

				addFirstFragment(HMIMainMenu.newInstance(), "tag");
				hmi_now_playing_layout_clicked(null);

			
			} else {
				addFirstFragment(HMIMainMenu.newInstance(), "tag");
			}

		} else {

			if (AudiobooksApp.getAppInstance().getBooleanPreference("neverShowBoschLoginScreen")) {
				addFirstFragment(HMIMainMenu.newInstance(), "tag");
			} else {
				addFirstFragment(HMILogInFragment.newInstance(), "tag");
			}

		}
		init();
		carMode = true;
	}

	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);

	}

	// HMI Methods

	// Main Menu

	public void hmi_featured_layout_clicked(View v) {
		addFragment(HMIFeatured.newInstance(), "HMIFEATURED");
	}

	public void hmi_browse_layout_clicked(View v) {
		addFragment(HMIGenresFragment.newInstance(), "TAG");
	}

	public void hmi_search_layout_clicked(View v) {
		addFragment(HMISearchFragment.newInstance(), "TAG");
	}

	public void hmi_my_books_layout_clicked(View v) {
		addFragment(HMIMyBooksFragment.newInstance(), "TAG");
	}

	/**
	 * Checked in order: a recorded nowPlayingBook opens the player with no argument; else the
	 * service's current book is passed in; else a most-recent book opens the no-argument player;
	 * otherwise a dialog is shown.
	 */
	public void hmi_now_playing_layout_clicked(View v) {

		if (nowPlayingBook != null) {
			addFragment(HMIPlayerFragment.newInstance(), "TAG");
		} else if (MediaPlayerService.getBook() != null) {
			addFragment(HMIPlayerFragment.newInstance(MediaPlayerService.getBook()), "TAG");
		} else if (MediaPlayerService.getMostRecentBook() != null) {

			addFragment(HMIPlayerFragment.newInstance(), "TAG");

		} else {
			showNowPlayingNoBookDialog("", "You do not have a book in progress");
		}

	}

	public void hmi_logout_layout_clicked(View v) {
		showLogoutDialog(getString(R.string.confirm_logout_title), getString(R.string.confirm_logout));
	}

	// Player

	public void hmi_icon_backward_clicked(View v) {
		MediaPlayerService.skipBackward();
	}

	public void hmi_icon_forward_clicked(View v) {

		MediaPlayerService.skipForward();

	}

	/**
	 * Toggles playback when the recorded book is the loaded one; otherwise it starts it through
	 * playBook. A null book falls through to playBookActual, which returns.
	 */
	public void hmi_icon_play_clicked(View v) {

		if (nowPlayingBook != null && MediaPlayerService.getBook() != null
				&& nowPlayingBook.equals(MediaPlayerService.getBook())) {
			MediaPlayerService.HMItogglePlay();

		} else {
			playBook(nowPlayingBook);
		}

	}

	/**
	 * For example, with streamCellular false and a download status other than PROGRESS_COMPLETED,
	 * the confirm dialog is shown instead of playing.
	 */
	public void playBook(Book b) {
		// Plays directly when cellular streaming is allowed or the download is complete. Otherwise
		// the user is asked.
		if (AudiobooksApp.getAppInstance().getBooleanPreference("streamCellular") ||
			AudiobookDownloader.getBookStatus(b) == AudiobookDownloader.PROGRESS_COMPLETED) {

			playBookActual(b);

		} else {
			showStreamingDisabledDialog("", "Cellular streaming disabled, turn it on and continue?", b);
		}

	}

	/**
	 * Refuses to play when cellular streaming is off, the connection type is 2 and no local file
	 * exists. Otherwise it resumes the loaded book or starts a new one.
	 */
	public void playBookActual(Book b) {

		if (b == null) {
			return;
		}

		if (AudiobooksApp.getAppInstance().getBooleanPreference("streamCellular") == false
		// Check if mobile network, and check if the book is downloaded
				&& AudiobooksApp.getAppInstance().getConnectionType() == 2
				&& AudiobookDownloader.getLocalFileForBook(b).exists() == false) {
			// If the book is not downloaded, and we don't have stream cellular
			// enabled, and we have a mobile network
			Alerts.displayError(getString(R.string.error_cannot_stream_disabled));

		} else {

			// If the book is already loaded, resume it when paused.
			if (MediaPlayerService.getMostRecentBook() != null
					&& MediaPlayerService.getMostRecentBook().getBookId() == b.getBookId()
					&& MediaPlayerService.isInPlayableState()) {

				// Only a paused book is toggled, and the seek bar is hidden before resuming. If
				// the book is already playing, nothing changes.
				if (MediaPlayerService.isPlaying() == false) {

					RelativeLayout seekbarLayout = (RelativeLayout) HMIParentActivity.getCurrentInstance().findViewById(
							R.id.seekbar_layout);

					if (seekbarLayout != null) {
						seekbarLayout.setVisibility(View.INVISIBLE);
					}
					MediaPlayerService.HMItogglePlay();
				}

			} else {

				// For a different book, the cover is loaded first and then the player service is
				// started with it.
				ImageHelper.loadIntoImageView(this, b.getCoverUrl(), R.id.hmi_now_playing_image);
				MediaPlayerService.startMediaPlayerService(b);
			}

		}
	}

	/**
	 * Stops all downloads and hides the input box. If the SDK reports no connection, the
	 * disconnect path runs at once and this activity finishes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AudiobookDownloader.stopAllDownloads();
		currentInstance = this;
		deactivateKeyBoardInput();
		carMode = true;

		if (!MySpinServerSDK.sharedInstance().isConnected()) {
			onConnectionStateChanged(false);
		}
	}

	/**
	 * Registered here and unregistered in onStop, so callbacks arrive only while the activity is
	 * started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		carMode = true;
		try {
			MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		carMode = false;
		currentInstance = null;
		try {
			MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests portrait only when the requested orientation differs.
	 */
	protected void setOrientation() {
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Looks up the featured screen by the "HMIFEATURED" tag that hmi_featured_layout_clicked gives
	 * it, and rebuilds its layout if it is attached.
	 */
	@Override
	public void onsettingsUpdated() {

		HMIFeatured myFragment = (HMIFeatured) getFragmentManager().findFragmentByTag("HMIFEATURED");

		if (myFragment != null) {
			myFragment.createLayout();
		}

	}

	/**
	 * Hides the back button and pushes the player unless the title already reads "Now Playing".
	 */
	void carMoving() {
		carStationary = false;
		hideBackButton();
		if (!hmi_txt_title.getText().equals("Now Playing")) {
			addFragment(HMIPlayerFragment.newInstance(), "TAG");
		}
	}

	/**
	 * Marks the car stationary and shows the back button, but only once the title view has been
	 * bound by init.
	 */
	void carStopped() {
		carStationary = true;
		if (hmi_txt_title != null) {
			if (!hmi_txt_title.getText().equals("Main Menu")) {
			}
			showBackButton();
		}
	}

}
