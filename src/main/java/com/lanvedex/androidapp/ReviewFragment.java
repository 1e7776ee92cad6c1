/*
 * Lets the user rate a book and its narrator and optionally write a review, then posts the result
 * to the server. onCreateView reads the Book from the arguments that newInstance stored and calls
 * init, which binds the header views and adds a BookReviewsPanel holding both ratings. Pressing
 * submit runs submit, which checks the ratings and then sends either a ratings-only request or a
 * review request. Each response comes back through apiCallComplete or apiCallError, which show a
 * dialog. Dismissing a dialog tagged "review_submitted" opens the book's details in the current
 * ParentActivity.
 */
package com.lanvedex.androidapp;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment extends AudiobooksFragment implements DialogResponder {

    private Book mBook = null;
    AnimatorSet spinnerRotationSet;
    ImageView imgLoadingAnimation;

    BookReviewsPanel mBookReviewsPanel;

    EditText reviewView;
    ImageView blur;

    CustomFontTextView title, bridgement, author;

    /**
     * Status codes are 0, 1, 2 and 4. The two status fields start as not submitted.
     */
    private final int RATING_STATUS_NOT_SUBMITTED = 0;
    private final int RATING_STATUS_WAITING       = 1;
    private final int RATING_STATUS_SUCCESS       = 2;
    private final int RATING_STATUS_ERROR         = 4;
    private       int bookRatingStatus = RATING_STATUS_NOT_SUBMITTED;
    private       int narratorRatingStatus = RATING_STATUS_NOT_SUBMITTED;
    /**
     * This default is replaced in init by a localized string resource.
     */
    private String failureMessage = "Your rating could not be submitted at this time";
    View tap_view;
    /**
     * Holds the review text captured by the last submit, so apiCallComplete can tell a review
     * response from a ratings-only one.
     */
    String mReview = "";
    private View mView = null;

    /**
     * Returns while either rating is still waiting. Only when both succeeded does it show the
     * submitted dialog; any other mix shows failureMessage.
     */
    private void checkRatingStatus() {
        if (bookRatingStatus == RATING_STATUS_WAITING || narratorRatingStatus == RATING_STATUS_WAITING) return;
        if (bookRatingStatus == RATING_STATUS_SUCCESS && narratorRatingStatus == RATING_STATUS_SUCCESS) {
            DialogCreator.createDismissableDialog(super.getActivity(), R.string.review_submitted_title,
                    R.string.review_submitted_dialog, R.string.ok, this, "review_submitted");
        } else {
            DialogCreator.createDismissableDialog(
                    super.getActivity(),   super.getString(R.string.error_could_not_submit), failureMessage);
        }
    }

    private JSONObject getJSONObject(String data)
    {
        return null;
    }

    /**
     * Needs mBook set and the fragment_write_review layout inflated into parent, so onCreateView
     * must run it after both.
     */
    private void init(View parent) {
        failureMessage = getString(R.string.error_rating_not_submitted);
        setTitle(mBook.getTitle(), mBook.getSubtitle());
        blur = (ImageView) parent.findViewById(R.id.blur);
        ImageHelper.displayBackground(mBook.getCoverUrl(), blur, false, false);
        title = (CustomFontTextView) parent.findViewById(R.id.title);
        bridgement = (CustomFontTextView) parent.findViewById(R.id.bridgement);
        author = (CustomFontTextView) parent.findViewById(R.id.author);
        reviewView = (EditText) parent.findViewById(R.id.review);
        title.setText(mBook.getTitle());//scrollable
        title.setMovementMethod(new ScrollingMovementMethod());
        title.setSelected(true);
        if (mBook.isAbridged()) bridgement.setText(AudiobooksApp.getStringFromIdentifier("fragment_panel_book_details_abridged")); else bridgement.setText(AudiobooksApp.getStringFromIdentifier("fragment_panel_book_details_unabridged"));
        author.setText(mBook.getAuthor());


        CustomFontTextView submitButton = (CustomFontTextView) parent.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        tap_view = parent.findViewById(R.id.tap_view);

        // The panel holds the book and narrator ratings that submit reads, so it must exist before
        // the submit button can be pressed.
        mBookReviewsPanel = new BookReviewsPanel(getAudiobooksActivity(),mBook);
        mBookReviewsPanel.setClickable();

        LinearLayout listContainer = (LinearLayout) parent.findViewById(R.id.book_panel);
        listContainer.addView(mBookReviewsPanel);


        // Returning false leaves the touch unconsumed, so it still reaches other handlers after
        // the keyboard is hidden.
        tap_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
    }

    /**
     * Stores the book under the "book" key, which onCreateView reads back.
     */
    public static ReviewFragment newInstance(Book book) {
        ReviewFragment fragment = new ReviewFragment();

        Bundle args = new Bundle();
        args.putParcelable("book", book);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Any missing key, such as "status" or a "message" at either level, throws JSONException and
     * falls back to the generic error dialog.
     */
    void apiCallComplete(String request, JSONObject data) {
        setProgressBarIndeterminateVisibility(false);
        try {
            L.iT("TJREVIEW", data.toString());
            String status = data.getString("status");
            if (status.equals("success")) {

                // Text reaches the server only after submitReview checks it is at least 50
                // characters, and ratings-only posts are sent with empty text. So a review
                // response takes this branch and a ratings-only response takes the else branch.
                if(mReview == null || mReview.length() > 1)
                {
                    DialogCreator.createDismissableDialog(super.getActivity(),
                            R.string.review_submitted_title,
                            R.string.review_submitted_dialog,
                            R.string.ok, this, "review_submitted");
                }
                else
                {
                    // no review text, only the ratings were sent
                    DialogCreator.createDismissableDialog(super.getActivity(),
                                R.string.rating_submitted_title,
                                R.string.rating_submitted_dialog,
                                R.string.ok, this, "review_submitted");
                }
            } else {
                String message = data.getString("message");
                // An empty top-level message falls back to the nested data.message field.
                if (message.isEmpty()) {
                    message = data.getJSONObject("data").getString("message");
                }
                DialogCreator.createDismissableDialog(
                        super.getActivity(),   super.getString(R.string.error_could_not_submit), message);
            }
        } catch (JSONException e) {
            L.iT("TJERROR", "e = " + e);
            DialogCreator.createDismissableDialog(super.getActivity(), "", super.getString(R.string.error_sorry_submitting_review_try));
        }
    }

    void apiCallError(String request, int status_code) {
        DialogCreator.createDismissableDialog(super.getActivity(), "", super.getString(R.string.error_submitting_review_try_again));
    }



    /**
     * Falls back to the view kept by onCreateView whenever the framework has none to return.
     */
    @Override
    public View getView() {
        if (super.getView() != null) return super.getView();
        return mView;
    }

    void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) ParentActivity.getCurrentInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // reviewView is null until init runs, so this skips the call if the fragment is paused
        // before its view exists.
        if (reviewView!=null) mgr.hideSoftInputFromWindow(reviewView.getWindowToken(), 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The book is read from the arguments only once, so a book already held is kept if the
        // view is created again.
        if (mBook == null) mBook = (Book) this.getArguments().get("book");


        View parent = inflater.inflate(R.layout.fragment_write_review, container, false);

        mView = parent;

        init(parent);

        return parent;
    }

    @Override
    public void onDismiss(String tag) {
        // Only the "review_submitted" tag leads to the book details; every other tag is ignored.
        if (tag.equals("review_submitted"))
        {
            ParentActivity activity = ParentActivity.getCurrentInstance();
            if (activity != null) activity.displayBookDetails(mBook);
        }
    }

    @Override
    public void onNegativeEvent(String tag) {
        onDismiss(tag);
    }

    @Override
    public void onNeutralEvent(String tag) {
        if (tag.equals("review_submitted"))
        {
            ParentActivity activity = ParentActivity.getCurrentInstance();
            if (activity != null) activity.displayBookDetails(mBook);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onPositiveEvent(String tag) {
        onDismiss(tag);
    }


    /**
     * Checks run in order: book rating, then narrator rating, then text. For example, book 4 and
     * narrator 0 prompts for the narrator rating. Both rated with empty text sends ratings only.
     * Both rated with "Great" goes to submitReview, which rejects it as under 50 characters.
     */
    void submit() {
        mReview = reviewView.getText().toString();

        if (mBookReviewsPanel.getBookRating()<1) {
            DialogCreator.createDismissableDialog(super.getActivity(),  super.getString(R.string.complete_review_title),  super.getString(R.string.complete_review_book_text));
        }
        else if (mBookReviewsPanel.getNarratorRating()<1) {
            DialogCreator.createDismissableDialog(super.getActivity(),  super.getString(R.string.complete_review_title),  super.getString(R.string.complete_review_narrator_text));
        }
        else if(mReview.isEmpty())
        {
            submitRating();

        }
        else
        {
            submitReview();
        }
    }


    /**
     * Posts both ratings as decimal strings to the rating endpoint, with the book id added as a
     * path segment. Either outcome is routed back to this fragment.
     */
    void submitRating()
    {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bookRating", mBookReviewsPanel.getBookRating() + ""));
        params.add(new BasicNameValuePair("narratorRating", mBookReviewsPanel.getNarratorRating() + ""));

        APIRequest.connect(APIRequests.V2_SUBMIT_RATING).addToUri("/" + mBook.getBookId()).setPriority(APIRequest.RequestPriority.HIGH).
                withPostParameters(params).setWaiter(new APIWaiter() {

                    @Override
                    public void executionCompleted(String ident, JSONObject data, boolean fromCache, String requestTag) {
                        apiCallComplete(ident, data);
                    }

                    @Override
                    public void executionError(String ident, int error_code) {
                        apiCallError(ident, error_code);
                    }
                }).fire();
    }


    void submitReview()
    {
        // A 49-character review is refused here and nothing is sent. Fifty or more characters are
        // sent along with both ratings.
        if (mReview.length() < 50) {
            DialogCreator.createDismissableDialog(super.getActivity(), "", super.getString(R.string.review_mimimum_characters_text));
        }
        else
        {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("bookRating", mBookReviewsPanel.getBookRating() + ""));
            params.add(new BasicNameValuePair("narratorRating", mBookReviewsPanel.getNarratorRating() + ""));
            params.add(new BasicNameValuePair("reviewText", mReview + ""));

            APIRequest.connect(APIRequests.V2_SUBMIT_REVIEW).addToUri("/" + mBook.getBookId()).setPriority(APIRequest.RequestPriority.HIGH).
                    withPostParameters(params).setWaiter(new APIWaiter() {

                        @Override
                        public void executionCompleted(String ident, JSONObject data, boolean fromCache, String requestTag) {
                            apiCallComplete(ident, data);
                        }

                        @Override
                        public void executionError(String ident, int error_code) {
                            apiCallError(ident, error_code);
                        }
                    }).fire();
        }
    }
}
