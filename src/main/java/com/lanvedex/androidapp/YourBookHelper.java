/*
 * Keeps the user's library of books as a shared static list in memory, mirrored to a
 * comma-separated id string in a preference and to the local database. init fills the list from
 * the database using the saved ids, then readBooks may fetch the customer's library from the
 * server and pass each book through addBook. addBook and removeBook change the list, save it
 * through saveBooks and send ADDED_BOOK or REMOVED_BOOK broadcasts, and they work with the media
 * player and the downloader along the way. Per-book bookmark and length values are stored as int
 * preferences, and the credit dialogs fire API requests that end in addBook on success.
 */
package com.lanvedex.androidapp;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * not really a db helper like most of these are supposed to be,
 * but helps to do various things to a Book instance.
 */
public class YourBookHelper
{

	/**
	 * Preference key whose value saveBooks writes as the list's ids joined by commas;
	 * isItInYourBooks and readYourBooksLocally read it back.
	 */
	public static final String USER_PREFERENCE = "USER_BOOK_LIST";
	
	/**
	 * Null until init, getYourBooks or readBooks creates it; copy-on-write, so loops such as
	 * commaSeperatedList or getBook walk a snapshot while API callbacks add or remove books.
	 */
	public static CopyOnWriteArrayList<Book> yourBooks = null;
	/**
	 * readBooks skips its work only when this is true and the list exists; forceRead clears it to
	 * make readBooks run again.
	 */
	private static boolean hasRead = false; // used to prevent unneeded calls if db guaranteed empty
	/**
	 * Ids looked up by isInListenHistory for books that are neither free nor purchased; nothing in
	 * this class adds to it.
	 */
	public static ArrayList<Integer> listenHistory = new ArrayList<Integer>();

