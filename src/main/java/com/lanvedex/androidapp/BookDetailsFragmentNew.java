/*
 * Shows one audiobook's detail screen. onCreateView takes the Book from the fragment arguments,
 * reports a view to the server, inflates the layout and passes it to init. init fills every widget
 * and attaches click handlers. The handlers send the user through the hosting activity to reviews,
 * the other edition, author or narrator lists, playback and login prompts, and they call the
 * server to add the book or to toggle its saved state. mBook is shared by all handlers and must be
 * set before init runs. The wishlist icon's tag carries the saved flag from one tap to the next.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailsFragmentNew extends AudiobooksFragment {
	
	static int fragmentContainerId = 0;
	ImageView blur=null;
	FadeInNetworkImageView cover=null;

	CustomFontTextView title=null;
	CustomFontTextView unbridged=null;
	CustomFontTextView bridged=null;
	CustomFontTextView bridge_divider=null;
	RelativeLayout play_button_layout=null;
	RelativeLayout download_button_layout=null;
	RelativeLayout wishlist_button_layout=null;
	ImageView wishlist_image=null;
	CustomFontTextView description=null;
	/**
	 * Set in onCreateView from the "book" argument only when still null. Handlers read it at tap
	 * time. The two unlimited-customer checks read init's book parameter instead, which is this
	 * same object when init is called from onCreateView.
	 */
	protected Book mBook=null;
	CustomFontTextView duration=null;
	/**
	 * Holds the inflated root so the getView override can return it while onCreateView is still
	 * running and super.getView() is still null.
	 */
	View mView=null;
	LinearLayout authors_layout=null;
	LinearLayout narrators_layout=null;
	CustomFontTextView released=null;
	
	CustomFontTextView txt_num_reviews=null;
	StarRatingPanel rating=null;
	RelativeLayout ratingsContainer=null;
	
	
	public BookDetailsFragmentNew() {
		
	}
	
	/**
	 * The Book is stored under the key "book", the same key that onCreateView reads and
	 * onSaveInstanceState writes.
	 */
	public static BookDetailsFragmentNew newInstance(Book book) {
		BookDetailsFragmentNew fragment = new BookDetailsFragmentNew();
		Bundle args = new Bundle();
		args.putParcelable("book", book);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Returns early when the fragment is detached, because getString needs an attached fragment.
	 * The message is part one, then mBook's string form, then part two. Any exception from the
	 * toast is swallowed.
	 */
	private void displayLoadingError() {
		if(!isAdded()) {
			return;
		}
		
		try {
			L.toast(getActivity(), getString(R.string.error_loading_book_details_part_1) + mBook + getString(R.string.error_loading_book_details_part_2));
		} catch (Exception e) {
			
		}
	}
	/**
	 * Stops when the activity is gone or finishing. Otherwise it appends a list of similar books
	 * for "/" plus mBook's id, starting at 0 with RESULTS_PER_LIST items. It is called from init
	 * before the view is attached, so getView here yields mView.
	 */
	protected void displaySimilarTitles() {
		if(getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		LinearLayout list = (LinearLayout)getView().findViewById(R.id.similar_books_layout);
		BookListView bookListView = new BookListView(getActivity(), APIRequests.V2_GET_SIMILAR_BOOKS, AudiobooksApp.getAppInstance().getString("you_might_enjoy"), "/"+mBook.getBookId(), 0, AudiobooksApp.RESULTS_PER_LIST);
		list.addView(bookListView);
	}
	/**
	 * Requests similar books for "/" plus the book id under the tag "bookdetails".
	 */
	void getSimilarTitles() {
		
		APIRequest.connect(APIRequests.V2_GET_SIMILAR_BOOKS)
				.addToUri("/"+mBook.getBookId())
				.setTag("bookdetails")
					.fire(new APIWaiter() {
						
						@Override
						public void executionError(@NonNull String url, int code) {
						}
						
						@Override
						public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {
						}
					});
	}
	/**
	 * Requires mView to be assigned first, because displaySimilarTitles and the download check
	 * call getView. Every findViewById cast assumes the layout declares that id with that widget
	 * type.
	 */
	private void init(Book book, View view) {
		setTitle(book.getTitle());
		displaySimilarTitles();
		
			blur = (ImageView)view.findViewById(R.id.blur);
			cover = (FadeInNetworkImageView)view.findViewById(R.id.cover);
			title = (CustomFontTextView)view.findViewById(R.id.title);
			unbridged = (CustomFontTextView)view.findViewById(R.id.unbridged);
			bridged = (CustomFontTextView)view.findViewById(R.id.bridged);
			bridge_divider = (CustomFontTextView)view.findViewById(R.id.bridge_divider);
			
		
			txt_num_reviews  = (CustomFontTextView)view.findViewById(R.id.txt_num_reviews);
			rating = (StarRatingPanel)view.findViewById(R.id.rating);
			
			
			released = (CustomFontTextView)view.findViewById(R.id.released);
			play_button_layout = (RelativeLayout)view.findViewById(R.id.play_button_layout);
			download_button_layout = (RelativeLayout)view.findViewById(R.id.download_button_layout);
			wishlist_button_layout = (RelativeLayout)view.findViewById(R.id.wishlist_button_layout);
			
			wishlist_image = (ImageView)view.findViewById(R.id.wishlist_image);
			
			description = (CustomFontTextView)view.findViewById(R.id.description);
			ratingsContainer=(RelativeLayout)view.findViewById(R.id.ratingsContainer);
			duration = (CustomFontTextView)view.findViewById(R.id.duration);
			authors_layout = (LinearLayout)view.findViewById(R.id.authors_layout);
			narrators_layout = (LinearLayout)view.findViewById(R.id.narrators_layout);
			
			
			// The blurred backdrop and the cover both load from the same cover URL.
			ImageHelper.displayBackground(mBook.getCoverUrl(), blur, false, false);
			rating.isWhite(true);
	
			
			// With 0 ratings the text reads "No Reviews" and the stars show 0. With 12 ratings it
			// reads "12 Ratings" and the stars show getRating().
			if(book.getNumRatings()==0){
				txt_num_reviews.setText("No Reviews");
				rating.setRating(0);
			}else{
				txt_num_reviews.setText(book.getNumRatings()+" Ratings");
				rating.setRating(book.getRating());
			}
			description.setText(AudiobooksApp.unescape(book.getDescription()));
	
			cover.setImageUrl(mBook.getCoverUrl(), ImageHelper.getClassicImageLoader());
			
			ratingsContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Null-checked because the click can arrive after the fragment has left its
					// activity.
					ParentActivity activity = (ParentActivity)getActivity();
					if(activity != null) {
						activity.displayBookReviewsFragment(mBook);
					}
				}	
			});
			
			final ParallaxScrollView scrollView = (ParallaxScrollView)view.findViewById(R.id.scroll_view);
			
			title.setText(mBook.getTitle());
			title.setMovementMethod(new ScrollingMovementMethod());
			title.setSelected(true);
			
			// Colours the label for the edition being shown: an abridged book lights "bridged", an
			// unabridged one lights "unbridged".
			if(mBook.isAbridged()==true){
				bridged.setTextColor(getResources().getColor(R.color.NEWMainOrange));
			}else{
				unbridged.setTextColor(getResources().getColor(R.color.NEWMainOrange));	
			}
			
			// When another edition exists, only the label for the opposite edition gets a handler,
			// which opens that edition's details. Otherwise that label and the divider are hidden,
			// leaving only the current edition's label.
			if(mBook.isAlternateAbridgementAvailable()==true){
				if(mBook.isAbridged()==true){
					unbridged.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Checked again at tap time, since mBook is read when the click fires.
							if(mBook.isAlternateAbridgementAvailable()==true){
								ParentActivity.getCurrentInstance().displayBookDetailsForAbridgment(mBook.getAlternateAbridgement());
							}
						}
					});	
				}else{
					bridged.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(mBook.isAlternateAbridgementAvailable()==true){
								ParentActivity.getCurrentInstance().displayBookDetailsForAbridgment(mBook.getAlternateAbridgement());
							}
						}
					});	
				}
			}else{
				if(mBook.isAbridged()==true){
					unbridged.setVisibility(View.GONE);
				}else{
					bridged.setVisibility(View.GONE);
				}
				bridge_divider.setVisibility(View.GONE);
			}
			
			
			// Each author becomes a separate orange 16sp clickable view. Its tag holds its index,
			// and a click uses that index to pick the same position in getAuthorsLinksArray. That
			// list must be at least as long as the author list and in the same order. Three
			// authors produce five children: A, ", ", B, ", ", C.
			for(int i=0;i<mBook.getAuthorArray().size();i++){
				CustomFontTextView author = new CustomFontTextView(AudiobooksApp.getAppInstance());
		        author.setText(mBook.getAuthorArray().get(i));
		        author.setTag(Integer.valueOf(i));
		       	author.setTextColor(getResources().getColor(R.color.NEWMainOrange));
		       // Captured per iteration so each handler passes its own author name.
		       final String authorName=mBook.getAuthorArray().get(i);
		        author.setBackgroundResource(R.drawable.new_general_selector_grey_empty);
		        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		        author.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						ParentActivity.getCurrentInstance().showBooksListForLinks(mBook.getAuthorsLinksArray().get((Integer)v.getTag()),authorName, "Written By: " + mBook.getAuthorArray().get((Integer)v.getTag()));	
					}
		        });
		        authors_layout.addView(author);
		        
		        // Adds a separator after every author except the last. A single author gets no
		        // comma.
		        if(i<mBook.getAuthorArray().size()-1){
		        	CustomFontTextView comma = new CustomFontTextView(AudiobooksApp.getAppInstance());
			        comma.setText(", ");
	  
			       	comma.setTextColor(getResources().getColor(R.color.NEWMainOrange));
		
			       	comma.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			       	authors_layout.addView(comma);
			       
		        }
			}
			// Same layout rule as the authors, using getNarratorsLinksArray and the heading "Read
			// By: ".
			for(int i=0;i<mBook.getNarratorArray().size();i++){
				CustomFontTextView narrator = new CustomFontTextView(AudiobooksApp.getAppInstance());
				narrator.setText(mBook.getNarratorArray().get(i));
		        narrator.setTag(Integer.valueOf(i));
		       	narrator.setTextColor(getResources().getColor(R.color.NEWMainOrange));
		        final String narratorName=mBook.getNarratorArray().get(i);
		        narrator.setBackgroundResource(R.drawable.new_general_selector_grey_empty);
		        narrator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		        narrator.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						ParentActivity.getCurrentInstance().showBooksListForLinks(mBook.getNarratorsLinksArray().get((Integer)v.getTag()), narratorName,"Read By: " + mBook.getNarratorArray().get((Integer)v.getTag()));		
		       
					}
		        });
		        narrators_layout.addView(narrator);
		        
		   
		        if(i<mBook.getNarratorArray().size()-1){
		        	CustomFontTextView comma = new CustomFontTextView(AudiobooksApp.getAppInstance());
		        	comma.setText(", ");
	  
		        	comma.setTextColor(getResources().getColor(R.color.NEWMainOrange));
		 
		        	comma.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		        	narrators_layout.addView(comma);
			  
		        }
			}
			
			
			duration.setText(mBook.getTextDuration());
			released.setText("Released: "+mBook.getPublicationDateLong());
			play_button_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// An unlimited customer who already has more than one book and does not
						// own this one is stopped. With a count of 2 and the book not owned, the
						// error shows and nothing plays. With a count of 1, playback goes ahead.
						if(AudiobooksApp.getAppInstance().isUnlimitedCustomer() && YourBookHelper.getBookCount() > 1 && !YourBookHelper.isInYourBooks(book)) {
							Alerts.displayError(getString(R.string.unlimited_limit_message));
							return;
						}
						
						if(ParentActivity.getCurrentInstance() != null) {
							ParentActivity.getCurrentInstance().playBook(mBook);
						}
						
						 // Runs after playBook, so if the player service already reports this
						 // book's id, the player is expanded as well.
						 if(MediaPlayerService.getBook() != null && MediaPlayerService.getBook().getBookId() == mBook.getBookId())
				          {
							ParentActivity.getCurrentInstance().expandPlayer();	 
				            
				          }
						
					}
			});
				
			// An owned book needs no download button, so the button and both dividers are hidden
			// when the screen is filled. getView here returns mView.
			if(YourBookHelper.isInYourBooks(mBook)) {
				download_button_layout.setVisibility(View.GONE);
				if(getView() != null) {
					getView().findViewById(R.id.download_divider1).setVisibility(View.GONE);
					getView().findViewById(R.id.download_divider2).setVisibility(View.GONE);
				}
			}
			download_button_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					
					// Same unlimited-customer gate as the play button, shown with the app-level
					// string lookup.
					if(AudiobooksApp.getAppInstance().isUnlimitedCustomer() && YourBookHelper.getBookCount() > 1 && !YourBookHelper.isInYourBooks(book)) {
						Alerts.displayError(AudiobooksApp.getAppInstance().getString(R.string.unlimited_limit_message));
						return;
					}
					
					// Logged-in users add the book directly if it is already listened to, or in
					// listen history. A free book is redeemed without a credit, which puts it in the
					// server's library too. Anyone else goes through credit redemption, whose
					// runnable hides the button only after it completes. Logged-out users can add
					// only free books and are otherwise asked to log in.
					if(AudiobooksApp.getAppInstance().isLoggedIn()) {
			        	if(YourBookHelper.isInListenHistory(mBook) || mBook.getHasListened()) {
			        		YourBookHelper.addBook(mBook, true);
			        		L.toast(AudiobooksApp.getStringFromIdentifier("book_added_part_1") + mBook.getMainTitle() + AudiobooksApp.getStringFromIdentifier("book_added_part_2"));
			        		// v is the tapped download layout. Each success path hides only it,
			        		// except the logged-out free path, which also hides both dividers.
			        		v.setVisibility(View.GONE);
			        	} else if(mBook.getIsFree()) {
			        		MediaPlayerService.redeemCredit(mBook, new Runnable() {
								@Override
								public void run() {
									L.toast(AudiobooksApp.getStringFromIdentifier("book_added_part_1") + mBook.getMainTitle() + AudiobooksApp.getStringFromIdentifier("book_added_part_2"));
									v.setVisibility(View.GONE);
								}
							});
			        	} else {
			        		YourBookHelper.displayCreditRedemption(mBook, ParentActivity.getCurrentInstance(), AudiobooksApp.getAppInstance().getString("download_credits_title"), AudiobooksApp.getAppInstance().getString("download_credits"), new Runnable() {
								
								@Override
								public void run() {
									L.toast(AudiobooksApp.getStringFromIdentifier("book_added_part_1") + mBook.getMainTitle() + AudiobooksApp.getStringFromIdentifier("book_added_part_2"));
									v.setVisibility(View.GONE);
								}
							});
			        	}
					} else if(mBook.getIsFree()) {
						// Logged-out users can add a free book only on the device, through
						// addBook, with no server redemption.
						YourBookHelper.addBook(mBook, true);
		        		L.toast(AudiobooksApp.getStringFromIdentifier("book_added_part_1") + mBook.getMainTitle() + AudiobooksApp.getStringFromIdentifier("book_added_part_2"));
		        		v.setVisibility(View.GONE);
		        		if(getView() != null) {
		        			getView().findViewById(R.id.download_divider1).setVisibility(View.GONE);
		        			getView().findViewById(R.id.download_divider2).setVisibility(View.GONE);
		        		}
					} else {
		        		// Null-checked because there may be no current activity instance when the
		        		// tap arrives.
		        		if(ParentActivity.getCurrentInstance() != null) {
		        			ParentActivity.getCurrentInstance().displayLoginOrSignupPrompt(AudiobooksApp.getStringFromIdentifier("login_required_title"), AudiobooksApp.getStringFromIdentifier("login_required_message"));
		        		}
					}
				}
			});
			
			wishlist_button_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The tag holds the current saved state, and null counts as unsaved. The flip
					// gives the requested state: a tag of true becomes false and sends a removal
					// request, while null or false becomes true and sends a save.
					Boolean isSaving = (Boolean)wishlist_image.getTag();
					if(isSaving == null) {
						isSaving = false;
					}
					isSaving = !isSaving;
					final Boolean newSaveStatus=isSaving;
					
					// A logged-out tap opens a three-option dialog tagged "login or register".
					// Positive opens signup and negative opens the login fragment. Returning here
					// skips the tag update below, so the flip computed above is thrown away.
					if(!AudiobooksApp.getAppInstance().isLoggedIn()) {
						
						final AudiobooksApp app = AudiobooksApp.getAppInstance();
						final String free_trial = app.getString(R.string.start_free_trial);
						final String login = app.getString(R.string.login);
						final String cancel = app.getString(R.string.cancel);

						final DialogResponder responder = new DialogResponder() {

							@Override
							public void onPositiveEvent(String tag) {
								if (tag.equals("login_dialog")) {
									ParentActivity.showSignupPage();
								} else if (tag.equals("2 many books")) {
									// DO NOTHING.
								} else if (tag.equals("login or register")) {
									ParentActivity.showSignupPage();
								}
							}

							@Override
							public void onNegativeEvent(String tag) {
								if (tag.equals("login or register")) {
									ParentActivity.getCurrentInstance().displayLoginFragment(false);
								}
							}

							@Override
							public void onNeutralEvent(String tag) {
								if (tag.equals("login_dialog")) {
									ParentActivity.getCurrentInstance().displayLoginFragment(false);
								}
							}

							@Override
							public void onDismiss(String tag) {
								
							}
						};

						CharSequence[] options = {free_trial, login, cancel};
						// The dialog has an empty title and offers free trial, login and cancel in
						// that order.
						DialogCreator.createMultipleChoiceDialog(ParentActivity.getCurrentInstance(), "", app.getString(R.string.save_book_dialog), options, "login or register", responder);
						return;
					} else {
					
					
					// Both requests are secure and show a spinner on the current activity.
					if(newSaveStatus) {
						APIRequest.connect(APIRequests.V2_ADDTOSAVED)
						.addToUri("/"+mBook.getBookId())
						.setIsSecure(true)
						.showSpinner(ParentActivity.getCurrentInstance())
						.fire(new APIWaiter() {		
							@Override
							public void executionError(@NonNull String url, int code) {
								Alerts.displayError(AudiobooksApp.getStringFromIdentifier("error_saving_book"));
								wishlist_image.setTag(false);
							}
							
							@Override
							public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {
								// A missing status counts as "failure". On "success" the
								// "isSaved_" plus book id preference is set to "1", the icon shows
								// as checked and the tag becomes true. Any status other than
								// "success" or "failure" leaves the icon and tag as they are.
								String status = response.optString("status", "failure");
								
								if(status.equals("success")) {
									AudiobooksApp.getAppInstance().setStringPreference("isSaved_"+mBook.getBookId(), "1");
									L.toast(AudiobooksApp.getStringFromIdentifier("successfully_added_book_part_1") + mBook.getTitle() + AudiobooksApp.getStringFromIdentifier("successfully_added_book_part_2"));
									wishlist_image.setImageResource(R.drawable.icon_wishlist_checked);
									wishlist_image.setTag(true);
								} else if(status.equals("failure")) {
									// Falls back to the local error text when the server gives no
									// data.message.
									String errorMessage = AudiobooksApp.getStringFromIdentifier("error_saving_book");
									try {
										// getJSONObject throws when "data" is missing or is not an
										// object. The catch then keeps the default message.
										JSONObject dataObject = response.getJSONObject("data");
										
										if(dataObject != null) {
											errorMessage = dataObject.optString("message", errorMessage);
										}
									}catch (JSONException e) {
										e.printStackTrace();
										
									}
									Alerts.displayError(errorMessage);
									wishlist_image.setTag(false);

								}
							}
						});
					
					} else {
						
						APIRequest.connect(APIRequests.V2_REMOVEFROMSAVED)
						.addToUri("/"+mBook.getBookId())
						.setIsSecure(true)
						.showSpinner(ParentActivity.getCurrentInstance())
						.fire(new APIWaiter() {		
							@Override
							public void executionError(@NonNull String url, int code) {
								Alerts.displayError(AudiobooksApp.getStringFromIdentifier("error_unsaving_book"));
								wishlist_image.setTag(true);
							}
							
							@Override
							public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {
								// Here any status other than "success" goes to the error branch.
								// Success stores "0" in the same preference key and restores the
								// unchecked icon.
								String status = response.optString("status", "failure");
								if(status.equals("success")) {
									AudiobooksApp.getAppInstance().setStringPreference("isSaved_"+mBook.getBookId(), "0");
									L.toast(AudiobooksApp.getStringFromIdentifier("successfully_removed_book_part_1") + mBook.getTitle() + AudiobooksApp.getStringFromIdentifier("successfully_removed_book_part_2"));
									wishlist_image.setImageResource(R.drawable.icon_wishlist);
									wishlist_image.setTag(false);
								} else {
									String errorMessage = AudiobooksApp.getStringFromIdentifier("error_unsaving_book");
									try {
										JSONObject dataObject = response.getJSONObject("data");
										
										if(dataObject != null) {
											errorMessage = dataObject.optString("message", errorMessage);
										}
									}catch (JSONException e) {
										e.printStackTrace();
									}
									
									Alerts.displayError(errorMessage);
									wishlist_image.setTag(true);
								}
							}
						});
					}
					
					// Runs as soon as the request is fired, before any response arrives, so a
					// second tap toggles from the new state. The callbacks later overwrite the
					// tag. A failed save resets it to false and a failed removal resets it to
					// true, whether the server refuses or the request fails. The icon changes
					// only on success.
					wishlist_image.setTag(newSaveStatus);
					
					// Tells the your-books screen right after the request is fired, before the
					// server has answered.
					if(ParentActivity.getCurrentInstance() != null && ParentActivity.getCurrentInstance().getYourBooksFragment() != null) {
						ParentActivity.getCurrentInstance().getYourBooksFragment().updatedWishList();
					}
				}
			
				}
			});
			
		
		// Sets the icon and tag from mBook.isSaved so the first tap flips from the right state.
		// The listeners above only read the tag later, so the order here does not matter.
		if(mBook.isSaved()) {
			wishlist_image.setImageResource(R.drawable.icon_wishlist_checked);
			wishlist_image.setTag(true);
		} else {
			wishlist_image.setImageResource(R.drawable.icon_wishlist);
			wishlist_image.setTag(false);
		}
	}
	
	/**
	 * Falls back to mView until the framework has a view of its own. This lets init and the click
	 * handlers find views during onCreateView.
	 */
	@Override
	public View getView() {
		if(super.getView() == null) {
			return mView;
		}
		
		return super.getView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under "book", the same key as the arguments.
		outState.putParcelable("book", mBook);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Keeps an mBook that is already set and otherwise reads it from the arguments. The view
	 * report skips the cache, runs at low priority and only logs its result. It is fired each time
	 * the view is created, with the book id string that onDetach later passes to cancelRequests.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(mBook == null) {	
			mBook = (Book)getArguments().get("book");
		}
		
		APIRequest.connect(APIRequests.BOOK_VIEWED, Integer.toString(mBook.getBookId()))
				.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
				.setPriority(APIRequest.RequestPriority.LOW)
				.fire(new APIWaiter() {
					
					@Override
					public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {
						L.v(url + ":" + response);
					}
					
					@Override
					public void executionError(@NonNull String url, int code) {
						L.v(url+":"+code);
					}
				});
		
		
		// Assigned before init because init reaches the layout through getView, which returns
		// mView at this point.
		mView = inflater.inflate(R.layout.fragment_book_details_new, container, false);

		if(mView != null && mBook != null) {
			init(mBook, mView);
		} else {
			L.toast(getString(R.string.error_loading_book_details));
		}

		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so the main title and subtitle replace the plain title that
		// init set.
		setTitle(mBook.getMainTitle(), mBook.getSubtitle());
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if(mBook != null) {
			// Cancels requests under the book id string, the same string given to the view report
			// in onCreateView.
			APIRequest.cancelRequests(Integer.toString(mBook.getBookId()));
		}
	}

	@Override
	public void modifiedYourBooks(Book book, boolean added) {
		if(added) {
			book.equals(mBook);
		}
	}
}
