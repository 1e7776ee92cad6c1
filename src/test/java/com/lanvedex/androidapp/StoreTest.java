/*
 * Drives the store's screens as a user would, with a Device booted per test against BackendServer:
 * Featured, Browse, sort, search, book details, reviews and the wishlist. Each test begins with
 * start, which waits for the Featured lists and closes a first-run tutorial. It then steps by
 * touches and clicks, waiting through see or runUntil because every list arrives asynchronously.
 * Some tests change two statics, AudiobooksApp.RESULTS_PER_PAGE and BackendServer's search
 * failures, and restorePageSize resets both after every test.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;
import com.lanvedex.standin.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The store's jobs as a user runs them, on the stand-in backend. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StoreTest {

	/**
	 * Read when the class is initialised, before any of its tests shrink RESULTS_PER_PAGE, so it
	 * holds the value the tests put back.
	 */
	private static final int PAGE = AudiobooksApp.RESULTS_PER_PAGE;
	/**
	 * The running test's device: start assigns it and every helper reads it, so start must run
	 * before any helper.
	 */
	private Device d;

	/**
	 * Runs after every test, failed ones too, so a small page size or pending search failures
	 * never carry into the next test; failSearches(0) leaves no search set to fail.
	 */
	@After
	public void restorePageSize() {
		AudiobooksApp.RESULTS_PER_PAGE = PAGE;
		BackendServer.failSearches(0);
	}

	@Test
	public void featuredSpotlightTurnsAndOpensItsBookAndStripsOpenBooksAndTheWholeList() {
		start();
		RadioGroup dots = (RadioGroup) d.current().findViewById(R.id.spotlight_item_indicator);
		View spotlight = d.current().findViewById(R.id.spotlight_image);
		// The spotlight turns by itself, so the test first waits up to eight seconds for radio1. A
		// leftward drag of 200 must then move the indicator to radio2 with no waiting at all.
		assertTrue(d.runUntil(() -> dots.getCheckedRadioButtonId() == R.id.radio1, 8000));
		d.touch(spotlight, -200, 0);
		assertEquals(R.id.radio2, dots.getCheckedRadioButtonId());
		// A touch that does not move is a tap and opens the book the spotlight shows at that
		// moment.
		d.touch(spotlight, 0, 0);
		see("A courier crosses the salt flats"); // the third of the server's spotlight: The Salt Road
		back();
		see("Harbour of Glass"); // the strips come back from the server
		d.touchText("Harbour of Glass");
		see("A harbour pilot finds a ship that was never built.");
		back();
		see("See All");
		// See All opens the whole first strip, and the new screen's title must be that strip's
		// name.
		d.clickText("See All");
		see("Pocket Guide to Calm");
		assertEquals("New Arrivals", d.current().getTitle().toString());
	}

	/**
	 * With pages of two, the Mystery & Thriller list needs several pages; reaching The Seventh
	 * Bell means scrolling, and Midnight at Copper Station must appear on the way, so a page in
	 * between was loaded.
	 */
	@Test
	public void browseShowsGenresThatArriveAfterTheScreenThenChildrenThenPagesInTheBooks() {
		browseToMysteryAndThriller(2);
		assertTrue(scrollUntil(R.id.list, "The Seventh Bell").contains("Midnight at Copper Station"));
	}

	/**
	 * A 480dp-high screen with pages of three leaves the list's later pages unloaded when a book
	 * is opened. After back, the list must keep paging from where it stood, not start over.
	 */
	@Test
	@Config(qualifiers = "w360dp-h480dp")
	public void browseBooksOpenedAfterTheirFirstPageGoOnWithTheNextPageOnReturn() {
		browseToMysteryAndThriller(3);
		d.touchText("Harbour of Glass");
		see("A harbour pilot finds a ship that was never built.");
		back();
		assertTrue(scrollUntil(R.id.list, "The Seventh Bell").contains("Midnight at Copper Station"));
	}

	/**
	 * Going back to A-Z after Z-A checks that every choice reloads the list, not only the first.
	 */
	@Test
	public void sortChoicesInARowReloadTheListInThatOrderUnderABarThatNamesEach() {
		start();
		d.clickText("See All");
		see("Sorted By: Publication Date");
		sort("Book Title [A-Z]", "Gardens of the Deep Forest", "Pocket Guide to Calm");
		sort("Book Title [Z-A]", "The Quiet Tide", "Pocket Guide to Calm");
		sort("Book Title [A-Z]", "Gardens of the Deep Forest", "Pocket Guide to Calm");
	}

	/** Taps the sort bar, picks the sort and waits for the first book above the second, the fade done and the bar back. */
	private void sort(String label, String first, String second) {
		d.clickText("Sort");
		d.touchText(label);
		// The order is read from the screen text. The first title must appear and come before the
		// second: A-Z puts Gardens of the Deep Forest ahead of Pocket Guide to Calm, while Z-A
		// puts The Quiet Tide ahead of it.
		assertTrue(d.screen(), d.runUntil(() -> d.screen().indexOf(first) > 0
				&& d.screen().indexOf(first) < d.screen().indexOf(second), 10000));
		// The bar's label is checked only after one more second, which gives the list's fade time
		// to end and the bar time to return.
		d.run(1000);
		see("Sorted By: " + label);
	}

	@Test
	public void searchSuggestsTitlesThenPagesInAllResults() {
		// With two results per page even a short search pages, so the request for the next page,
		// and its failure, can be steered.
		AudiobooksApp.RESULTS_PER_PAGE = 2;
		start();
		SearchTextView field = typeSearch("harbour #2");
		// runUntil returns false when it times out; here three seconds without a single suggestion
		// is the expected outcome.
		assertFalse(d.runUntil(() -> field.getAdapter().getCount() > 0, 3000)); // no title holds "#2"
		d.type(R.id.txt_search_action_bar, "the");
		// The drop-down lists the adapter's titles (it stays closed here: Robolectric never shows the window).
		assertTrue(d.runUntil(() -> field.getAdapter().getCount() == 10, 10000));
		assertEquals("A Life in Letters: The Memoir of an Ordinary Postman", field.getAdapter().getItem(0));
		d.click(R.id.img_search_icon);
		see("The Salt Road: A Novel");
		see("The Quiet Tide"); // the page the list asks for by itself has come, so the next one is the user's
		BackendServer.failSearches(1); // the next page is lost, as on a dropped connection
		// A drag of -500 scrolls the list toward its end and asks for the next page, which the
		// server now fails.
		d.touch(d.current().findViewById(R.id.list), 0, -500);
		see("There was a problem searching at this time. Please try again later.");
		String seen = scrollUntil(R.id.list, "The Seventh Bell"); // scrolling again asks for it again
		assertTrue(seen, seen.contains("The Quiet Tide") && seen.contains("Stars Beneath the Ice"));
		// The error text must be gone once the retried page has shown.
		assertFalse(d.screen().contains("There was a problem"));
	}

	@Test
	public void searchStartedElsewhereShowsItsResultsOnAnyMenuAndAfterTheAppHasClosed() {
		start();
		SearchFragment.launchSearch(d.current(), "harbour", false); // before the search field ever opened
		see("11 hrs 40 mins"); // Harbour of Glass, as a result row (the Featured strips show no lengths)
		d.click(R.id.featured_menu_item);
		see("Staff Picks");
		// Called with the application context, not an activity, it must still reach the running
		// ParentActivity, whose title then names the term.
		ParentActivity.launchSearch(d.app, "clockmaker", true);
		see("5 hrs 20 mins"); // The Clockmaker's Orbit, abridged
		assertEquals("Search: clockmaker", d.current().getTitle().toString());
		// With the activity finished and the device closed, the same call must start a
		// ParentActivity again, so the test waits for current to become one.
		d.current().finish();
		d.close();
		ParentActivity.launchSearch(d.app, "harbour", true);
		assertTrue(d.runUntil(() -> d.current() instanceof ParentActivity, 5000)); // a new one
		see("11 hrs 40 mins");
	}

	@Test
	public void searchWithNoTermOrNoMatchSaysSo() {
		start();
		// An empty term gives a toast instead of a search, so it is read through ShadowToast
		// rather than from the screen.
		typeSearch("");
		d.click(R.id.img_search_icon);
		assertEquals("Please enter a search term", ShadowToast.getTextOfLatestToast());
		typeSearch("zzqx");
		d.click(R.id.img_search_icon);
		see("No results found.");
	}

	@Test
	public void bookDetailsShowTheBookSwitchEditionsOpenListsAndSaveToTheWishlist() throws Exception {
		start();
		logIn(Device.signUp()[0]);
		// Read before the book opens, so the later wait proves that opening it added a view on the
		// server.
		int views = BackendServer.views(10003);
		d.touchText("The Clockmaker's Orbit");
		see("A clockmaker builds a moon and has to keep it wound.");
		View rating = d.current().findViewById(R.id.rating);
		// Example: a rating 20 px high must measure exactly 120 px wide.
		assertEquals(rating.getMeasuredHeight() * 6, rating.getMeasuredWidth()); // five square stars and a gap
		assertTrue(d.screen(), d.screen().contains("Ines Calloway") && d.screen().contains("Oliver Marsh")
				&& d.screen().contains("14 hours and 5 minutes") && d.screen().contains("Released: November 4, 2014"));
		assertTrue(d.runUntil(() -> BackendServer.views(10003) > views, 5000));
		d.clickText("Save");
		// The toast comes only once the server has answered the save, so it is waited for instead
		// of read at once.
		assertTrue(d.runUntil(() -> "Saved The Clockmaker's Orbit to your list".equals(ShadowToast.getTextOfLatestToast()), 5000));
		d.clickText("See All"); // of "You Might Enjoy"
		see("The Mapless Sea");
		assertFalse(d.screen().contains("Sorted By")); // its re-sort would load a category
		back();
		// Abridged switches to the other edition. Tapping a name then opens a list in which both
		// editions' lengths, 5 hrs 20 mins and 14 hrs 5 mins, show.
		d.clickText("Abridged");
		see("Carmen Holt");
		d.clickText("Ines Calloway");
		see("5 hrs 20 mins");
		assertTrue(d.screen().contains("14 hrs 5 mins"));
		// The wishlist opens from the Saved tab of Your Books, and its See All screen must be
		// titled WishList.
		d.click(R.id.your_books_menu_item);
		d.clickText("Saved");
		d.clickText("See All");
		see("The Clockmaker's Orbit");
		assertEquals("WishList", d.current().getTitle().toString());
		d.touchText("The Clockmaker's Orbit");
		// If Save has not shown within three seconds, the first touch did not open the book, so
		// the row is touched once more.
		if (!d.runUntil(() -> d.screen().contains("Save"), 3000)) {
			d.touchText("The Clockmaker's Orbit"); // the list was still laying its rows out
		}
		// Save on a book already saved removes it, so the toast must start with Removed.
		d.clickText("Save");
		assertTrue(d.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Removed"), 5000));
	}

	@Test
	public void loggedOutSaveAndWriteReviewOfferLogIn() {
		// Logged out, Save opens an offer showing Start Free Trial instead of saving; Cancel
		// closes it before the review path is tried.
		start();
		d.touchText("Harbour of Glass");
		d.clickText("Save");
		see("Start Free Trial");
		d.clickText("Cancel");
		d.click(R.id.ratingsContainer);
		d.click(R.id.write_review_button_layout);
		// The expected text comes from the app's own string resource, so changing its wording does
		// not break the test.
		see(AudiobooksApp.getAppInstance().getString(R.string.login_required_to_review));
	}

	@Test
	@Config(qualifiers = "w360dp-h480dp")
	public void reviewsOpenFromTheRatingAndPageIn() throws Exception {
		// Pages of two reviews on a 480dp-high screen make the reviews load page by page as the
		// scroll view is dragged.
		AudiobooksApp.RESULTS_PER_PAGE = 2;
		start();
		logIn(Device.signUp()[0]);
		d.touchText("The Salt Road: A Novel");
		d.click(R.id.ratingsContainer);
		see("Hugo L.");
		// The later reviewer can only be reached by paging, and the one in between must have shown
		// on the way.
		assertTrue(scrollUntil(R.id.scroll_view, "Nadia P.").contains("Tom R."));
		// Back from the write-review screen the reviews start again from the first page and page in.
		d.click(R.id.write_review_button_layout);
		see("Submit Review");
		back();
		see("Hugo L.");
		scrollUntil(R.id.scroll_view, "Nadia P.");
	}

	@Test
	public void writeReviewNeedsBothRatingsAndFiftyCharactersThenTheReviewsHoldIt() throws Exception {
		start();
		logIn(Device.signUp()[0]);
		d.touchText("Harbour of Glass");
		d.click(R.id.ratingsContainer);
		d.click(R.id.write_review_button_layout);
		// Each submit meets the next rule in turn: book rating, then narrator rating, then length.
		// Every error needs its OK before the next try.
		d.click(R.id.submit_button);
		see("Please rate the book before submitting your review.");
		d.clickText("OK");
		star(R.id.rating_book, 4);
		d.click(R.id.submit_button);
		see("Please rate the narrator before submitting your review.");
		d.clickText("OK");
		star(R.id.rating_narrator, 5);
		// Ten characters are well under fifty, while the review accepted next is over sixty.
		d.type(R.id.review, "Too short.");
		d.click(R.id.submit_button);
		see("Your review is too short. Please write a few more words.");
		d.clickText("OK");
		d.type(R.id.review, "A patient, glassy mystery with a harbour you can almost smell.");
		d.click(R.id.submit_button);
		see("Thank you, your review has been submitted.");
		d.clickText("OK");
		d.click(R.id.ratingsContainer);
		see("A patient, glassy mystery with a harbour you can almost smell.");
		// The new review must show under the new account's reviewer name, not only its text.
		assertTrue(d.screen().contains("New L."));
	}

	/** Launches the app, waits for the Featured lists and closes the tutorial of a first run. */
	private void start() {
		d = Device.boot();
		d.start();
		see("Staff Picks");
		// The tutorial shows only on a first run. Its close button may come later than its
		// container, so the click waits for it; the wait's result is not checked, and the click
		// then fails if the button never came.
		if (d.current().findViewById(R.id.tutorial_container).isShown()) {
			d.runUntil(() -> d.current().findViewById(R.id.close_tutorial_button) != null, 5000);
			d.click(R.id.close_tutorial_button);
		}
	}

	/** Launches with that page size and opens Fiction's Mystery & Thriller books from Browse. */
	private void browseToMysteryAndThriller(int pageSize) {
		// Set before start, so the app's very first lists already use the page size.
		AudiobooksApp.RESULTS_PER_PAGE = pageSize;
		start();
		d.click(R.id.browse_menu_item);
		see("Biography & Memoir");
		d.touchText("Fiction");
		see("Mystery & Thriller");
		d.touchText("Mystery & Thriller");
		see("Harbour of Glass");
	}

	private void see(String text) {
		// The screen text becomes the failure message, so a failed wait shows what was there; ten
		// seconds allows for server round trips.
		assertTrue(d.screen(), d.runUntil(() -> d.screen().contains(text), 10000));
	}

	private void back() {
		// onBackPressed is called directly, and the second after it lets the earlier screen and
		// its reloads settle.
		d.current().onBackPressed();
		d.run(1000);
	}

	/** Drags the list up until the text shows; returns every screen read on the way. */
	private String scrollUntil(int list, String text) {
		StringBuilder seen = new StringBuilder(d.screen());
		// At most ten drags of 500 px. Each screen's text is appended, so a text that scrolled
		// past still counts, and rows can appear more than once in the result.
		for (int i = 0; i < 10 && seen.indexOf(text) < 0; i++) {
			d.touch(d.current().findViewById(list), 0, -500);
			d.run(1000);
			seen.append(d.screen());
		}
		assertTrue(seen.toString(), seen.indexOf(text) >= 0);
		return seen.toString();
	}

	/** Opens the toolbar's search field, taps into it and types. */
	private SearchTextView typeSearch(String term) {
		d.clickText(d.app.getString(R.string.search));
		SearchTextView field = (SearchTextView) d.current().findViewById(R.id.txt_search_action_bar);
		// A touch with no movement taps the field so it takes focus before the text is typed.
		d.touch(field, 0, 0);
		d.type(R.id.txt_search_action_bar, term);
		return field;
	}

	/** Taps the n-th star of a rating panel. */
	private void star(int panel, int n) {
		ViewGroup stars = (ViewGroup) d.current().findViewById(panel);
		for (int i = 0; i < stars.getChildCount(); i++) {
			// A star is found by its tag, the number as a string, not by its child position; if no
			// tag matches, the test fails.
			if (String.valueOf(n).equals(stars.getChildAt(i).getTag())) {
				stars.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no star " + n);
	}

	/** Logs in through the app's log-in screen and returns to Featured. */
	private void logIn(String email) {
		// Accounts made by Device.signUp all use Device.PASSWORD.
		d.login(email, Device.PASSWORD);
		d.click(R.id.featured_menu_item);
		see("Harbour of Glass");
	}
}