	/**
	 * After loading a null list, returns a copy of whatever readBooks left, or null if the list is
	 * still null; each call builds a new HashSet, so changing the result leaves the shared list
	 * alone.
	 */
	public static HashSet<Book> HMIgetYourBookList()
	{
		if (yourBooks == null)
		{
			readBooks();
			if (yourBooks != null)
			{
				return new HashSet<Book>(yourBooks);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return new HashSet<Book>(yourBooks);
		}
	}

	public static boolean addBook(Book b)
	{
		// Without show, a new book is appended to the end of the list.
		return addBook(b, false);
	}

	/**
	 * Returns true when b is already saved or was added, and false for null or when the unlimited
	 * limit refuses it; show puts b at index 0, or moves it there if the list already holds it.
	 */
	public static boolean addBook(Book b, boolean show)
	{
		L.stacktrace("Adding book");
		if (b == null)
		{
			return false;
		}

		// Membership is checked against the saved id preference, not the in-memory list, so a book
		// whose id was saved returns here before any database, image or download step runs.
		if (isItInYourBooks(b))
		{
			return true;
		} else
		{
			boolean isUnlimitedUser = AudiobooksApp.getAppInstance().isUnlimitedCustomer();

			// Unlimited customers already holding two or more books get an error; for example,
			// with 2 books a third is refused.
			if (isUnlimitedUser && !isInYourBooks(b) && getBookCount() > 1)
			{
				Alerts.displayError(AudiobooksApp.getAppInstance().getString(R.string.unlimited_limit_message));
				return false;
			}
		}

        b.updateIsPurchased(); // if they are not in your books, have a fresh calc.
		// The book is written to the local database and linked to the current customer before the
		// in-memory list changes.
		DatabaseHandler.getInstance().addBook(b, true);
		DatabaseHandler.addBook(AudiobooksApp.getAppInstance().getCustomerId(), b);
		ImageHelper.persistImageFile(b);
		cacheBookLength(b);

		// The list can hold b even when the preference did not; then only the reorder and save
		// happen, with no broadcast or download start.
		if (yourBooks.contains(b))
		{
			if(show)
			{
				yourBooks.remove(b);
				yourBooks.add(0, b);
				saveBooks();
			}
			return true;
		}

		if (show)
		{
			yourBooks.add(0, b);
		} else
		{
			yourBooks.add(b);
		}

		// Old files are moved before the downloader starts, so a partial file in the old directory
		// lands where the new download expects it.
		transitionOldFile(b);

		broadcastYourBook(b, true);

		saveBooks();
		// Only one downloader is started from here; when one is already active, b is not passed to
		// it by this method.
		if (AudiobookDownloader.getActiveDownloader() == null)
		{
			L.iT("TJDOWN", "addBook starting a downloader");
			AudiobookDownloader.startDownload(b, false);
		}
		return true;
	}

	public static final String ACTION_ADD_BOOK = "ADDED_BOOK";
	public static final String ACTION_REMOVE_BOOK = "REMOVED_BOOK";

	/**
	 * Sends an app-wide broadcast carrying the book under the extra "book"; the intent names no
	 * component, so every receiver registered for the action gets it.
	 */
	private static void broadcastYourBook(Book b, boolean add)
	{
		Intent intent = new Intent();
		intent.setAction(add ? ACTION_ADD_BOOK : ACTION_REMOVE_BOOK);
		intent.putExtra("book", b);
		AudiobooksApp.getAppInstance().sendBroadcast(intent);
	}

	/**
	 * Stores the duration under "length_<id>" only while no value of 1 or more is stored, and only
	 * for positive durations; e.g. id 1234 with 3600 seconds and nothing stored writes length_1234
	 * = 3600.
	 */
	public static void cacheBookLength(Book b)
	{
		if (b.getDurationInSeconds() > 0)
		{
			if (AudiobooksApp.getAppInstance().getIntPreference("length_" + b.getBookId()) < 1)
			{
				AudiobooksApp.getAppInstance().setIntPreference("length_" + b.getBookId(), b.getDurationInSeconds());
			}
		}
	}

	/**
	 * A zero or negative position or id is dropped, so an existing bookmark is never reset to 0
	 * through this method.
	 */
	public static void cacheBookmark(int bookId, int seekPos)
	{
		if (seekPos > 0 && bookId > 0)
		{
			AudiobooksApp.getAppInstance().setIntPreference("bookmark_" + bookId, seekPos);
		}
	}

	public static void cacheBookmark(Book b, int timestamp)
	{
		if (timestamp > 0 && b != null)
		{
			cacheBookmark(b.getBookId(), timestamp);
		}
	}

	/**
	 * Behaves exactly like the two-argument form; isCurrent does not change what is stored.
	 */
	public static void cacheBookmark(Book b, int timestamp, boolean isCurrent)
	{
		cacheBookmark(b, timestamp);
	}

	/**
	 * NOTE: does NOT CHECK IF IN YOUR BOOKS.
	 * true if the user account allows us to stream book w/o adding to yourbooks even
	 * NOT INCLUDING CHECK FOR CELL NETWORK
	 *
	 * a null book is logged and gives false
	 */
	public static boolean canQuickStream(Book b)
	{
		L.iT("TJCREDIT", "canQuickStream");
		AudiobooksApp app = AudiobooksApp.getAppInstance();
		if(b == null)
		{
			L.stacktrace("Null book to cQS?");
		}
		else if(app.isLoggedIn())
		{
			// Logged-in credit users may stream any book while active, otherwise only free books;
			// logged-in users without credits always get false.
			if(app.isCreditUser())
			{
				if (app.isActiveUser())
				{
					return true;
				}
				if(b.getIsFree())
				{
					return true;
				}
			}
		}
		else if(b.getIsFree())
		{
			return true;
		}

		return false;
	}

	/**
	 * Joins the ids in list order and drops the trailing comma; e.g. ids 1234 and 5678 give
	 * "1234,5678", and an empty list gives "".
	 */
	public static String commaSeperatedList()
	{
		StringBuilder sb = new StringBuilder();

		for (Book b : yourBooks)
		{
			sb.append(b.getBookId());
			sb.append(',');
		}
		String booksList = "";
		if (sb.length() > 0)
		{
			booksList = sb.substring(0, sb.length() - 1);
		}

		return booksList;
	}

	/**
	 * Only forwards to showCreditUseDialog with the same arguments.
	 */
	public static void displayAddCreditsDialog(final Book b,final Runnable runnable)
	{
		showCreditUseDialog(b, runnable);
	}

	/**
	 * Shows an OK/Cancel dialog and, on OK, redeems a credit for b through V2_REDEEM_CREDIT;
	 * success adds the book at the front and runs runnable.
	 */
	public static void displayCreditRedemption(final Book b, final ParentActivity a, String dialogTitle, String message, final Runnable runnable)
	{
		L.iT("TJCREDIT", "YBH.displayCreditRedemption");

		boolean isUnlimitedUser = AudiobooksApp.getAppInstance().isUnlimitedCustomer();

		// Same unlimited-customer rule as addBook, checked before any dialog appears.
		if (isUnlimitedUser && getBookCount() > 1 && !isInYourBooks(b))
		{
			Alerts.displayError(AudiobooksApp.getAppInstance().getString(R.string.unlimited_limit_message));
			return;
		}
		
		ParentActivity.getCurrentInstance();
		// Playback of b is paused before redeeming, since success replaces the book's media
		// information.
		if (b.equals(MediaPlayerService.getBook()))
		{
			MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);
		}

		String okString = AudiobooksApp.getAppInstance().getString(R.string.ok);
		String cancelString = AudiobooksApp.getAppInstance().getString(R.string.cancel);

		ImprovedStyleDialog.createMultipleChoiceDialog(a, dialogTitle, message,
				new CharSequence[] {okString, cancelString}, 0, new ImprovedStyleDialog.DialogListener()
	{
		@Override
		public boolean onDialogAction(CharSequence string, int position, int data)
		{
			// Only position 0 (OK) fires the request; Cancel or any other choice just returns
			// false.
			switch (position)
			{
				case (0): // yes
				{
					ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
					parms.add(new BasicNameValuePair("bookId", "" + b.getBookId()));
					L.iT("TJCREDIT", "Making YBH - V2_REDEEM_CREDIT");
					APIRequest.connect(APIRequests.V2_REDEEM_CREDIT).withPostParameters(parms)
							.setIsSecure(true).showSpinner(a)
							.fire(new APIWaiter()
							{
								@Override
								public void executionCompleted(@NonNull String returnCode, @NonNull JSONObject data, boolean fromCache, String code)
								{
									// A reply without a status counts as a failure.
									String status = data.optString("status", "failure");
									String errMsg = null;
									int promptCount = 0;
									if(status.equals("success"))
									{
										L.iT("TJCREDIT", "success");
										int bookmark = 0;

										try
										{
											JSONObject creditData = data.getJSONObject("data");
											String mediaURL = creditData.getString("mediaUrl");
											String downloadURL = creditData.getString("downloadUrl");
											// If "data" or any of these keys is missing, the
											// exception skips the update, bookmark stays 0, and
											// doBookmark and addBook still run below.
											bookmark = creditData.getInt("lastPlayed");
											b.updateMediaInformation(mediaURL, downloadURL, bookmark);
											MediaPlayerService.addNewStreamingUrlEntry(b, mediaURL);

										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
										MediaPlayerService.doBookmark(b, bookmark);


										// show is true, so the redeemed book moves to the top of
										// the list.
										addBook(b, true);

										L.toast(AudiobooksApp.getStringFromIdentifier("book_added_part_1")
												+ b.getMainTitle() + AudiobooksApp.getStringFromIdentifier("book_added_part_2"));
										if (runnable != null)
										{
											runnable.run();
										}
									}
									else
									{
										L.iT("TJCREDIT", "fail");
										try
										{
											JSONObject creditData = data.getJSONObject("data");
											// Falls back to the dialog's own message when the
											// server sends none; if "data" itself is missing,
											// errMsg stays null.
											errMsg = creditData.optString("message", message);
											// Defaults to -1; only exactly 1 opens the add-credits
											// dialog, any other value shows errMsg.
											promptCount = creditData.optInt("promptInstaCredit", -1);
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
										if (promptCount == 1)
										{
											displayAddCreditsDialog(b, runnable);
										}
										else
										{
											Alerts.displayError(errMsg);
										}
									}
								}

								@Override
								public void executionError(@NonNull String errorReason, int returnCode)
								{
									// A connection type of 0 is taken as offline and picks the
									// no-internet message.
									if (AudiobooksApp.getAppInstance().getConnectionType() == 0)
									{
										Alerts.displayError(AudiobooksApp.getStringFromIdentifier("cant_redeem_credit_no_internet"));
									}
									else
									{
										Alerts.displayError(AudiobooksApp.getStringFromIdentifier("cant_redeem_credit_other_problem"));
									}
								}
							});
				}
				return false;
			}

			return false;

		}
	}).show();
	}

	public static void forceRead()
	{
		hasRead = false;
		readBooks();
	}

	/**
	 * Linear search by id; on a null list it starts a read and returns null even if that read
	 * would find the book.
	 */
	public static Book getBook(int id)
	{
		if (yourBooks == null)
		{
			readBooks();
			return null;
		} else
		{
			for (Book b : yourBooks)
			{
				if (b.getBookId() == id)
				{
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Counts through the list; a negative or too-large position gives null.
	 */
	public static Book getBookAtPosition(int position)
	{
		Book book = null;

		if (yourBooks != null)
		{
			int count = 0;

			for (Book b : yourBooks)
			{
				if (count == position)
				{
					book = b;
					break;
				}

				count++;
			}
		}

		return book;
	}

	public static int getBookCount()
	{
		if (yourBooks == null)
		{
			return 0;
		}

		return yourBooks.size();
	}

	/**
	 * Reads the value written by cacheBookmark under "bookmark_<id>".
	 */
	public static int getBookmark(Book b)
	{
		return AudiobooksApp.getAppInstance().getIntPreference("bookmark_" + b.getBookId());
	}

	public static int getCachedBookLength(int bookId)
	{
		return AudiobooksApp.getAppInstance().getIntPreference("length_" + bookId);
	}

	/**
	 * Unlike HMIgetYourBookList, returns null whenever the list was null, after starting a read.
	 */
	public static HashSet<Book> getYourBookList()
	{
		if (yourBooks == null)
		{
			readBooks();
			return null;
		} else
		{
			return new HashSet<Book>(yourBooks);
		}
	}

	/**
	 * get the book list, creating an empty one if there is none yet.
	 *
	 * @return list of YourBooks
	 */
	public static CopyOnWriteArrayList<Book> getYourBooks()
	{
		if (yourBooks == null)
		{
            yourBooks = new CopyOnWriteArrayList<Book>();
		}
		return yourBooks;
	}

	/**
	 * basic setup functions 
	 **/
	public static void init()
    	{
        	// The list is replaced with an empty one first, so readYourBooksLocally always reloads
        	// from the database instead of returning early.
        	yourBooks = new CopyOnWriteArrayList<Book>();
        	readYourBooksLocally();
        	retrieveListenHistory();
        	forceRead();           // get the full book list
    	}
	
	/**
	 * The "1 Credit/month" subscription is never at the limit; any other type, null included, is
	 * at the limit with two or more books.
	 */
	public static boolean isAtBookLimit()
	{
		boolean atLimit = false;
		AudiobooksApp app = AudiobooksApp.getAppInstance();
		
		String subType = app.getSubscriptionType();

		if("1 Credit/month".equals(subType))
		{
			atLimit = false;
		}
		else if(getBookCount() > 1)
		{
			atLimit = true;
		}
		return atLimit;
	}

	/**
	 * Free or purchased books answer from the book's own flag; other books are looked up by id in
	 * listenHistory, and give false when it is null.
	 */
	public static boolean isInListenHistory(Book b)
	{
		if (listenHistory == null)
		{
			if (b.getIsFree() || b.getIsPurchased())
			{
				return b.getHasListened();
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (b.getIsFree() || b.getIsPurchased())
			{
				return b.getHasListened();
			}
			else
			{
				return listenHistory.contains(b.getBookId());
			}
		}
	}

	public static boolean isInYourBooks(Book b)
	{
		if(yourBooks != null)
		{
			return yourBooks.contains(b);
		}
		else return false;
	}

	/**
	 * Wrapping in commas matches whole ids only: saved "1234,5678" becomes ",1234,5678,", which
	 * contains ",1234," but not ",123,". A null or empty preference gives false.
	 */
	public static boolean isItInYourBooks(Book b)
	{
		String bookString = AudiobooksApp.getAppInstance().getStringPreference(USER_PREFERENCE);
		if(bookString != null && !"".equals(bookString))
		{
			String wrappedList = ","+ bookString + ",";
			String regexStr = "(^|,)" + b.getBookId() + "(,|$)";
			return wrappedList.contains(","+ b.getBookId() + ",");
		}
		return false;
	}

	private static void readBooks()
	{
        	if (hasRead && (yourBooks != null))
        	{
        		return;
        	}
        	// An empty preference only ensures a list and saves "". Ids are parsed in
        	// readYourBooksLocally; the books of the customer's library (the login's existingBooks)
        	// are fetched with booklist/library and added.
        	hasRead = true;
		String existing = AudiobooksApp.getAppInstance().getStringPreference("EXISTING_BOOKS");
		// The server fetch happens only when logged in with a non-empty EXISTING_BOOKS; results
		// arrive later, and each book goes through addBook, which also saves and broadcasts.
		if (AudiobooksApp.getAppInstance().isLoggedIn() && existing != null && existing.length() > 0)
		{
			APIRequest.connect(APIRequests.V2_GET_LIBRARY_BOOKS).setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
					.fire(new APIWaiter()
			{
				@Override
				public void executionCompleted(@NonNull String returnCode, @NonNull JSONObject data, boolean fromCache, String code)
				{
					try
					{
						JSONObject books = data.getJSONObject("data").getJSONObject("books");
						// Keys are walked in sorted order, and addBook without show appends, so
						// the fetched books keep that order at the end of the list.
						Iterator<String> keys = ParentActivity.getSortedIterator(books.keys());
						while (keys.hasNext())
						{
							addBook(new Book(books.getJSONObject(keys.next()), AudiobooksApp.getAppInstance().getImageBaseUrl()));
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void executionError(@NonNull String errorReason, int returnCode)
				{
				}
			});
		}
		// An empty or missing saved list only guarantees a list object and rewrites the preference
		// from it.
		String list = AudiobooksApp.getAppInstance().getStringPreference(USER_PREFERENCE);
		if (list == null || list.equals(""))
		{
			if (yourBooks == null)
			{
				yourBooks = new CopyOnWriteArrayList<Book>();
			}
			saveBooks();
			return; // nothing to do
		}
	}
	//read in your books from sqlite
	private static void readYourBooksLocally(){
		// Ensures a list exists; one that already holds books is left alone, so only an empty list
		// is filled from the database.
		getYourBooks();
		if(yourBooks != null && yourBooks.size() > 0)
        	{
			return;
		}
        if(yourBooks == null)
        {
			yourBooks = new CopyOnWriteArrayList<Book>();
		}

		String bookIds =  AudiobooksApp.getAppInstance().getStringPreference(USER_PREFERENCE);
		L.iT("TJYBH", "bookIds = " + bookIds);
		// With no saved preference there is nothing to load, and the read counts as done.
		if (bookIds == null)
		{
			hasRead = true;
			return;
		}

		// translate the books from a comma seperated list to a list of books

		List<String> bookIdList = Arrays.asList(bookIds.split(","));
		for(String bid : bookIdList)
		{
			if(bid.length() >= 4)  /// legacy absolute bad database entry!  assume that book ids are > 1000
            		{
                		// Integer.valueOf throws NumberFormatException for a non-numeric entry of
                		// four or more characters; ids the database doesn't know return null and
                		// are skipped.
                		Book b = DatabaseHandler.getInstance().getBook(Integer.valueOf(bid));
				transitionOldFile(b);
                		if(b != null)
				{
                    			yourBooks.add(b);
                    			DatabaseHandler.addBook(AudiobooksApp.getAppInstance().getCustomerId(), b);
                			}
            		}
        	}
	}
	
	private static void retrieveListenHistory()
	{
	}

	/**
	 * Removes b and saves, stops or clears player state for it, deletes its download, resets its
	 * stored percent and stops an active download of it; broadcasts only when the list held it.
	 */
	public static boolean removeBook(Book b)
	{
		if (b == null)
		{
			return false;
		}

		boolean ret = false;
		
		if (yourBooks != null)
		{
			ret = yourBooks.remove(b);
			String books = AudiobooksApp.getAppInstance().getStringPreference(USER_PREFERENCE);
			// Saved right away, so isItInYourBooks stops matching the removed id.
			saveBooks();

			if (b.equals(MediaPlayerService.getBook()))
			{
				MediaPlayerService.stopPlayer();
			}

			// If b was the last played book, player references, the saved playing-book preferences
			// and the now-playing bar are cleared so the player does not reopen a removed book.
			if (b.equals(MediaPlayerService.getPreviouslyPlayedBook()))
			{
				MediaPlayerService.setUserBook(null);
				ParentActivity.getCurrentInstance().hidePlayer();
				AudiobooksApp.getAppInstance().removePreference("playingBook");
				AudiobooksApp.getAppInstance().removePreference("latest_book");
				MediaPlayerService.setCurrentBook(null);
				(ParentActivity.getCurrentInstance().findViewById(R.id.now_playing_include)).setVisibility(View.GONE);
			}

			AudiobookDownloader.deleteBook(b);
			AudiobooksApp.getAppInstance().setIntPreference("bookpercent_"+b.getBookId(), 0);
			if (AudiobookDownloader.getActiveDownloader() != null)
			{
				// Compared by id, so a different Book instance for the same id still stops the
				// download.
				if (AudiobookDownloader.getActiveDownloader().getBook().getBookId() == b.getBookId())
				{
					AudiobookDownloader.getActiveDownloader().stopCurrentDownload();
				}
			}
		}
		else
		{
			// With no list, a read is started and nothing is removed, so false is returned.
			readBooks();
			ret = false;
		}

		if (ret)
		{
			broadcastYourBook(b, false);
		}
		
		return ret;
	}

	/**
	 * Request one more credit for the book and run r once it has been added
	 */
	public static void requestCredit(Book b, Runnable r)
	{
		// A status of "success" runs r, and "failure" or a missing status shows errMsg; any other
		// status does nothing.
		APIRequest.addCredits(1, b, new APIWaiter()
		{
			@Override
			public void executionCompleted(@NonNull String returnCode, @NonNull JSONObject data, boolean fromCache, String code)
			{
				L.iT("TJCREDIT", data.toString());
				String status = data.optString("status", "failure");
				String errMsg = "";
				try
				{
					JSONObject creditData = data.getJSONObject("data");
					// Server message if present, otherwise a generic string; if "data" is missing,
					// errMsg stays "".
					errMsg = creditData.optString("message", AudiobooksApp.getStringFromIdentifier("error_adding_credit"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				if(status.equals("success"))
				{
					L.iT("TJCREDIT", "credit added successfully");
					if(r != null)
					{
						r.run();
					}
				}
				else if(status.equals("failure"))
				{
					L.errorToast(errMsg);
				}
			}

			@Override
			public void executionError(String errorReason, int returnCode)
			{
				L.errorToast(AudiobooksApp.getStringFromIdentifier("error_while_trying_to_add_credits"));
			}
		});
	}

	/**
	 * Overwrites the preference with the current list order; does nothing while the list is null.
	 */
	private static void saveBooks()
	{
		if (yourBooks != null)
		{
			AudiobooksApp.getAppInstance().setStringPreference(USER_PREFERENCE, commaSeperatedList());
		}
	}
	
	/**
	 * On the positive choice, requests a credit at once if instacredit is enabled; otherwise
	 * builds a second dialog offering to turn it on, which enables the preference and then
	 * requests the credit.
	 */
	public static void showCreditUseDialog(final Book b, final Runnable runnable)
	{
		L.iT("TJCREDIT", "showCreditUseDialog");
		String positiveString = AudiobooksApp.getAppInstance().getString("dialog_credits_positive");
		String negativeString = AudiobooksApp.getAppInstance().getString("dialog_credits_negative");

		ParentActivity a = ParentActivity.getCurrentInstance();
		String titleString = AudiobooksApp.getAppInstance().getString("dialog_credits_title");
		String messageString = AudiobooksApp.getAppInstance().getString("dialog_credits_message");
		
		ImprovedStyleDialog.createMultipleChoiceDialog(a, titleString, messageString,
				new String[] {positiveString, negativeString}, 2,
				new ImprovedStyleDialog.DialogListener()
		{
			@Override
			public boolean onDialogAction(CharSequence string, int position, int data)
			{
				switch (position)
				{
					case (0): // yes
					{
						boolean isCreditEnabled = AudiobooksApp.getAppInstance().getBooleanPreference("instacredit_enabled");
						if (isCreditEnabled)
						{
							requestCredit(b, runnable);
						}
						else
						{
                            		//Dialog not yet enabled
                            			String positiveString = AudiobooksApp.getAppInstance().getString("dialog_turn_on_instacredit_positive");;
                            			String negativeString = AudiobooksApp.getAppInstance().getString("dialog_turn_on_instacredit_negative");;
                            		
                            			ParentActivity a = ParentActivity.getCurrentInstance();
                            			String titleString = AudiobooksApp.getAppInstance().getString("dialog_turn_on_instacredit_title");;
                            			String messageString = AudiobooksApp.getAppInstance().getString("dialog_turn_on_instacredit_message");;
                            		
                            			ImprovedStyleDialog.createMultipleChoiceDialog(a, titleString, messageString,
                                    			new String[] {positiveString, negativeString}, 2,
                                    			new ImprovedStyleDialog.DialogListener()
                            			{
                                			@Override
                                			public boolean onDialogAction(CharSequence string, int position, int data)
                                			{
                                    			switch (position)
                                    			{
                                        			case (0): //Turn on instacredit
                                        			{
                                        				// Setting the preference first lets later positive
                                        				// choices in the outer dialog go straight to
                                        				// requestCredit.
                                        				AudiobooksApp.getAppInstance().setBooleanPreference("instacredit_enabled", true);
                                        				requestCredit(b, runnable);
                                        			}
                                        			default:
                                            			break;
                                    			}
									return false;
                                			}
                            			});
						}
					}
					default:
						break;
				}
				return false;
			}
		});


	}

	/**
	 * so we are supposed to transition files from the old location to the new location.
	 *
	 * @param b	book that we are transitioning
	 */
	public static void transitionOldFile(Book b)
	{
		if(b == null) // sorry, can't
		{
			return;
		}

		// Moves "<id>.partial" and then "<id>.mp3" from the old download directory into
		// getDownloadDir(b); each file is moved only if it exists there.
		File bookPartialFile = new File(AudiobooksApp.getAppInstance().getOldDownloadDir(), b.getBookId()
				+".partial");
		if(bookPartialFile.exists())
		{
			File newDirPartialFile = new File (AudiobooksApp.getAppInstance().getDownloadDir(b).getAbsolutePath()+"/"+b.getBookId()+".partial");
			bookPartialFile.renameTo(newDirPartialFile);
		}
		File bookFile = new File(AudiobooksApp.getAppInstance().getOldDownloadDir(), b.getBookId()+".mp3");

		if(bookFile.exists())
		{
			File newDirFile = new File (AudiobooksApp.getAppInstance().getDownloadDir(b).getAbsolutePath()+"/"+b.getBookId()+".mp3");
			bookFile.renameTo(newDirFile);
		}
	}
}
