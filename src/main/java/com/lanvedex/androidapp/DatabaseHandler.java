/*
 * Keeps the app's local SQLite store. It holds a catalogue of book JSON keyed by book id, a
 * per-customer book list with bookmarks and a current-book flag, notification messages with read
 * and archive flags, and a cache of server action results keyed by action plus sorted post
 * parameters with an expiry time. Most entry points are static and reach one shared instance,
 * created lazily with the application context, and one writable handle is reused through the
 * overridden getWritableDatabase. Some book writes are queued on Timer threads and land about 100
 * ms later, so a read made right after addBook may not see the row yet. Message changes are
 * mirrored to the server through APIRequest calls as they are stored or flagged.
 */
package com.lanvedex.androidapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

	public final static int SORT_TYPE_MOST_RECENT_FIRST = 1;
	public final static int SORT_TYPE_MOST_RECENT_LAST = 2;

	// Database Version
	private static final int DATABASE_VERSION = 13;
	// Database Name
	private static final String DATABASE_NAME = "Audiobooks";

	// Cache table name
	private static final String TABLE_CACHE = "cache";
	private static final String FIELD_ID = "id";
	private static final String FIELD_ACTION = "action";
	private static final String FIELD_POST_PARAMS = "post_params";
	private static final String FIELD_TS_ENTERED = "ts_entered";
	private static final String FIELD_TS_EXPIRES = "ts_expires";
	private static final String FIELD_CONTENT = "content";
	/**
	 * Null until the first getWritableDatabase call opens it; after that every call returns this
	 * same handle.
	 */
	SQLiteDatabase mWritableDB;
	/**
	 * Used by getPostString to order parameters by name before they are joined into a cache key.
	 */
	private final PostParamsComparator postParamsComparator;
	/**
	 * Shared instance, set by getInstance and also by getMessagesForCustomer and putAction when
	 * still null. Static methods such as addBook(String, Book) and getMessagesCount read it
	 * directly, so one of those must have run first.
	 */
	private static DatabaseHandler currentInstance = null;

	// Read/archive filter values for message queries.
	public final static int CONDITION_WHERE_TRUE = 1;
	public final static int CONDITION_WHERE_FALSE = 0;
	/**
	 * Any value other than 0 or 1, such as this one, drops the isRead or isArchived condition from
	 * the query entirely.
	 */
	public final static int CONDITION_ALL = -1;

	/**
	 * Only records the helper's name and version; the database file is opened on the first
	 * getWritableDatabase or getReadableDatabase call, which may run onCreate or onUpgrade.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		postParamsComparator = new PostParamsComparator();
		mWritableDB = null;
	}

	/**
	 * Add a book to your book list for the specified customerId
	 * 
	 * @param customerId
	 *            - customerId to add book to. If null, default is "free"
	 * @param book
	 *            - The book to add
	 */
	public static boolean addBook(String customerId, Book book) {
		String id; // Will store the customerId
		// A null or empty customerId is stored under "free", so all anonymous books share one
		// list.
		if (customerId == null)
			id = "free";
		else if ("".equals(customerId))
			id = "free";
		else
			id = customerId;

		// Current timestamp since 1-1-1970 in seconds
		long currentTimestamp = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("timestampAdded", currentTimestamp);
		values.put("customerId", id);
		values.put("bookId", book.getBookId());
		values.put("bookmarkSeconds", book.getBookmarkSeconds());
		// timestampPlayed starts at 0, which puts never-played books after every played book in
		// getBooksForCustomer's DESC ordering.
		values.put("timestampPlayed", 0);
		values.put("bookJSON", book.getJSON().toString());
		values.put("isCurrentBook", 0);
		// The table's key is (customerId, bookId) and CONFLICT_IGNORE is used, so adding the same
		// book twice leaves the first row and its bookmark untouched. insertWithOnConflict then
		// yields -1 and this method returns false.
		long insertId = currentInstance
				.getWritableDatabase()
				.insertWithOnConflict("your_book_list", null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
		return insertId < 0 ? false : true;
	}

	public static void addBooks(final JSONObject json) {
		// Parsing and storing run on a Timer thread after 100 ms, so this returns before any book
		// is written. Each book then goes through addBook(Book), which queues its own insert after
		// another 100 ms.
		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				String imageBaseUrl = AudiobooksApp.getAppInstance()
						.getImageBaseUrl();
				// Books are expected under a "data" array; a missing array and non-object entries
				// are skipped silently.
				JSONArray books = json.optJSONArray("data");
				if (books != null) {
					for (int i = 0; i < books.length(); i++) {
						JSONObject bookObj = books.optJSONObject(i);
						if (bookObj != null) {
							Book book = new Book(bookObj,
									imageBaseUrl);
							DatabaseHandler.getInstance().addBook(book);
						}
					}
				}
			}
		};
		new Timer().schedule(updateTask, 100);
	}

	private static ArrayList<?> cursorToArrayList(Cursor cursor) {
		return null;
	}

	/**
	 * Returns the cached JSON for this action and parameter set, or null when nothing is cached,
	 * the entry has expired or its content does not parse.
	 */
	public static JSONObject getActionJSON(String action, ArrayList<NameValuePair> post_params) {
		return getInstance().getActionResult(action, post_params);
	}

	/**
	 * Query the database for all books for customerId, most recently played
	 * first, then by the date added.
	 * 
	 * @param customerId
	 * @return A list of Books
	 */
	public static CopyOnWriteArrayList<Book> getBooksForCustomer(
			String customerId) {
		CopyOnWriteArrayList<Book> books = new CopyOnWriteArrayList<Book>();
		// Books with a larger timestampPlayed come first (setCurrentBook stamps it), then
		// never-played books (timestampPlayed 0) oldest-added first. Example: books played at 500
		// and 900, plus unplayed books added at 10 and 20, come back as 900, 500, 10, 20.
		Cursor cursor = getInstance()
				.getWritableDatabase()
				.query("your_book_list",
						new String[] { "bookJSON" },
						"customerId=? ",
						new String[] { customerId }, null, null,
						"timestampPlayed DESC, timestampAdded ASC");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Get book JSON from database
				String bookJSONstr = cursor.getString(0);
				// Rows whose JSON does not parse are dropped without logging, so the list can be
				// shorter than the row count.
				try {
					JSONObject bookJSONObj = new JSONObject(bookJSONstr);
					Book book = new Book(bookJSONObj);
					books.add(book);
				} catch (Exception e) {

				}
			} while (cursor.moveToNext());
		}
		return books;
	}

	public static Book getCurrentBook(String customerId) {
		Book currentBook = null;
		// setCurrentBook keeps at most one flagged row per customer, so only the first row is
		// read.
		Cursor cursor = getInstance()
				.getWritableDatabase()
				.query("your_book_list",
						new String[] { "bookJSON" },
						" customerId = ? AND isCurrentBook = 1",
						new String[] { customerId }, null, null, null);
		if (cursor.moveToFirst()) {
			try {
				currentBook = new Book(new JSONObject(cursor.getString(0)));
			} catch (JSONException e) {

			}
		}
		cursor.close();
		return currentBook;
	}

	private static long getCurrentTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	public static DatabaseHandler getInstance() {
		if (currentInstance == null) {
			currentInstance = new DatabaseHandler(AudiobooksApp.getAppInstance()
					.getApplicationContext());
		}
		return currentInstance;
	}

	public static int getMessagesCount(String customerId) {
		// build your query
		String query = "SELECT * FROM notifications"
				+ " WHERE customerId = ?";

		// Counts by loading every notification row for the customer and reading the cursor size;
		// read and archived messages are included.
		Cursor cursor = currentInstance.getWritableDatabase().rawQuery(query,
				new String[] { String.valueOf(customerId) });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public static ArrayList<Message> getMessagesForCustomer(
			String customerId, int read, int archive) {
		ArrayList<Message> messages = new ArrayList<Message>();

		// Incorporate the archive and read values
		String readQuery;
		String archiveQuery;

		// Maps the read filter: 0 adds isRead = 0, 1 adds isRead = 1, and anything else adds
		// nothing. The archive switch below works the same way on isArchived.
		switch (read) {
		case CONDITION_WHERE_FALSE:
			readQuery = " AND isRead = 0 ";
			break;
		case CONDITION_WHERE_TRUE:
			readQuery = " AND isRead = 1 ";
			break;
		default:
			readQuery = "";
			break;
		}

		switch (archive) {
		case CONDITION_WHERE_FALSE:
			archiveQuery = " AND isArchived = 0 ";
			break;
		case CONDITION_WHERE_TRUE:
			archiveQuery = " AND isArchived = 1 ";
			break;
		default:
			archiveQuery = "";
			break;
		}

		if (currentInstance == null) {
			currentInstance = new DatabaseHandler(AudiobooksApp.getAppInstance());
		}
		SQLiteDatabase db = currentInstance.getWritableDatabase();

		// Include query variables in "selection" string
		String selection = "customerId=? " + archiveQuery + readQuery;

		Cursor cursor = db.query(
				"notifications",
				new String[] { "jsonMessage", "timestamp" },
				selection,
				new String[] { customerId }, null, null,
				"timestamp DESC");

		// Newest first by stored timestamp; a row with bad JSON is logged and skipped rather than
		// ending the loop.
		if (cursor != null && cursor.moveToFirst()) {

			do {
				String messageJSONstr = cursor.getString(0);
				int timestamp = cursor.getInt(1);

				try {
					JSONObject messageJSONObj = new JSONObject(messageJSONstr);
					Message message = new Message(messageJSONObj, timestamp);
					messages.add(message);
				} catch (Exception e) {
					L.printStackTrace(e);
				}
			} while (cursor.moveToNext());

		}
		cursor.close();
		return messages;
	}

	/**
	 * Builds the post-parameter half of a cache key. Sorting by name first makes the key
	 * independent of the order in which callers add parameters: [b=2, a=1] becomes "a=1&b=2". Null
	 * yields "", the same key as an empty list. The caller's list is reordered, because
	 * Collections.sort works in place.
	 */
	private String getPostString(ArrayList<NameValuePair> post_params) {
		if (post_params == null) {
			return "";
		}
		Collections.sort(post_params, postParamsComparator);
		String retVal = "";
		if (post_params != null) {
			for (NameValuePair nvp : post_params) {
				retVal += ("".equals(retVal) ? "" : "&")
						+ nvp.getName() + "=" + nvp.getValue();
			}
		}
		return retVal;
	}

	public static long getTimeStamp() {
		return (System.currentTimeMillis() / 1000);
	}

	/**
	 * Stores result for later lookup by getActionJSON with the same action and parameters; it
	 * expires ttl_seconds after now.
	 */
	public static void putAction(String action,
			ArrayList<NameValuePair> post_params, JSONObject result, int ttl_seconds) {
		if (currentInstance == null) {
			currentInstance = new DatabaseHandler(AudiobooksApp.getAppInstance());
		}
		currentInstance.addAction(action, post_params, result, ttl_seconds);
	}

	public static boolean saveMessage(String customerId, String jsonMessage, boolean readDelivery) {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		long timeStamp;

		getCurrentTimestamp();
		Message message;

		try {
			message = new Message(new JSONObject(jsonMessage));
			if (message.getSentDateTimestamp() >= Integer.MAX_VALUE && !readDelivery) {
				return false; // Return false on message with sent date of 2038
								// when not reading from the delivered call.
			}
			// A positive sent date is kept as the timestamp, otherwise the current time is used;
			// the readDelivery branch below overrides both. Example: with a sent date of 1500 and
			// readDelivery false, 1500 is stored; with readDelivery true, the current time is
			// stored.
			if (message.getSentDateTimestamp() > 0) {
				timeStamp = message.getSentDateTimestamp();
			} else {
				timeStamp = getCurrentTimestamp();
			}

			String messageId = Integer.toString(message.getMessageId());
			values.put("messageId", messageId);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		// If the call was from "Get Delivered", set current timestamp
		if (readDelivery) {
			timeStamp = getCurrentTimestamp();
		}
		values.put("timestamp", timeStamp);
		values.put("isArchived", message.getIsArchived());
		values.put("customerId", customerId);
		values.put("isRead", message.getIsRead());
		values.put("jsonMessage", jsonMessage);

		// insert row
		long insertID = db.insert("notifications", null, values);
		// Send delivery receipt to server
		APIRequest.connect("/mobile/setMessageDelivered")
				.addParameter("messageId", Integer.parseInt(message.getMessageId() + "")
						+ "").fire();
		// messageId is the notifications primary key, so saving a message that is already stored
		// makes the insert fail and returns false. The delivery receipt above is sent either way.
		if (insertID > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void setCurrentBook(String customerId, Book book) {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		L.w("Current book : " + book);

		ContentValues values = new ContentValues();
		// Clearing the flag on all of the customer's rows first, then setting it on one row, keeps
		// at most one current book per customer.
		values.put("isCurrentBook", 0);
		db.update("your_book_list", values, "customerId = ?", new String[] {
				customerId });

		// The same ContentValues is reused, and this put replaces the 0, so the second update
		// writes isCurrentBook = 1 plus a fresh timestampPlayed. It only matches a row already in
		// the customer's list; otherwise nothing changes.
		values.put("isCurrentBook", 1);
		values.put("timestampPlayed", getCurrentTimestamp());
		String whereClouse = "customerId = ? AND bookId = ?";
		String whereArgs[] = { customerId, book.getBookId() + "" };
		db.update("your_book_list", values, whereClouse, whereArgs);
	}

	/**
	 * content must be non-null. The cache table's UNIQUE(action, post_params) ON CONFLICT REPLACE
	 * means a second call with the same action and parameters replaces the earlier row and its
	 * expiry. Example: ttl_seconds 300 at time 1000 stores ts_expires 1300.
	 */
	public void addAction(String action, ArrayList<NameValuePair> post_params,
			JSONObject content, int ttl_seconds) {

		SQLiteDatabase db = this.getWritableDatabase();
		long currentTime = this.getCurrentTimestamp();

		ContentValues values = new ContentValues();

		values.put(FIELD_ACTION, action);
		values.put(FIELD_CONTENT, content.toString());
		values.put(FIELD_TS_ENTERED, System.currentTimeMillis() / 1000);
		values.put(FIELD_TS_EXPIRES, currentTime + ttl_seconds);
		values.put(FIELD_POST_PARAMS, getPostString(post_params));

		db.insert(TABLE_CACHE, null, values);
	}

	public void addBook(Book book) {
		addBook(book, false);
	}

	/**
	 * Writes to the your_books catalogue, keyed by bookId: overwrite replaces an existing entry,
	 * otherwise the first stored copy wins. The database handle is taken now, but the insert runs
	 * on a new Timer thread about 100 ms later, and errors there are only printed.
	 */
	public void addBook(final Book book, final boolean overwrite) {
		final SQLiteDatabase db = this.getWritableDatabase();
		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					values.put("bookId", book.getBookId());
					values.put("bookJSON", book.getJSON().toString());
					db.insertWithOnConflict(
							"your_books",
							null,
							values,
							overwrite ? SQLiteDatabase.CONFLICT_REPLACE
									: SQLiteDatabase.CONFLICT_IGNORE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Timer().schedule(updateTask, 100);
	}

	/**
	 * IF NOT EXISTS makes this repeatable; onCreate makes the same table on a fresh database.
	 */
	public void createTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS experience_log (timestamp INTEGER, owner TEXT, log TEXT, loc TEXT)");
	}

	public void deleteActionFromId(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CACHE, FIELD_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * The match is on the exact action and the sorted parameter string, so the parameters must
	 * produce the same getPostString output as when the entry was stored.
	 */
	public JSONObject getActionResult(String action, ArrayList<NameValuePair> post_params) {
		SQLiteDatabase db = this.getReadableDatabase();
		String postString = getPostString(post_params);
		Cursor cursor = db.query(TABLE_CACHE, new String[] { FIELD_ID,
				FIELD_ACTION, FIELD_CONTENT, FIELD_TS_ENTERED, FIELD_TS_EXPIRES },
				FIELD_ACTION + "=? AND " + FIELD_POST_PARAMS + "=?",
				new String[] { action, postString }, null, null, null);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			// Column 4 is ts_expires. An entry stored at 1000 with ttl 60 is returned up to time
			// 1060 and yields null from 1061 on; the expired row stays in the table.
			if (cursor.getInt(4) < getCurrentTimestamp())
				return null;
			JSONObject retVal = null;
			try {
				retVal = new JSONObject(cursor.getString(2));
			} catch (Exception e) {

			}
			cursor.close();
			return retVal;

		} else {
			return null;
		}
	}

	/**
	 * Query database for bookJSON for given bookId
	 * 
	 * @param bookId
	 *            - ID of book
	 * @return - Returns null if not found
	 */
	public Book getBook(int bookId) {
		// Open database
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues val = new ContentValues();

		// Build select statement
		String selection = "bookId = " + bookId;
		boolean convertToMobileBook = true;
		Book retBook = null;
		Cursor cursor = db.query("your_books", new String[] { "bookId",
				"bookJSON" }, selection, null, null, null, null);
		if (cursor.getCount() > 0) {

			// Move to the first row
			cursor.moveToFirst();

			// Get the book JSON
			String jsonStr = cursor.getString(cursor.getColumnIndex("bookJSON"));
			// Book JSON containing "numberOfReviews" is treated as already in the new format;
			// anything else is taken as the older layout and converted.
			if (jsonStr.contains("numberOfReviews")) {
				convertToMobileBook = false;
			}
			if (jsonStr != null) {
				JSONObject obj;
				try {
					// Get object from cursor
					obj = new JSONObject(jsonStr);
					// In the conversion path, OldBook rebuilds the JSON and the result is queued
					// to overwrite the stored row. The returned book is marked as converted, and
					// later calls see the new format once that write lands.
					if (convertToMobileBook) {

						// Create a new OldBook
						OldBook oldBook = new OldBook(obj);

						// Convert the book object to the new format
						obj = oldBook.createNewBookObject();

						// Cache the new formatted Book object back to
						// localStore
						addBook(new Book(obj), true);

						// Return the converted book object
						retBook = new Book(obj, AudiobooksApp
								.getAppInstance().getImageBaseUrl());
						retBook.setIsConvertedFromOldBookObject();
					} else {
						// Return the book Object
						retBook = new Book(obj,
								AudiobooksApp.getAppInstance()
										.getImageBaseUrl());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// close cursor
		cursor.close();
		return retBook;
	}

	/**
	 * Convenience method for performing SQL query to get array of books. Used
	 * when querying arrays of books, so a single call can be made to query
	 * cache bookJSON for all relevant books.
	 * 
	 * @param bookIDs
	 *            - a string of bookIDs to query "bookId IN(" + bookIDs + ")"
	 * @return a set of Books, or empty set if no books were found
	 */
	@SuppressWarnings("unused")
	public HashSet<Book> getBooks(String bookIDs) {
		// Create Books obj to return
		HashSet<Book> books = new HashSet<Book>();

		// Open database
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues val = new ContentValues();

		// Build select statement
		String selection = "bookId IN(" + bookIDs + ")";
		Cursor cursor = db.query("your_books", new String[] { "bookId",
				"bookJSON" }, selection, null, null, null, null);

		// If the cursor found some matches
		if (cursor.getCount() > 0) {

			// Move to the first row
			cursor.moveToFirst();

			// Get the book JSON
			boolean hasEntry = true;
			Book book = null;
			// Each row is parsed on its own; a bad JSON string is printed and skipped, and the
			// loop ends when moveToNext reports no further row.
			do {
				String jsonStr = cursor.getString(cursor
						.getColumnIndex("bookJSON"));
				if (jsonStr != null) {
					JSONObject obj;
					try {
						// Get object from cursor
						obj = new JSONObject(jsonStr);

						// Create book Object to add to set
						if (obj != null) {
							book = new Book(obj, AudiobooksApp
									.getAppInstance().getImageBaseUrl());
							books.add(book);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Move to next cursor
				hasEntry = cursor.moveToNext();

			} while (hasEntry);
		}

		// close cursor
		cursor.close();
		return books;
	}

	/**
	 * Uses the shared instance's handle rather than this one, and builds the Message without a
	 * stored timestamp. Returns null when no row has that messageId or its JSON fails to parse.
	 */
	public Message getMessageFromId(int id) {

		// Set database
		SQLiteDatabase db = currentInstance.getWritableDatabase();

		Message message = null;
		String messageId = id + "";

		// Build select statement and run query
		Cursor cursor = db.query("notifications",
				new String[] { "jsonMessage" },
				"messageID=? ",
				new String[] { messageId },
				null, null, null);

		// Move cursor to first message
		if (cursor.moveToFirst()) {
			// Get string of json from table
			String jsonStr = cursor.getString(0);

			try {
				cursor.close();
				message = new Message(new JSONObject(jsonStr));
			} catch (Exception e) {

			}
		}
		cursor.close();
		return message;
	}

	/**
	 * True only when the stored isArchived value is 1; a missing row for this message and customer
	 * also reads as false.
	 */
	public boolean getMessageIsArchived(int messageID, String customerId) {

		// Build string to query message "isArchived" from cache
		String query = "SELECT isArchived FROM notifications" + " WHERE messageId = '"
				+ messageID + "' AND customerId = ?";

		// Set database
		SQLiteDatabase db = currentInstance.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(customerId) });

		// Move cursor to first (only) row
		if (cursor.moveToFirst()) {
			int isArchived = cursor.getInt(0);
			if (isArchived == 1) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		} else {
			cursor.close();
			return false;
		}

	}

	/**
	 * Same shape as getMessageIsArchived, reading isRead instead; no row gives false.
	 */
	public boolean getMessageIsRead(int messageID, String customerId) {

		// Build string to query message "isRead" from cache
		String query = "SELECT isRead FROM notifications" + " WHERE messageId = '"
				+ messageID + "' AND customerId = ?";

		// Set database
		SQLiteDatabase db = currentInstance.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(customerId) });

		// Move cursor to first (only) row
		if (cursor.moveToFirst()) {
			int isRead = cursor.getInt(0);
			if (isRead == 1) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		} else {
			cursor.close();
			return false;
		}

	}

	/**
	 * Returns the stored seconds value, or 0 when the message is not stored for this customer.
	 */
	public long getMessageTimeStamp(int messageID, String customerId) {

		// Build string to query message "timestamp" from cache
		String query = "SELECT timestamp FROM notifications" + " WHERE messageId = '"
				+ messageID + "' AND customerId = ?";

		// Run query
		SQLiteDatabase db = currentInstance.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(customerId) });
		if (cursor.moveToFirst()) {
			long timestamp = cursor.getLong(0);
			cursor.close();
			return timestamp;
		}
		cursor.close();
		return 0;
	}

	/**
	 * Counts the shared your_books catalogue, not any one customer's list.
	 */
	public int getNumBooks() {
		String cntQuery = "select count(*) from your_books";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(cntQuery, null);
		cursor.moveToFirst();

		int retVal = cursor.getInt(0);
		cursor.close();
		return retVal;

	}

	// Reuse one writable database handle
	@Override
	public SQLiteDatabase getWritableDatabase() {
		if (mWritableDB == null) {
			mWritableDB = super.getWritableDatabase();
		}
		return mWritableDB;
	}

	public void log(String entry) {

	}

	/**
	 * Creates five tables on a fresh database. The first three share one try block, so a failure
	 * there skips the rest of that block and is only printed. The book list and notifications
	 * tables are created outside it, and an error there propagates.
	 */
	public void onCreate(SQLiteDatabase db) {
		
		try {
			String CREATE_BOOK_TABLE = "CREATE TABLE experience_log (timestamp INTEGER, owner TEXT, log TEXT, loc TEXT)";
			db.execSQL(CREATE_BOOK_TABLE);

			CREATE_BOOK_TABLE = "CREATE TABLE your_books (bookId INTEGER PRIMARY KEY, bookJSON TEXT)";
			db.execSQL(CREATE_BOOK_TABLE);
			
			CREATE_BOOK_TABLE = "CREATE TABLE cache("
					+ "id INTEGER PRIMARY KEY,"
					+ "action TEXT,"
					+ "post_params TEXT, ts_entered INTEGER, ts_expires INTEGER, content TEXT, UNIQUE (action, post_params) ON CONFLICT REPLACE)";
	
			db.execSQL(CREATE_BOOK_TABLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		String CREATE_BOOK_TABLE = "CREATE TABLE IF NOT EXISTS your_book_list (timestampAdded INTEGER, timestampPlayed INTEGER, customerId TEXT NOT NULL, bookId TEXT NOT NULL, bookmarkSeconds INTEGER,  bookJSON TEXT, isCurrentBook INTEGER, PRIMARY KEY(customerId, bookId) ON CONFLICT IGNORE)";
		db.execSQL(CREATE_BOOK_TABLE);

		String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS notifications (messageId INTEGER NOT NULL, timestamp INTEGER, customerId TEXT, jsonMessage STRING, isArchived INTEGER, isRead INTEGER, PRIMARY KEY(messageId))";
		db.execSQL(CREATE_NOTIFICATIONS_TABLE);

	}

	/**
	 * Any version change discards the per-customer book lists and stored notifications and
	 * recreates them empty; the your_books catalogue, the cache and experience_log keep their rows
	 * and schema.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS your_book_list");
		db.execSQL("DROP TABLE IF EXISTS notifications");

		// Create new "your books" list 'new' format
		String CREATE_BOOK_TABLE = "CREATE TABLE IF NOT EXISTS your_book_list (timestampAdded INTEGER, timestampPlayed INTEGER, customerId TEXT NOT NULL, bookId TEXT NOT NULL, bookmarkSeconds INTEGER,  bookJSON TEXT, isCurrentBook INTEGER, PRIMARY KEY(customerId, bookId) ON CONFLICT IGNORE)";
		db.execSQL(CREATE_BOOK_TABLE);

		String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS notifications (messageId INTEGER NOT NULL, timestamp INTEGER, customerId TEXT, jsonMessage STRING, isArchived INTEGER, isRead INTEGER, PRIMARY KEY(messageId))";
		db.execSQL(CREATE_NOTIFICATIONS_TABLE);
	}

	/**
	 * Reports the archive to the server before flagging the local row. The local update runs
	 * regardless of the request and changes nothing if the message is not stored for this
	 * customer.
	 */
	public void setMessageIsArchived(int messageID, String customerId) {

		APIRequest.connect("/mobile/setMessageArchived")
			.addParameter("messageId", messageID + "")
			.fire();

		// Build string to query message "isArchived" from cache
		String query = "UPDATE notifications SET "
				+ "isArchived = '1'" + " WHERE customerId = ?"
				+ " AND " + "messageId = '" + messageID + "'";
		

		// Set database and execute query
		SQLiteDatabase db = currentInstance.getWritableDatabase();
		db.execSQL(query, new Object[] { String.valueOf(customerId) });
	}

	/**
	 * Same order as setMessageIsArchived: the server request goes first, then the local isRead
	 * flag is set.
	 */
	public void setMessageIsRead(int messageID, String customerId) {

		APIRequest.connect("/mobile/setMessageRead")
			.addParameter("messageId", messageID + "")
			.fire();
		
		// Build string to query message "isRead" from cache
		String query = "UPDATE notifications SET " + "isRead = '1'"
				+ " WHERE customerId = ?" + " AND " + "messageId = '"
				+ messageID + "'";

		// Set database and execute query
		SQLiteDatabase db = currentInstance.getWritableDatabase();
		db.execSQL(query, new Object[] { String.valueOf(customerId) });
	}

	/**
	 * Orders parameters by name only; Collections.sort is stable, so pairs with the same name keep
	 * the order the caller gave them.
	 */
	class PostParamsComparator implements Comparator<NameValuePair> {
		@Override
		public int compare(NameValuePair lhs, NameValuePair rhs) {

			return lhs.getName().compareTo(rhs.getName());
		}
	}
}
