/*
 * Shows the audiobook player screen and keeps it in step with the shared MediaPlayerService. The
 * static factory methods put a book and a play flag into the arguments. onCreate copies them into
 * the static incommingBook and mShallPlay, and it stops the player when a different book arrives.
 * onResume calls init, which binds the views, wires the seek bar and the skip-sample button,
 * fetches full book info when needed and hands the book to setBook. onResume then registers the
 * fragment as the player listener, and onPause unregisters it. Player callbacks update the seek
 * bar, time labels, play icon, spinner and skip-sample button, and a finished sample leads to a
 * prompt to keep the title.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvedex.androidapp.APIRequest.CacheBehaviour;
import com.lanvedex.androidapp.MediaPlayerService.MediaPlayerState;
import com.lanvedex.androidapp.MediaPlayerService.PauseReason;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class HMIPlayerFragment extends HMIAudiobooksFragment implements MediaPlayerService.OnPlayerStateChangeListener {

	/**
	 * Holds the most recently created or resumed fragment. It is set by each newInstance, by
	 * onCreateView and by onResume, and onPause sets it to null, so getCurrentInstance returns
	 * null after a pause until another instance is created or resumed.
	 */
	static HMIPlayerFragment currentInstance = null;
	private View mView = null;
	/**
	 * Static, so the book outlives any single fragment instance. init replaces it with an arriving
	 * book, and playerStateChanged overwrites it with the player's book.
	 */
	static Book mBook;
	/**
	 * Book taken from the arguments or saved state in onCreate. onPause clears it, so a later
	 * resume without new arguments keeps the current mBook.
	 */
	static Book incommingBook;
	SeekBar seekBar;
	TextView txtCurrentPosition;
	TextView txtDuration;
	RelativeLayout player_layout = null;
	RelativeLayout seekbar_layout = null;
	RelativeLayout seekbar_layout_outer = null;
	/**
	 * When true, setBook asks the parent activity to play the book once its details are shown.
	 * onPause resets it to false.
	 */
	boolean mShallPlay = false;
	/**
	 * Makes the book load in init run once per fragment instance. onPlayInformationUpdate ignores
	 * updates until it is set.
	 */
	boolean hasInit = false;
	/**
	 * True while the user drags the seek bar, so player updates do not move the thumb or the
	 * position label under the finger.
	 */
	boolean isUserSeeking = false;
	ImageView hmi_loading_spinner = null;
	ImageView hmi_icon_play = null;
	TextView hmi_book_title = null;
	TextView hmi_reader = null;
	TextView hmi_author = null;
	TextView hmi_book_length = null;
	TextView hmi_bridged = null;
	ImageView hmi_now_playing_image = null;
	Button hmi_skip_sample_button = null;
	private AnimatorSet spinnerRotationSet;
	TextView hmi_txt_loading_status = null;
	StarRatingPanel starRatingPanel = null;

	/**
	 * No book and no autoplay; init then falls back to the player's most recent book.
	 */
	public static HMIPlayerFragment newInstance() {
		HMIPlayerFragment myFragment = new HMIPlayerFragment();

		Bundle args = new Bundle();
		args.putBoolean("mShallPlay", false);
		args.putParcelable("book", null);
		myFragment.setArguments(args);

		currentInstance = myFragment;
		return myFragment;
	}

	public static HMIPlayerFragment newInstance(Book book) {
		HMIPlayerFragment myFragment = new HMIPlayerFragment();

		Bundle args = new Bundle();
		args.putBoolean("mShallPlay", false);
		args.putParcelable("book", book);
		myFragment.setArguments(args);

		currentInstance = myFragment;
		return myFragment;
	}

	/**
	 * With shall_play true, playback starts from setBook after the book details are filled in.
	 */
	public static HMIPlayerFragment newInstance(Book book, boolean shall_play) {
		HMIPlayerFragment myFragment = new HMIPlayerFragment();

		Bundle args = new Bundle();
		args.putBoolean("mShallPlay", shall_play);
		args.putParcelable("book", book);
		myFragment.setArguments(args);

		currentInstance = myFragment;
		return myFragment;
	}

	public static HMIPlayerFragment getCurrentInstance() {
		return currentInstance;
	}

	/**
	 * Async callbacks and the spinner methods check this before touching views, so they do nothing
	 * once the fragment is detached or being removed.
	 */
	private boolean isFragmentUIActive() {
		if (!isAdded() || isDetached() || isRemoving())
			return false;
		return true;
	}

	private void setListeners(View view) {
	}

	private void updateSleepTimer() {
	}

	void displaySampleCompleteDialog(final Book book) {
		// Bookmark is stored five seconds before the end of the sample whatever the user answers,
		// e.g. a 300-second sample is bookmarked at 295.
		final int skipToLocation = MediaPlayerService.getDurationSeconds() - 5;
		MediaPlayerService.doBookmark(book, skipToLocation);

		AlertDialog.Builder builder = new AlertDialog.Builder(HMIParentActivity.getCurrentInstance());
		builder.setTitle(R.string.liked_sample_title);
		builder.setMessage(R.string.liked_sample_message);
		// Not cancelable, so the dialog closes only through Yes or Cancel.
		builder.setCancelable(false);

		// A free book is added to the user's books and restarted from the bookmark. A book already
		// in listen history is added through YourBookHelper. Otherwise the credit redemption
		// prompt appears, and on confirmation the player's current book starts from its resume
		// position.
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (book.getIsFree()) {
					AudiobooksApp.getAppInstance().addToMyBooks(book);
					MediaPlayerService.startMediaPlayerService(book, skipToLocation, true);
				} else if (YourBookHelper.isInListenHistory(mBook)) {
					YourBookHelper.addBook(mBook, true);

				} else if (HMIParentActivity.getCurrentInstance() != null) {
					final Book currentBook = MediaPlayerService.getBook();
					// Prompt text says e.g. "3 credits" when the book costs more than one credit,
					// else "1 credit".
					HMIParentActivity.getCurrentInstance().HMIdisplayCreditRedemption(currentBook,
							HMIParentActivity.getCurrentInstance(), AudiobooksApp.getAppInstance().getString("stream_credits_title"),
							AudiobooksApp.getAppInstance().getString("stream_credits",
									(currentBook.getNumCredits() > 1 ? (mBook.getNumCredits() + " " + getString(R.string.credits)) :
											("1 " + getString(R.string.credit)))), new Runnable() {

								@Override
								public void run() {
									MediaPlayerService.startMediaPlayerService(currentBook,
											MediaPlayerFragment.getResumePosition(currentBook), true);
								}
							}, false);
				}
			}
		});
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		AlertDialog dialog = builder.create();
		//Using SDK Platform feature "register dialog"
		try {
			// If registration throws, the error is only printed and the dialog is still shown.
			MySpinServerSDK.sharedInstance().registerDialog(dialog);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		dialog.show();
	}

	/**
	 * Strings shorter than six characters get an hours part, e.g. "05:32" becomes "00:05:32",
	 * while "1:05:32" is left unchanged.
	 */
	public String fixStringSizeForPlayer(String res) { //the goal here is to make player time look better by prefixing short times with an hours part

		if (res.length() < 6)
			res = "00:" + res;
		return res;
	}

	void init() {
		// When a different book arrives while another is held, the player is stopped before mBook
		// is switched.
		if (mBook != null && incommingBook != null && mBook.getBookId() != incommingBook.getBookId())
			reset();

		if (incommingBook != null) {
			mBook = incommingBook;
		}
		// Pending requests tied to this fragment or tagged NowPlaying are cancelled before views
		// are rebound.
		APIVolleyRequest.cancel(this);
		APIRequest.cancelRequests("NowPlaying");
		APIVolleyRequest.cancel(this);
		// Views are looked up again on every call, because onResume runs init each time and
		// onCreateView replaces mView.
		starRatingPanel = (StarRatingPanel) mView.findViewById(R.id.starRatingPanel1);
		player_layout = (RelativeLayout) mView.findViewById(R.id.player_layout);

		hmi_loading_spinner = (ImageView) mView.findViewById(R.id.hmi_loading_spinner);
		hmi_icon_play = (ImageView) mView.findViewById(R.id.hmi_icon_play);
		seekBar = (SeekBar) mView.findViewById(R.id.hmi_seekbar);
		txtCurrentPosition = (TextView) mView.findViewById(R.id.txt_current_position);
		txtDuration = (TextView) mView.findViewById(R.id.txt_total_duration);
		hmi_book_title = (TextView) mView.findViewById(R.id.hmi_book_title);
		hmi_reader = (TextView) mView.findViewById(R.id.hmi_reader);
		hmi_author = (TextView) mView.findViewById(R.id.hmi_author);
		hmi_book_length = (TextView) mView.findViewById(R.id.hmi_book_length);
		hmi_bridged = (TextView) mView.findViewById(R.id.hmi_bridged);
		hmi_now_playing_image = (ImageView) mView.findViewById(R.id.hmi_now_playing_image);
		hmi_skip_sample_button = (Button) mView.findViewById(R.id.hmi_skip_sample_button);
		seekbar_layout_outer = (RelativeLayout) mView.findViewById(R.id.seekbar_layout_outer);
		seekbar_layout = (RelativeLayout) mView.findViewById(R.id.seekbar_layout);
		hmi_txt_loading_status = (TextView) mView.findViewById(R.id.hmi_txt_loading_status);

		// The status text and seek bar start hidden. The seek bar is shown at once only if the
		// player is already playable; otherwise playerStateChanged reveals it on the next state
		// change.
		hmi_txt_loading_status.setText(AudiobooksApp.getAppInstance().getString(R.string.preparing));
		hmi_txt_loading_status.setVisibility(View.INVISIBLE);
		seekbar_layout.setVisibility(View.INVISIBLE);

		if (MediaPlayerService.isInPlayableState()) {
			hmi_txt_loading_status.setVisibility(View.INVISIBLE);
			seekbar_layout.setVisibility(View.VISIBLE);
		}

		hmi_skip_sample_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connection type 0 is treated as offline: an error is shown and nothing else
				// happens.
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_internet_not_connected"));
					return;
				}

				// The sample is paused first. Free or zero-credit books start at once from their
				// resume position. Logged-in users get the listen-history re-add or the credit
				// prompt. A logged-out user with a paid book gets only the pause.
				MediaPlayerService.pausePlayer(PauseReason.USER);
				if (mBook.getIsFree() || mBook.getNumCredits() == 0) {
					MediaPlayerService.startMediaPlayerService(mBook, MediaPlayerFragment.getResumePosition(mBook), true);
				} else if (AudiobooksApp.getAppInstance().isLoggedIn()) {
						 if (YourBookHelper.isInListenHistory(mBook)) {
							 YourBookHelper.addBook(mBook, true);
						 } else if (HMIParentActivity.getCurrentInstance() != null) {
							 final Book currentBook = MediaPlayerService.getBook();
							 HMIParentActivity.getCurrentInstance().HMIdisplayCreditRedemption(currentBook, HMIParentActivity.getCurrentInstance(),
									 AudiobooksApp.getAppInstance().getString("stream_credits_title"),
									 AudiobooksApp.getAppInstance().getString("stream_credits",
											 (currentBook.getNumCredits() > 1 ? (mBook.getNumCredits() + " " + getString(R.string.credits)) :
													 ("1 " + getString(R.string.credit)))), new Runnable() {

												 @Override
												 public void run() {
													 MediaPlayerService.startMediaPlayerService(currentBook,
															 MediaPlayerFragment.getResumePosition(currentBook), true);
												 }
											 }, true);
						 }
					 }
			}
		});

		// The seek bar range is the player's duration, and the labels format the same values as
		// milliseconds.
		seekBar.setMax(MediaPlayerService.getDuration());
		seekBar.setProgress(MediaPlayerService.getCurrentPosition());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek happens only on release; during the drag, onProgressChanged just
				// updates the label.
				isUserSeeking = false;
				MediaPlayerService.seekTo(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (fromUser) {
					txtCurrentPosition.setText(fixStringSizeForPlayer(TimeConstants.millisecondsToHMS(progress)));
					isUserSeeking = true;
					seekBar.setCameraDistance(2f);
				}
			}
		});
		txtDuration.setText(fixStringSizeForPlayer(TimeConstants.millisecondsToHMS(MediaPlayerService.getDuration())));
		txtCurrentPosition.setText(fixStringSizeForPlayer(TimeConstants.millisecondsToHMS(MediaPlayerService.getCurrentPosition())));

		// With no book held or arriving, the player's most recent book is shown.
		if (mBook == null) {
			mBook = MediaPlayerService.getMostRecentBook();
		}

		// Loading happens only on the first init with a book; later resumes only rebind the views.
		if (mBook != null && !hasInit) {
			hasInit = true;
			showLoadingAnimations();
			getAudiobooksActivity().setNowPlayingBook(mBook);
			// Captured when the request fires; the success callback skips setBook if the fragment
			// was not added at that moment.
			final boolean added = isAdded();

			// An incomplete book is fetched in full, and a cached response is used if the request
			// fails.
			if (!mBook.isCompleteInfo()) {
				APIRequest.connect("/mobile/info/" + mBook.getBookId())
						.setTag("NowPlaying")
						.setCacheBehaviour(CacheBehaviour.USE_CACHE_ON_ERROR)
						.setTag(Integer.toString(mBook.getBookId()))
						.fire(new APIWaiter() {
							@Override
							public void executionCompleted(String url, JSONObject data, boolean isCached, String tag) {
								if (!isFragmentUIActive() || HMIParentActivity.getCurrentInstance() == null)
									return;

								stopLoadingAnimations();
								player_layout.setVisibility(View.VISIBLE);
								try {
									// The response's data object replaces mBook. On a JSON error
									// the spinner is already stopped and the layout visible, but
									// the details stay empty.
									mBook = new Book(data.getJSONObject("data"), AudiobooksApp.getAppInstance().getImageBaseUrl());
									HMIParentActivity.getCurrentInstance().setNowPlayingBook(mBook);
								} catch (JSONException ex) {
									return;
								}
								if (!added)
									return;
								HMIPlayerFragment.this.setBook(mBook);
							}

							@Override
							public void executionError(String url, int errorCode) {
								if (!isFragmentUIActive() || HMIParentActivity.getCurrentInstance() == null)
									return;

								// A fully downloaded book is shown with what is already known;
								// otherwise an error is shown and the screen goes back.
								if (AudiobookDownloader.getBookStatus(mBook) == AudiobookDownloader.PROGRESS_COMPLETED) {
									//if we have the book downloaded, just display it immediately and let user start it if they want
									stopLoadingAnimations();
									player_layout.setVisibility(View.VISIBLE);
									HMIParentActivity.getCurrentInstance().setNowPlayingBook(mBook);
									HMIPlayerFragment.this.setBook(mBook);
								} else {
									//otherwise alert user that there is an error and bail 
									HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_server_problem"));
									stopLoadingAnimations();
									// Leaves the player screen after the error.
									HMIParentActivity.getCurrentInstance().back_clicked(null);
								}
							}
						});
			} else {
				stopLoadingAnimations();
				player_layout.setVisibility(View.VISIBLE);
				setBook(mBook);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the arguments; either one supplies the incoming book
		// and the play flag.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getArguments();
		}

		if (bundle != null) {
			incommingBook = bundle.getParcelable("book");
			mShallPlay = bundle.getBoolean("mShallPlay");

			//closing if new book
			if (incommingBook != null && MediaPlayerService.getMostRecentBook() != null && incommingBook.getBookId() != MediaPlayerService
					.getMostRecentBook().getBookId()) {
				// Reached when the incoming book's id differs from the player's most recent book,
				// so the old book stops before the new one loads.
				reset();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.hmi_player_fragment, container, false);

		currentInstance = this;
		return mView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed so player callbacks stop reaching this fragment while it is
		// paused; onResume registers it again.
		MediaPlayerService.removeOnPlayerStateChangeListener(this);
		APIVolleyRequest.cancel(this);
		APIRequest.cancelRequests("NowPlaying");
		APIVolleyRequest.cancel(this);
		mShallPlay = false;
		currentInstance = null;
		incommingBook = null;
	}

	@Override
	public void onPlayInformationUpdate(MediaPlayerState state, int position, int duration, int percentBuffered) {
		updateSleepTimer();
		if (getView() == null)
			return;
		if (!hasInit)
			return;
		if (seekBar == null)
			return;

		if (!isUserSeeking) {
			seekBar.setProgress(position);
			// Buffering percent scaled into the duration, e.g. 40 percent of 600000 gives a
			// secondary progress of 240000.
			seekBar.setSecondaryProgress((int) (((float) MediaPlayerService.getBufferingPercent() / 100) * duration));
			txtCurrentPosition.setText(fixStringSizeForPlayer(TimeConstants.millisecondsToHMS(position)));
		}

		// Skip-sample rule, shared with playerStateChanged and setBook: logged-out users see it
		// only for a free book's sample, logged-in users for any sample. In other player states
		// visibility is left as it is.
		if (MediaPlayerService.getMediaPlayerState() == MediaPlayerState.STARTED && hmi_skip_sample_button != null && MediaPlayerService
				.getBook() != null) {
			if (!AudiobooksApp.getAppInstance().isLoggedIn()) {
				if (MediaPlayerService.isSample() && MediaPlayerService.getBook().getIsFree()) {
					hmi_skip_sample_button.setVisibility(View.VISIBLE);
				} else {
					hmi_skip_sample_button.setVisibility(View.GONE);
				}
			} else {
				if (MediaPlayerService.isSample()) {
					hmi_skip_sample_button.setVisibility(View.VISIBLE);
				} else {
					hmi_skip_sample_button.setVisibility(View.GONE);
				}
			}
		}
		txtDuration.setText(fixStringSizeForPlayer(TimeConstants.millisecondsToHMS(duration)));
		MediaPlayerService.hasAudioFocus();

		// Shows the pause icon while playing and the play icon otherwise.
		if (MediaPlayerService.isPlaying()) {

			hmi_icon_play.setImageResource(R.drawable.hmi_icon_pause_nobg);
		} else {
			hmi_icon_play.setImageResource(R.drawable.hmi_icon_play_nobg);
		}
		if (getView() != null && MediaPlayerService.isSample() && AudiobooksApp.getAppInstance().isLoggedIn()) {
			YourBookHelper.canQuickStream(MediaPlayerService.getBook());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		currentInstance = this;
		init();
		MediaPlayerService.setOnPlayerStateChangeListener(this);
		HMIParentActivity.getCurrentInstance().setTitle("Now Playing");
	}

	@Override
	public void playerStateChanged(MediaPlayerState state, Book book) {
		// Set even when the view is gone, so the next init works with the player's book.
		mBook = book;
		if (getView() == null)
			return;

		// Any state change reveals the seek bar and hides the status text.
		if (seekbar_layout != null) {
			seekbar_layout.setVisibility(View.VISIBLE);
			hmi_txt_loading_status.setVisibility(View.GONE);
		}

		if (seekBar != null)
			seekBar.setMax(MediaPlayerService.getDuration());

		setListeners(mView);
		updateSleepTimer();

		// Spinner stops once playback starts or ends in any way.
		if (state == MediaPlayerState.STARTED || state == MediaPlayerState.STOPPED || state == MediaPlayerState.END || 
				state == MediaPlayerState.ERROR || state == MediaPlayerState.PLAYBACK_COMPLETED) {
			stopLoadingAnimations();
		}

		if (state == MediaPlayerState.PREPARING) {
			// init rebinds the views, and loads the book only if that has not happened yet, before
			// the spinner is shown.
			init();
			showLoadingAnimations();

		} else if (state == MediaPlayerState.STARTED) {
			if (!AudiobooksApp.getAppInstance().isLoggedIn()) {
				if (MediaPlayerService.isSample() && mBook.getIsFree()) {
					hmi_skip_sample_button.setVisibility(View.VISIBLE);
				} else {
					hmi_skip_sample_button.setVisibility(View.GONE);
				}
			} else {
				if (MediaPlayerService.isSample()) {
					hmi_skip_sample_button.setVisibility(View.VISIBLE);
				} else {
					hmi_skip_sample_button.setVisibility(View.GONE);
				}
			}
		} else if (state == MediaPlayerState.PAUSED) {

		} else if (state == MediaPlayerState.PLAYBACK_COMPLETED) {
			// After a sample ends: offline shows an error, and a logged-out user with a paid book
			// is told to log in. Otherwise the keep-the-title dialog appears.
			if (MediaPlayerService.isSample()) {
				if (AudiobooksApp.getAppInstance().getConnectionType() == 0) {
					HMIParentActivity.getCurrentInstance().showError("", AudiobooksApp.getStringFromIdentifier("error_internet_not_connected"));

				} else if (!AudiobooksApp.getAppInstance().isLoggedIn() && !mBook.getIsFree()) {
					HMIParentActivity.getCurrentInstance().showError("", "You must disconnect your phone and log in to claim this title");
				} else {
					displaySampleCompleteDialog(mBook);
				}
			}
		}
	}

	void reset() {
		MediaPlayerService.stopPlayer(true, false, true);
	}

	/**
	 * Requires init to have bound the views first; every setter here assumes they are non-null.
	 */
	void setBook(Book book) {
		hmi_book_title.setText(book.getTitle());
		hmi_reader.setText(book.getNarrator());
		hmi_author.setText(book.getAuthor());
		// Book length comes from a seconds value, unlike the millisecond player labels.
		hmi_book_length.setText(TimeConstants.secondsToHMS(book.getDurationInSeconds(), false));
		if (book.isAbridged())
			hmi_bridged.setText("Abridged");
		else
			hmi_bridged.setText("Unabridged");
		starRatingPanel.setRating(book.getAvgRating());
		ImageHelper.loadIntoImageViewNew(book.getCoverUrl(), hmi_now_playing_image, true);

		if (MediaPlayerService.getMediaPlayerState() == MediaPlayerState.STARTED) {
			if (!AudiobooksApp.getAppInstance().isLoggedIn()) {
				if (MediaPlayerService.isSample() && book.getIsFree()) {
					hmi_skip_sample_button.setVisibility(View.VISIBLE);
				} else {
					hmi_skip_sample_button.setVisibility(View.GONE);
				}
			} else {
				if (MediaPlayerService.isSample()) {
					hmi_skip_sample_button.setVisibility(View.VISIBLE);
				} else {
					hmi_skip_sample_button.setVisibility(View.GONE);
				}
			}
		}

		// Playback is requested only after the details are shown.
		if (mShallPlay) {
			HMIParentActivity.getCurrentInstance().playBook(book);
		}
	}

	void showLoadingAnimations() {
		if (mView == null || !isFragmentUIActive())
			return;

		hmi_loading_spinner.setVisibility(View.VISIBLE);
		// Animator is inflated once and reused on later calls.
		if (spinnerRotationSet == null) {
			spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.hmi_spinner_rotational);
			spinnerRotationSet.setTarget(hmi_loading_spinner);
		}
		spinnerRotationSet.start();
	}

	void stopLoadingAnimations() {
		if (!isFragmentUIActive())
			return;

		if (spinnerRotationSet != null)
			spinnerRotationSet.end();

		// Uses getView when available and falls back to mView.
		if (getView() != null)
			getView().findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
		else if (mView != null)
			mView.findViewById(R.id.hmi_loading_spinner).setVisibility(View.GONE);
	}

}
