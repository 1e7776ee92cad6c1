/*
 * Shows one level of the genre tree as a list: the top-level genres when mGenreId is zero or
 * below, otherwise the children of that genre. displayGenreList builds the list from the app's
 * cached genres, or, when none are cached, starts a rotating spinner and asks the app to fetch
 * them; stopLoadingImageAnimation and showError handle the end of that wait. Tapping a genre
 * either moves the parent activity to that genre or opens its book list. The genre id travels
 * through the arguments bundle and the saved state, and the list's scroll position is kept across
 * pause and resume.
 */
package com.lanvedex.androidapp;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvedex.androidapp.lazylist.GenreAdapter;

import java.util.ArrayList;

public class GenreFragment extends AudiobooksFragment {
	public static final String REQUEST_TAG = "GENRES_FRAGMENT";

	GenreAdapter mAdapter;
	ListView mListView;
	/**
	 * Both -1 and 0 mean the top level, since only ids above zero select a parent genre.
	 */
	public int mGenreId = -1;
	AudiobooksApp app;
	/**
	 * Holds the view inflated in onCreateView until the framework attaches it; see getView.
	 */
	View mView = null;

	/**
	 * Started by animateLoadingImage and ended by stopLoadingImageAnimation once the spinner has
	 * faded out.
	 */
	private AnimatorSet spinnerRotationSet;

	public interface OnGenresUpdatedListener {
		public void onGenresUpdated(boolean retrievedGenres);
	}

	/**
	 * Create a new instance of GenreFragment for the given genre id and title.
	 */
	public static GenreFragment newInstance(String title, int genreId) {
		GenreFragment f = new GenreFragment();

		Bundle args = new Bundle();
		args.putInt("genreId", genreId);
		args.putString("title", title);
		f.setArguments(args);
		// The id is set directly as well as in the bundle; onCreate reads it back from the bundle,
		// so a recreated fragment still gets it.
		f.mGenreId = genreId;

		return f;
	}

	public GenreFragment() {
		super();
	}
	
	public void animateLoadingImage() {
		if (getView() == null) {
			return;
		}
		ImageView spinner = (ImageView) getView().findViewById(R.id.rotational_spinner);
		spinner.setVisibility(View.VISIBLE);
		spinner.setImageResource(AudiobooksApp.CURRENT_BRAND.bigSpinnerImage);
		// The rotation is loaded fresh from the animator resource, so each call replaces the set
		// held earlier.
		spinnerRotationSet = (AnimatorSet) AnimatorInflater.loadAnimator(AudiobooksApp.getAppInstance(), R.animator.spinner_rotational);
		spinnerRotationSet.setTarget(spinner);
		spinnerRotationSet.start();		
	}
	
	public void displayGenreList() {
		L.iT("TJCATEGORIES", "displayGenreList");
		if (getView() == null || getActivity() == null) {
			return;
		}
		app = (AudiobooksApp) getActivity().getApplication();

		ArrayList<Genre> genres;
		// With nothing cached, only the spinner is shown and a fetch is requested; no adapter is
		// set on this path.
		if (app.getGenres().size() == 0) {
			L.iT("TJCATEGORIES", "app.getGenres().size() == 0");
			
			animateLoadingImage();
			app.retrieveGenreList();
		} else {
			L.iT("TJCATEGORIES", "app.getGenres().size() = " + app.getGenres().size());
			getView().setTag("Genre: " + mGenreId);
			final ParentActivity activity = (ParentActivity) getActivity();
			genres = new ArrayList<Genre>();
	
			mListView = (ListView) getView().findViewById(R.id.list);

			// For example, mGenreId 12 lists the children of genre 12, while -1 or 0 lists the
			// top-level genres.
			if (mGenreId > 0) {
				genres = Genre.getGenreAtId(mGenreId).getChildGenres();
			} else {
				genres = app.getGenres();
			}
			mAdapter = new GenreAdapter(this, genres);
	
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
	
					Genre genre = (Genre) parent.getAdapter().getItem(position);
					// Genres with children open one level deeper; others show their books
					if (genre.size() > 0 && activity.getGenreid() != genre.getId()) {
						// Reached only when the genre has children and is not already the
						// activity's current genre; tapping the current genre again falls through
						// to its book list.
						activity.setGenreId(genre.getId());
					} else {
						activity.showBooksList(genre.getId() , genre.getName());
					}
				}
			});
	
			mAdapter = new GenreAdapter(this, genres);
	
			mListView.setAdapter(mAdapter);
			// Data is on screen now, so the spinner is faded out.
			stopLoadingImageAnimation();
			L.iT("TJGENRE", "displayGenreList done");
		}
	}

	/**
	 * During onCreateView the framework has not yet stored the new view, so super.getView() is
	 * null and the freshly inflated mView is returned instead. This lets displayGenreList and the
	 * spinner methods find views while still inside onCreateView. Once the framework's view
	 * exists, mView is dropped.
	 */
	public View getView() {
		if (super.getView() != null) {
			mView = null;
			return super.getView();
		} else {
			return mView;
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// getInt yields 0 when the key is absent, which also selects the top level.
			mGenreId = args.getInt("genreId");
		}
		
		menuId = R.id.browse_menu_item;
		// The instance survives configuration changes, so mGenreId and the list fields carry over.
		setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state takes precedence over the value read from the arguments in onCreate.
		if (savedInstanceState != null) {
			mGenreId = savedInstanceState.getInt("genreId");
		}

		mView = inflater.inflate(AudiobooksApp.CURRENT_BRAND.genreListLayout, container,
				false);
		displayGenreList();

		return mView;
	}

	private int mPausedSelection = 0;

	public void onPause() {
		super.onPause();
		if (mListView != null) {
			// Remembered so onResume can scroll back; for example, a pause with row 7 at the top
			// restores row 7.
			mPausedSelection = mListView.getFirstVisiblePosition();
		}
	}

	public void onResume() {
		super.onResume();

		String title = "";
		// A genre not yet fetched again, as after process death, has the top-level title.
		if (mGenreId > 0 && Genre.getGenreAtId(mGenreId) != null) {
			title = Genre.getGenreAtId(mGenreId).getName();
		} else {
			title = getString(R.string.title_browse_books);
		}
		setTitle(title, null);
		((ParentActivity) getActivity()).updateGenreId(mGenreId);

		// Position 0 is both the default and the top of the list, so no scroll is needed;
		// resetting the value keeps a later resume from jumping back.
		if (mPausedSelection > 0) {
			mListView.setSelectionFromTop(mPausedSelection, 0);
			mPausedSelection = 0;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("genreId", mGenreId);
	}

	public void showError() {
		stopLoadingImageAnimation();
		if (getView() == null) {
			return;
		}
		getView().findViewById(R.id.txt_error).setVisibility(View.VISIBLE);
	}
	
	public void stopLoadingImageAnimation() {
		if (getView() == null) {
			return;
		}
		// Fades the spinner out rather than hiding it; the rotation set is ended whether the fade
		// finishes or is cancelled.
		getView().findViewById(R.id.rotational_spinner).animate().alpha(0.0f).setListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {	}
			
			@Override
			public void onAnimationRepeat(Animator animation) { }
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (spinnerRotationSet != null) {
					spinnerRotationSet.end();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				if (spinnerRotationSet != null) {
					spinnerRotationSet.end();
				}
			}
		});
	}

}
