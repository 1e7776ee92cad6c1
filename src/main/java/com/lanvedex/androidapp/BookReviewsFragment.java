package com.lanvedex.androidapp;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one book's header, its rating panel and a paged list of reviews. init requests the first
 * page, and hitTheEdge requests each later page when the scroll view reaches its end.
 */
public class BookReviewsFragment extends AudiobooksFragment {

	// Book that is passed into this Fragment to be read from
	Book mBook = null;

	ImageView blur = null;
	BookReviewsPanel mBookReviewsPanel = null;

	View mView = null;

	CustomFontTextView title = null;
	CustomFontTextView bridgement = null;
	CustomFontTextView author = null;
	CustomFontTextView no_reviews = null;

	ParallaxScrollView scroll_view = null;

	LinearLayout reviewsLayout;

	ImageView imgLoadingAnimation;
	AnimatorSet spinnerRotationSet;

	RelativeLayout write_review_button_layout;

	/**
	 * totalReviews is the server's count and is refreshed from every successful page.
	 * reviewsLoaded counts only the panels actually added, and it is sent as the offset of the
	 * next page. Paging stops once reviewsLoaded reaches totalReviews.
	 */
	int totalReviews = 0;
	int reviewsLoaded = 0;

	/**
	 * Requires mBook to be set. Wires the views, fires the first page request, then fills in the
	 * header text.
	 */
	private void init(View view) {

		// Set the sliding drawer text
		setTitle(mBook.getTitle(), mBook.getSubtitle());

		L.debugToast("The background book: " + mBook);

		// Set up the Parallax Scroll view
		scroll_view = (ParallaxScrollView) view.findViewById(R.id.scroll_view);
		// Passes this fragment to the scroll view; hitTheEdge reports back to it through
		// setHasProcessedEdgeHit.
		scroll_view.setIsReviewFragment(true, this);

		// Set up the blur background Image View
		blur = (ImageView) view.findViewById(R.id.blur);
		ImageHelper.displayBackground(mBook.getCoverUrl(), blur, false, false);

		title = (CustomFontTextView) view.findViewById(R.id.title);
		bridgement = (CustomFontTextView) view.findViewById(R.id.bridgement);
		author = (CustomFontTextView) view.findViewById(R.id.author);
		no_reviews = (CustomFontTextView) view.findViewById(R.id.no_reviews);

		reviewsLayout = (LinearLayout) view
				.findViewById(R.id.reviews_layout);

		// Create the panel for the current book
		mBookReviewsPanel = new BookReviewsPanel(this.getAudiobooksActivity(), mBook);

		// The panel already holds mBook from its constructor, so the rating comes from the same
		// book.
		mBookReviewsPanel.setRatings();

		// Add the main book panel to the view inside a Linear Layout
		LinearLayout bookPanel = (LinearLayout) view.findViewById(R.id.book_panel);
		bookPanel.addView(mBookReviewsPanel);

		// Tapping the book panel and tapping the write-review button both lead to writeReview.
		mBookReviewsPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writeReview();
			}
		});

		// Set up the loading view
		imgLoadingAnimation = (ImageView) view.findViewById(R.id.img_loading_animation);
		// Loaded once per fragment instance; later init calls reuse the existing set.
		if (spinnerRotationSet == null) {
			spinnerRotationSet = (AnimatorSet)AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(),
					R.animator.spinner_rotational);
			spinnerRotationSet.setTarget(imgLoadingAnimation);
		}

		// Write review button Relative Layout
		write_review_button_layout = (RelativeLayout) view.findViewById(R.id.write_review_button_layout);

		write_review_button_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writeReview();
			}
		});

		// Set up an API Request to queue up the data
		showLoadingAnimation();
		
		//Connect and start the response
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// First page: RESULTS_PER_PAGE reviews starting at offset 0. The cache is not used, so
		// each page reflects the server's current list.
		params.add(new BasicNameValuePair("numberOfReviews", ""
				+ AudiobooksApp.RESULTS_PER_PAGE));
		params.add(new BasicNameValuePair("offset", "0"));
		// The view is new, so the counts start again with this first page.
		totalReviews = 0;
		reviewsLoaded = 0;
		L.iT("TJREVIEWS", "making reviews call");
		APIRequest.connect(APIRequests.V2_GET_REVIEWS)
				.addToUri("/" + mBook.getBookId()).withPostParameters(params)
				.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
				.fire(new APIWaiter() {

					@Override
					public void executionCompleted(String path,
							JSONObject response, boolean cachedResponse,
							String requestTag) {
						try {
							// Hidden before parsing, so the spinner stops even if parsing throws.
							hideLoadingAnimation();

							/*
							 * { "status" : success, "data"
							 * :{"offset":0,"totalReviews"
							 * :"2","reviews":{"2":{"review_id":"1",
							 * "rating":3.5,"name":"...",
							 * "title":"Really good book"
							 * ,"review":"Far better than I had expected. The narrator did an excellent job...I highly recommend this."
							 * ,"abridged":"0","customer_id":"...",
							 * "reviewDate"
							 * :"2015-04-20 12:55:08","book_id":"553013"
							 * },"1":{"review_id":"2"
							 * ,"rating":3.5,"name":"...",
							 * "title":"Really good book"
							 * ,"review":"Far better than I had expected. The narrator did an excellent job...I highly recommend this."
							 * ,"abridged"
							 * :"0","customer_id":"...","reviewDate"
							 * :"2015-04-20 12:55:23","book_id":"553013"}}} }
							 */

							String status = response.getString("status");
							
							L.iT("TJREVIEWS", "\n response = " + response.toString());

							if (status.equals("success")) {
								JSONObject reviews = null;

								JSONObject data = response.getJSONObject("data");
								// org.json getInt also accepts numeric strings, so a value like
								// "2", as in the sample above, reads as 2.
								totalReviews = data.getInt("totalReviews");

								reviews = data.getJSONObject("reviews");
								L.iT("TJREVIEWS", "here!");

								// Review keys are walked through getSortedIterator, so panels are
								// added in that sorted order rather than in the JSON object's
								// order.
								for (Iterator<String> iter = ParentActivity
										.getSortedIterator(reviews.keys()); iter
										.hasNext();) {
									// A review that fails to parse is logged and skipped, and it
									// is not counted in reviewsLoaded; the rest of the page still
									// loads.
									try {
										JSONObject curr_review = reviews
												.getJSONObject(iter.next());

										float rating = (float) curr_review
												.getDouble("rating");
										String name = curr_review
												.getString("name");

										String title = curr_review
												.getString("title");

										String review = curr_review
												.getString("review");
										int abridged = curr_review
												.getInt("abridged");
										String reviewDate = curr_review
												.getString("reviewDate");

										ReviewPanel panel = new ReviewPanel(
												BookReviewsFragment.this
														.getAudiobooksActivity(),
												name, review, rating);

										L.iT("TJREVIEWS", "adding 1! = " + name);
										reviewsLayout.addView(panel);
										reviewsLoaded++;
										panel.displayReview();
									} catch (JSONException e) {
										L.e("Error parsing data "
												+ e.getMessage());
									}
								}

								L.iT("TJREVIEWS", "here! 2");
								
								// Decided by the server's total, not by how many panels were
								// added.
								if (totalReviews < 1)
									view.findViewById(R.id.no_reviews_layout)
											.setVisibility(View.VISIBLE);
								else
									view.findViewById(R.id.no_reviews_layout)
											.setVisibility(View.GONE);

							} else // ERROR!
							{
								// A non-success status shows only the no-reviews text.
								no_reviews.setVisibility(View.VISIBLE);
							}

						} catch (Exception e) {
							// JSON Error
							L.iT("TJREVIEWS",
									"json error " + e.toString());
						}
					}

					@Override
					public void executionError(String path, int errorCode) {
						// On a request failure the spinner stops and an error alert is shown; the
						// empty state is left unchanged.
						hideLoadingAnimation();
						Alerts.displayError(AudiobooksApp.getAppInstance()
								.getApplicationContext(), AudiobooksApp
								.getStringFromIdentifier("error_server_no_response"));

					}
				});

		title.setText(mBook.getTitle());
		title.setMovementMethod(new ScrollingMovementMethod());
		title.setSelected(true);

		if (mBook.isAbridged())
			bridgement.setText(AudiobooksApp
					.getStringFromIdentifier("fragment_panel_book_details_abridged"));
		else
			bridgement
					.setText(AudiobooksApp
							.getStringFromIdentifier("fragment_panel_book_details_unabridged"));

		author.setText(mBook.getAuthor());
	}

	/**
	 * The book travels in the arguments bundle under "book" (so it must be Parcelable), and
	 * onCreateView reads it back with the same key.
	 */
	public static BookReviewsFragment newInstance(Book book) {
		BookReviewsFragment fragment = new BookReviewsFragment();
		Bundle args = new Bundle();
		args.putParcelable("book", book);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fades the spinner to alpha 0 but leaves it VISIBLE; showLoadingAnimation sets alpha back to
	 * 1.
	 */
	void hideLoadingAnimation() {
		if (spinnerRotationSet != null) {
			spinnerRotationSet.end();
		}
		imgLoadingAnimation.animate().alpha(0);
	}
	
	/**
	 * Called when the list reaches its end. The next page starts at offset reviewsLoaded, e.g. 20
	 * after two full pages of 10. Nothing is requested once every counted review is loaded, e.g.
	 * totalReviews 25 and reviewsLoaded 25.
	 */
	public void hitTheEdge() {

		// Before the first response both counters are 0, so no further page is requested yet.
		if (totalReviews <= reviewsLoaded)
			return;

		// Set up an API Request to queue up the data
		// Connect and start the response
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("numberOfReviews", ""
				+ AudiobooksApp.RESULTS_PER_PAGE));
		params.add(new BasicNameValuePair("offset", "" + reviewsLoaded));
		L.iT("TJREVIEWS", "making reviews call");
		APIRequest
				.connect(APIRequests.V2_GET_REVIEWS)
				.addToUri("/" + mBook.getBookId()).withPostParameters(params)
				.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
				.fire(new APIWaiter() {

					@Override
					public void executionCompleted(String path,
							JSONObject response, boolean cachedResponse,
							String requestTag) {
						try {
							hideLoadingAnimation();

							/*
							 * { "status" : success, "data"
							 * :{"offset":0,"totalReviews"
							 * :"2","reviews":{"2":{"review_id":"1",
							 * "rating":3.5,"name":"...",
							 * "title":"Really good book"
							 * ,"review":"Far better than I had expected. The narrator did an excellent job...I highly recommend this."
							 * ,"abridged":"0","customer_id":"...",
							 * "reviewDate"
							 * :"2015-04-20 12:55:08","book_id":"553013"
							 * },"1":{"review_id":"2"
							 * ,"rating":3.5,"name":"...",
							 * "title":"Really good book"
							 * ,"review":"Far better than I had expected. The narrator did an excellent job...I highly recommend this."
							 * ,"abridged"
							 * :"0","customer_id":"...","reviewDate"
							 * :"2015-04-20 12:55:23","book_id":"553013"}}} }
							 */

							String status = response.getString("status");

							L.iT("TJREVIEWS", "\n response = " + response.toString());

							if (status.equals("success")) {
								JSONObject reviews = null;

								JSONObject data = response.getJSONObject("data");
								totalReviews = data.getInt("totalReviews");

								reviews = data.getJSONObject("reviews");
								L.iT("TJREVIEWS", "here!");

								for (Iterator<String> iter = ParentActivity
										.getSortedIterator(reviews.keys()); iter
										.hasNext();) {
									try {
										JSONObject curr_review = reviews
												.getJSONObject(iter.next());

										float rating = (float) curr_review
												.getDouble("rating");
										String name = curr_review
												.getString("name");

										String title = curr_review
												.getString("title");

										String review = curr_review
												.getString("review");
										int abridged = curr_review
												.getInt("abridged");
										String reviewDate = curr_review
												.getString("reviewDate");

										ReviewPanel panel = new ReviewPanel(
												BookReviewsFragment.this
														.getAudiobooksActivity(),
												name, review, rating);

										L.iT("TJREVIEWS", "adding 1! = " + name);
										reviewsLayout.addView(panel);
										reviewsLoaded++;
										panel.displayReview();
									} catch (JSONException e) {
										L.e("Error parsing data "
												+ e.getMessage());
									}
								}

								L.iT("TJREVIEWS", "here! 2");

							}

						} catch (Exception e) {
							// JSON Error
							L.iT("TJREVIEWS",
									"json error " + e.toString());
						}
						// Tells the scroll view this edge hit is finished so it can report the
						// next one, whatever the page held; the error callback does the same.
						scroll_view.setHasProcessedEdgeHit();
					}

					@Override
					public void executionError(String path, int errorCode) {
						hideLoadingAnimation();
						scroll_view.setHasProcessedEdgeHit();
						Alerts.displayError(AudiobooksApp.getAppInstance()
								.getApplicationContext(), AudiobooksApp
								.getStringFromIdentifier("error_server_no_response"));

					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires the arguments set by newInstance.
		mBook = (Book) this.getArguments().get("book");
		mView = inflater.inflate(R.layout.reviews_fragment, container, false);
		// init reads mBook, so mBook must be assigned first.
		init(mView);
		return mView;
	}

	void showLoadingAnimation() {
		if (spinnerRotationSet != null) {
				spinnerRotationSet.start();
		}
		imgLoadingAnimation.setVisibility(View.VISIBLE);
		imgLoadingAnimation.setAlpha(1);
	}

	/**
	 * Does nothing when getAudiobooksActivity returns null.
	 */
	public void writeReview() {
		ParentActivity activity = getAudiobooksActivity();
		if(activity != null)
		{
			activity.displayReviewFragment(mBook);
		}
	}
}
