/*
 * Shows and controls playback of the book held by MediaPlayerService: a seekbar with position and
 * duration text, a play/pause icon, the cover and a blurred background, a sleep-timer countdown, a
 * "play full book" button for samples, and an animated icon for the last action. onCreateView
 * inflates the layout and wires the listeners. onResume registers the fragment as the service's
 * state listener and registers an "ADDED_BOOK" receiver, then calls init to bind views. onPause
 * undoes both registrations. After that the service drives the screen through playerStateChanged
 * for transitions and onPlayInformationUpdate for position ticks.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.lanvedex.androidapp.MediaPlayerService.MediaPlayerState;

public class MediaPlayerFragment extends PlayerFragment implements MediaPlayerService.OnPlayerStateChangeListener{

	LinearLayout seekbar_layout_actual;
	CustomFontTextView txtStatus;

	CustomFontTextView text_buffering;

	private ObjectAnimator growInX;
	private ObjectAnimator growInY;
	private ObjectAnimator fadeIn;
	private ObjectAnimator fadeOut;
	
	private ImageView mImgLastAction;
	AnimatorSet mSet = null;

	private View mView;
		

	MediaPlayerService.MediaPlayerState mps;

	/**
	 * Set at the end of init even when no view was bound; hasInit below is the flag that proves
	 * the views exist.
	 */
	boolean initialized = false;

	CustomFontTextView txtPlayer;
	ImageView btnPlay;
	ImageView btnForward30;
	ImageView btnBack30;
	CustomFontTextView txtCurrentPosition;
	CustomFontTextView txtDuration;

	SeekBar seekBar;
	ProgressBar progressBar;
	Book mBook;
	private GestureDetector mGestureDetector = null;
	
	/**
	 * True while the user drags the seekbar, so position ticks in onPlayInformationUpdate don't
	 * move the thumb away from the finger.
	 */
	boolean isUserSeeking = false;
	boolean hasInit = false;
	private boolean mHidePlayFullButton = false;

	/**
	 * Upgrades a sample to the full book: when the added book equals the service's current book,
	 * the service is in sample mode and the book is marked as listened, the button is hidden and
	 * the service restarts from getResumePosition. Intents without a "book" extra do nothing.
	 */
	private BroadcastReceiver yourBooksModifiedBroadcastReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	if(intent.getParcelableExtra("book") != null) {
	    		Book b = intent.getParcelableExtra("book");
	    		
	    		if(b.equals(MediaPlayerService.getBook()) && MediaPlayerService.isSample() && b.getHasListened()) {
	    			hidePlayFullBookButton();
	    			MediaPlayerService.startMediaPlayerService(b, MediaPlayerFragment.getResumePosition(b), true);
	    			return;
	    		}
	    	}
	    	
	    }
	};
	
	/**
	 * Set in onCreate and onResume, and cleared in onStop only if it still points here, so an
	 * older instance stopping can't erase a newer one.
	 */
	private static MediaPlayerFragment currentInstance = null;
	
	public static MediaPlayerFragment getInstance() {
		return currentInstance;
	}
	
	// Falls back to the inflated view while the fragment has not attached it yet
	@Override
	public View getView() {
		if(super.getView() != null) {
			return super.getView();
		}
		// mView is assigned in onCreateView, which itself looks up views through this fallback
		// before the fragment holds the view.
		return mView;
	}
	
	/**
	 * Runs from onResume and on every PREPARING state, so repeated calls rebind the views and
	 * replace the seekbar listener. With no book argument it takes the service's most recent book,
	 * and it returns before touching any view when there is none.
	 */
	private void init() {
	    L.iT("TJMPF", "init()");

		if(mBook == null) {
			mBook = MediaPlayerService.getMostRecentBook();
			
			if(mBook == null) {
				return;
			}
		}
		
		if(getView() != null) {
		
			ImageView blur = ParentActivity.getCurrentInstance().getBlurCover();
			if(blur.getTag() != null) {
				((Book) blur.getTag()).equals(mBook);
			}
			blur.setTag(mBook);		
			
			hasInit = true;

			// Hardware layers on API 19 and below
			if(Build.VERSION.SDK_INT <= 19) {
				getView().findViewById(R.id.info_panel_holder).setLayerType(View.LAYER_TYPE_HARDWARE, null);
				getView().findViewById(R.id.layout_seekbar).setLayerType(View.LAYER_TYPE_HARDWARE, null);
				getView().findViewById(R.id.book_nav_controls).setLayerType(View.LAYER_TYPE_HARDWARE, null);
				getView().findViewById(R.id.control_panel).setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			txtStatus = (CustomFontTextView)getView().findViewById(R.id.txt_loading_status);
			seekbar_layout_actual = (LinearLayout)getView().findViewById(R.id.seekbar_layout_actual);

			// Both are hidden first, and the seekbar row becomes visible only if the service can
			// already play; the status text stays hidden in both cases.
			if(txtStatus != null && seekbar_layout_actual != null) {
				txtStatus.setAlpha(0.0f);
				seekbar_layout_actual.setAlpha(0.0f);

				if(MediaPlayerService.isInPlayableState()) {
					txtStatus.setAlpha(0.0f);
					seekbar_layout_actual.setAlpha(1.0f);
				}
			}

			if(imgCover.getTag() != null && mBook.equals((Book) imgCover.getTag()) == false) {
				
			}
			
			text_buffering = (CustomFontTextView) getView().findViewById(R.id.text_buffering);

			imgCover.setTag(mBook);
			imgCover.invalidate();

			txtDuration = (CustomFontTextView) getView().findViewById(R.id.txt_total_duration);
			
			// The cached length wins when it is positive, and the book's own duration is used
			// otherwise. Both are seconds, and the text is overwritten below with the service's
			// millisecond duration.
			int len = YourBookHelper.getCachedBookLength(mBook.getBookId());
			if(len > 0) {
				txtDuration.setText(TimeConstants.secondsToHMS(len, false));
			} else {
				txtDuration.setText(TimeConstants.secondsToHMS(mBook.getDurationInSeconds(), false));
			}

					
			txtCurrentPosition = (CustomFontTextView) getView().findViewById(R.id.txt_current_position);
	        seekBar = (SeekBar) getView().findViewById(R.id.seekbar_ctrl);

	        txtSleepTimer = (CustomFontTextView) getView().findViewById(R.id.txt_sleep_timer_countdown);
	        
	        new GestureDetector(AudiobooksApp.getAppInstance(), new OnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
						float distanceY) {
					return true;
				}

				@Override
				public void onShowPress(MotionEvent e) {
					
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}
	        	
	        });

	        // The seekbar works in milliseconds: max is the service duration in ms, so a progress
	        // value can be handed straight to seekTo(ms).
	        seekBar.setMax(MediaPlayerService.getDuration());
	        seekBar.setProgress(MediaPlayerService.getCurrentPosition());

	        txtDuration.setText(TimeConstants.millisecondsToHMS(MediaPlayerService.getDuration()));
	        txtCurrentPosition.setText(TimeConstants.millisecondsToHMS(MediaPlayerService.getCurrentPosition()));  

	        // playback controls
	        btnPlay = (ImageView) getView().findViewById(R.id.button_play);
	        btnForward30 = (ImageView) getView().findViewById(R.id.button_forward);
	        btnBack30 =   (ImageView)  getView().findViewById(R.id.button_back);

	        getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	        mImgLastAction = (ImageView) getView().findViewById(R.id.img_last_action);
	        btnPlay.setVisibility(View.VISIBLE);
	            
	          // Only user moves recolor the position text and set isUserSeeking. The seek itself
	          // is sent once, when the finger lifts, using the final progress.
	          seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser) {	
					
					txtCurrentPosition.setTextColor(seekBar.getResources().getColor(R.color.ABCShamirOrange));
					txtCurrentPosition.setText(TimeConstants.millisecondsToHMS(progress));
					
					isUserSeeking = true;
				
					seekBar.setCameraDistance(2f);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				txtCurrentPosition.setTextColor(Color.BLACK);
				
				isUserSeeking = false;
				seekTo(seekBar.getProgress());
			}
	        });
		}
        
        if(MediaPlayerService.isPlaying()) {
        	btnPlay.setImageResource(R.drawable.player_pause);
        } else {
        	btnPlay.setImageResource(R.drawable.player_play);
        }
        
 
        initialized = true;

	}


	/**
	 * The book travels under the "book" key, which onCreateView reads back.
	 */
	public static MediaPlayerFragment newInstance(Book b) {
        L.iT("TJMPF", "newInstance()");

        MediaPlayerFragment frag = new MediaPlayerFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("book", b);
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * For the book the service is on and a position above zero, it backs up 5 seconds with a floor
	 * of 1. For example, 120 s gives 115 and 3 s gives max(1, -2) = 1. Any other book resumes from
	 * its bookmark, and null gives 0.
	 */
	public static int getResumePosition(Book b) {
		
		if(b == null) {
			return 0;
		}
		
		if(MediaPlayerService.getBook().equals(b) && MediaPlayerService.getCurrentPositionSeconds() > 0) {
			return Math.max(1, MediaPlayerService.getCurrentPositionSeconds() - 5);
		}
		
		return b.getBookmarkSeconds();
	}

	public void hidePlayFullBookButton() {
		play_full_audiobook_layout.setVisibility(View.INVISIBLE);
	}

	public void showPlayFullBookButton() {
		play_full_audiobook_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Bound in onCreateView, so the show and hide methods need the view to have been created.
	 */
	private LinearLayout play_full_audiobook_layout;
	
	/**
	 * Runs from onCreateView and from every playerStateChanged, and each run replaces the click
	 * listener, the gesture detector and both touch listeners.
	 */
	private void setListeners(View v) {
		play_full_audiobook_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Bookmarks 5 seconds before the end and pauses before choosing a path. A free
				// book restarts at once. A logged-in user with the book in listen history gets
				// addBook. Other logged-in users get the credit dialog. Logged-out users get the
				// login prompt.
				int dur = MediaPlayerService.getDurationSeconds();
				
				MediaPlayerService.doBookmark(mBook, dur - 5);
				MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);
				
				if(mBook != null && mBook.getIsFree() == true) {
					MediaPlayerService.startMediaPlayerService(mBook, getResumePosition(mBook), true);
				} else {
				
					if(AudiobooksApp.getAppInstance().isLoggedIn()) {
						
						if(mBook != null && YourBookHelper.isInListenHistory(mBook)) {
							YourBookHelper.addBook(mBook, true);
						} else {
							
							// Captured from the service rather than mBook, and final so the
							// dialog's callback restarts that same book.
							final Book currentBook = MediaPlayerService.getBook();
							
							YourBookHelper.displayCreditRedemption(currentBook, (ParentActivity)MediaPlayerFragment.this.getActivity(), AudiobooksApp.getAppInstance().getString("stream_credits_title"), AudiobooksApp.getAppInstance().getString("liked_sample_message_credit"), new Runnable() {
	    						
	    						@Override
	    						public void run() {
	    							MediaPlayerService.startMediaPlayerService(currentBook, getResumePosition(currentBook), true);
	    						}
	    					});
							
						}
						
					} else {
						
						if(ParentActivity.getCurrentInstance() != null) {
							ParentActivity.getCurrentInstance().displayLoginOrSignupPrompt(getString(R.string.login_required_title), getString(R.string.login_required_to_play_message));
						}
	
					}
					
				}
			}
			
		});
		
		mGestureDetector = new GestureDetector(AudiobooksApp.getAppInstance(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				// dX is the horizontal travel of the fling in pixels, with a dead zone of ±15. Two
				// pointers at both ends give a long skip (dX 40 gives longSkipForward), one finger
				// gives a normal skip, and dX 10 does nothing.
				if(AudiobooksApp.getAppInstance().getBooleanPreference("gestures_enabled") == true && e2 != null && e1 != null) {
					float dX = e2.getX() - e1.getX();
					
					if(e2.getPointerCount() > 1 && e1.getPointerCount() > 1) {
						if(dX > 15) {
							MediaPlayerService.longSkipForward();
						} else if(dX < -15) {
							MediaPlayerService.longSkipBackward();
						}
						
						return false;
					}
					
					if(dX > 15) {				
						MediaPlayerService.skipForward();
					} else if(dX < -15) {
						MediaPlayerService.skipBackward();				
					}
					
					return true;
				}

				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap toggles play only while the "gestures_enabled" preference is on.
				if(AudiobooksApp.getAppInstance().getBooleanPreference("gestures_enabled") == false) {
					return false;
				}
				
				MediaPlayerService.togglePlay();
				
				return false;
			}
		});
		
		v.findViewById(R.id.book_cover).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch goes to the detector, and true is returned whatever the detector
				// decides, so the cover consumes the event.
				mGestureDetector.onTouchEvent(event);
				return true;
			}
			
		});
		
		v.findViewById(R.id.gesture_layout).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
			
		});		
	}
	
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		
		 currentInstance = this;
	 }
	 
	 private CustomFontTextView txtSleepTimer = null;
	 
	 /**
	  * The sleep expiry is an absolute time in epoch ms, and 0 or less means no timer. The
	  * remainder is expiry minus now, so an expiry 90,000 ms ahead shows as minutes:seconds. One
	  * second or less shows "off".
	  */
	 private void updateSleepTimer() {
	
		 if(this.isAdded() == false) {
			 return;
		 }
		 
		 if(txtSleepTimer == null && getView() != null) {
			 txtSleepTimer = (CustomFontTextView) getView().findViewById(R.id.txt_sleep_timer_countdown);
		 }
		 
		 if(txtSleepTimer == null) {
			 return;
		 }
		 
		 
		 if(AudiobooksApp.getAppInstance().getSleepExpiry() > 0) {
			 int remainingMillis = (int)(AudiobooksApp.getAppInstance().getSleepExpiry() - System.currentTimeMillis());
			
			 if(remainingMillis > 1000) {				 
				 txtSleepTimer.setText(TimeConstants.millisecondsToMS(remainingMillis));
			 } else {
				 txtSleepTimer.setText(getString(R.string.off));
			 }
		 } else {
			 txtSleepTimer.setText(getString(R.string.off));
		 }
	 }

	 /**
	  * The last URL passed to setCoverImage while the cover view existed; checkCoverImage compares
	  * against it.
	  */
	 String imageURL = null;

	 ImageView imgCover;
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	 {
		 	
		
		L.iT("TJMPF", "imgCover is null");
		 
		// The argument book only seeds the cover here; onResume replaces mBook with the service's
		// book.
		if (getArguments() != null) {
			mBook = getArguments().getParcelable("book");
		}
		
		if(mBook == null) {
			 L.iT("TJMPF", "mBook is null!");
		}

		mView = inflater.inflate(R.layout.player, parent, false);

		play_full_audiobook_layout = (LinearLayout) getView().findViewById(R.id.play_full_audiobook_layout);

		imgCover = (ImageView) getView().findViewById(R.id.book_cover);
	
		if(mBook != null) {
			setCoverImage(mBook.getCoverUrl());
		}
		
		setListeners(mView);

		return mView;
	 }


	 /**
	  * Each call builds fresh animators: a 0→1.3 scale over 800 ms and 400 ms fades. The set is
	  * only created on the first call, which adds that call's animators with fadeOut delayed 300
	  * ms, so fade-in runs 0–400 ms, fade-out 300–700 ms and growth 0–800 ms. Later calls cancel
	  * and restart that same set after swapping the image.
	  */
	 public void animateAction(int resourceId) {
		 
		 
		 if(mImgLastAction == null) {
			 mImgLastAction = (ImageView) getView().findViewById(R.id.img_last_action);
		 } 
		 
		 // The view may not be inflated yet, and in that case the action is skipped.
		 if(mImgLastAction == null) {
			 return;
		 }
			 
		 
		float finalWidth = 1.3f;
		float finalHeight = 1.3f;
		
		
		growInX = ObjectAnimator.ofFloat(mImgLastAction, "scaleX", 0f, finalWidth);
		growInY = ObjectAnimator.ofFloat(mImgLastAction, "scaleY", 0f, finalHeight);
		
		
		growInX.setDuration(800);
		growInY.setDuration(800);
 
		fadeIn = ObjectAnimator.ofFloat(mImgLastAction, "alpha", 0f, 1f, 1f);
		fadeOut = ObjectAnimator.ofFloat(mImgLastAction, "alpha", 1f, 0f);

		fadeIn.setDuration(400);
		fadeOut.setDuration(400);
		
		if(mSet != null) {
			mSet.cancel();
		} else {
			mSet = new AnimatorSet();
			fadeOut.setStartDelay(300);
			mSet.playTogether(fadeIn, growInX, growInY, fadeOut);
		}
		
		mImgLastAction.setImageResource(resourceId);
		mSet.start();
	 }

	 public void hide_text_buffering() {
		
		if(text_buffering != null) {
			text_buffering.setVisibility(View.GONE);
		}
	 }
	 public void show_text_buffering() {
			
		if(text_buffering != null) {
			text_buffering.setVisibility(View.VISIBLE);
		}			
	 }

	 
	 @Override
	 public void onPause()
	 {
		super.onPause();
		
		
		if(getActivity() != null) {
			// Pairs with the registration in onResume, which happens only when an activity exists,
			// as here.
			getActivity().unregisterReceiver(yourBooksModifiedBroadcastReceiver);
		}
		
		MediaPlayerService.removeOnPlayerStateChangeListener(this);		
	 }

	 @Override
	 public void onResume()
	 {
		 
		 super.onResume();

		 L.iT("TJMPF", "onResume");

		 currentInstance = this;

		 // The service's book overrides the argument, so the screen follows whatever is actually
		 // loaded.
		 mBook = MediaPlayerService.getBook();

		 growInX = ObjectAnimator.ofFloat( mImgLastAction, "scaleX", 0f, 1.0f);
		 growInY = ObjectAnimator.ofFloat( mImgLastAction, "scaleY", 0f, 1.0f);
		 growInX.setDuration(1200);
		 growInY.setDuration(1200);
 
		 fadeIn = ObjectAnimator.ofFloat(mImgLastAction, "alpha", 0f, 1f, 1f);
		 fadeOut = ObjectAnimator.ofFloat(mImgLastAction, "alpha", 1f, 0f);

		 fadeIn.setDuration(600);
		 fadeOut.setDuration(600);
		 
		 // Must come before init so the state changes triggered from here reach this fragment;
		 // onPause removes it.
		 MediaPlayerService.setOnPlayerStateChangeListener(this);

		 init();
		
		 if(this.getActivity() != null) {
			 // From API 33, receivers registered at runtime need an export flag, and
			 // RECEIVER_NOT_EXPORTED limits this one to the app's own broadcasts.
			 if(Build.VERSION.SDK_INT >= 33) {
				 getActivity().registerReceiver(yourBooksModifiedBroadcastReceiver, new IntentFilter("ADDED_BOOK"), Context.RECEIVER_NOT_EXPORTED);
			 } else {
				 getActivity().registerReceiver(yourBooksModifiedBroadcastReceiver, new IntentFilter("ADDED_BOOK"));
			 }
		 }
		
		 checkCoverImage();
	 }

	 @Override
	 public void onStart()
	 {
		 super.onStart();

	}


	 @Override
	public void onStop() {
		 
		 super.onStop();	
		 
		 if(currentInstance == this) {
			 currentInstance = null;
			
		 }
		 
	 }


	/**
	 * Reloads the cover only when the book's URL differs from the one last loaded. If nothing was
	 * ever loaded, imageURL is null and it returns without loading.
	 */
	public void checkCoverImage() {

		 L.iT("TJMPF", "checkCoverImage");

		 if(mBook == null) {
			 return;
		 }

		 if(imageURL == null) {
			 return;
		 }
		
		 if(mBook.getCoverUrl().equals(imageURL) == false){
			 
			 setCoverImage(mBook.getCoverUrl());

		 }
	 }


	
	 /**
	  * Incremented on each state change and shown in the status text, so repeated identical states
	  * can be told apart.
	  */
	 private int updateCounter = 0;
	
	 /**
	  * mBook is updated before the view check, so a later init uses the newest book even if the
	  * view is gone now.
	  */
	 @Override
	 public void	 playerStateChanged(final MediaPlayerState state, final Book b) {
		
		 mBook = b;

		 if(getView() == null || getView().findViewById(R.id.txt_loading_status) == null) {
			 return;
		 }

		 setListeners(mView);

		 updateSleepTimer();

		 if(seekbar_layout_actual != null) {
			seekbar_layout_actual.animate().alpha(1.0f);
			txtStatus.animate().alpha(0.0f);
		 }

		 if(seekBar == null) {
			seekBar = (SeekBar)getView().findViewById(R.id.seekbar_ctrl);
		 }

		 seekBar.setMax(MediaPlayerService.getDuration());

		 ((CustomFontTextView)getView().findViewById(R.id.txt_play_status)).setText(state + ":"  + MediaPlayerService.getBufferingPercent() + ":" + updateCounter++  );
   
		 // The activity's buffering label is shown for PREPARING and hidden for STARTED, STOPPED,
		 // END, ERROR and PLAYBACK_COMPLETED; PAUSED leaves it as it was.
		 if(state == MediaPlayerState.PREPARING && ParentActivity.getCurrentInstance() != null) {
			 if(ParentActivity.getCurrentInstance().findViewById(R.id.text_buffering) != null) {
				 ParentActivity.getCurrentInstance().findViewById(R.id.text_buffering).setVisibility(View.VISIBLE);
			 }
		 } 

		 if((state == MediaPlayerState.STARTED || state == MediaPlayerState.STOPPED || state == MediaPlayerState.END || state == MediaPlayerState.ERROR || state == MediaPlayerState.PLAYBACK_COMPLETED) && ParentActivity.getCurrentInstance() != null) {
			 if(ParentActivity.getCurrentInstance().findViewById(R.id.text_buffering) != null) {
				 ParentActivity.getCurrentInstance().findViewById(R.id.text_buffering).setVisibility(View.GONE);
			 }
		 }

		 if(state == MediaPlayerState.PREPARING) {
		
			 // PREPARING means a new or restarted load, so the views and seekbar range are bound
			 // again.
			 init();
			 
          
		 } else if(state == MediaPlayerState.STARTED) {
		
			  animateAction(R.drawable.play);
          
		 } else if(state == MediaPlayerState.PAUSED) {
                  
		 	animateAction(R.drawable.pause);
		 }

		 // The pause icon covers PREPARING as well, so the button reads as "playing" while
		 // loading.
		 if(state == MediaPlayerState.PREPARING || state == MediaPlayerState.STARTED) {
			 	btnPlay.setImageResource(R.drawable.player_pause);
		 }

		 if(state == MediaPlayerState.PAUSED || state == MediaPlayerState.STOPPED || state == MediaPlayerState.END || state == MediaPlayerState.ERROR || state == MediaPlayerState.PLAYBACK_COMPLETED) {
			 	btnPlay.setImageResource(R.drawable.player_play);
		 }

	 }

	 /**
	  * Relative jump in seconds, unlike seekTo, which takes an absolute position in ms.
	  */
	 @Override
	 protected void seek(int seconds) {
		 MediaPlayerService.seekBy(seconds);
	 }

	 @Override
	 protected void seekTo(int ms) {
		 MediaPlayerService.seekTo(ms);
	 }

	 @Override
	 public void onPlayInformationUpdate(MediaPlayerState state, int currentPositionMilliseconds, int durationMilliseconds, int action) {
		
		 // Runs before the view check so the countdown logic still runs while the view is missing.
		 updateSleepTimer();

		 if(getView() == null) {
			 return;
		 }
	
		// Skip animations play before the hasInit check, so they show even before the seekbar is
		// bound.
		if(action != MediaPlayerService.ADDITIONAL_INFO_NONE) {
			// Only the two skips show an animation.
			if(action == MediaPlayerService.ADDITIONAL_INFO_SKIP_BACKWARD){
				animateAction(R.drawable.back_30);
			} else if(action == MediaPlayerService.ADDITIONAL_INFO_SKIP_FORWARD) {
				animateAction(R.drawable.forward_30);
			}
		}
		
		if(hasInit == false) {
			return;
		}
		
		if(seekBar == null) {
			 return;
		}
		
		if(!isUserSeeking) {
			 seekBar.setProgress(currentPositionMilliseconds);
			 // The buffered part is the service's percentage of the duration: 40% of 600,000 ms
			 // gives 240,000.
			 seekBar.setSecondaryProgress((int)(((float)MediaPlayerService.getBufferingPercent() / 100f) * (float)durationMilliseconds));
			 txtCurrentPosition.setText(TimeConstants.millisecondsToHMS(currentPositionMilliseconds));
		}
                 
		txtDuration.setText(TimeConstants.millisecondsToHMS(durationMilliseconds));
		
		if(MediaPlayerService.hasAudioFocus()) {
			 txtDuration.setTextColor(Color.BLACK);
		} else {
			 txtDuration.setTextColor(Color.BLACK);
		}
                
		// The full-book button is shown only for a sample with a logged-in user, and hidden in
		// every other case.
		if(MediaPlayerService.isSample()) {
			
			if(AudiobooksApp.getAppInstance().isLoggedIn()) {
				 showPlayFullBookButton();
			} else {
				 hidePlayFullBookButton();
			}
			
		} else {
			 hidePlayFullBookButton();
		}
   }

	 /**
	  * imageURL is recorded only when the cover view exists, so checkCoverImage can still load a
	  * URL that arrived too early. The URL is also drawn as the activity's blurred background.
	  */
	 public void setCoverImage(String imgURL) {
		 
		 L.iT("TJMPF", "setCoverImage");

		 if(imgCover != null) {
		 
			this.imageURL = imgURL;
			
			ImageHelper.loadIntoImageViewNew(imgURL, imgCover, true);
			ImageHelper.displayBackground(imgURL, ParentActivity.getCurrentInstance().getBlurCover(), true, false);
		 } else {
			 L.iT("TJMPF", "imgCover is null");
		 }
		
	 }
	
}
