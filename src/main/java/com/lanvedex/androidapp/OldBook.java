/*
 * Parses one book record from server JSON into display-ready fields and derives strings, JSON maps
 * and related Book objects from them. The constructor unwraps an optional "data" wrapper and keeps
 * that JSON in jsonBook. It then normalises the title, abridgement flag, image URLs, description,
 * actions, sample data, authors and narrators. jsonBook stays the shared state behind parceling,
 * trimming, similar titles and the alternate abridgement, each of which builds new objects by
 * parsing that JSON again. As a result, anything not written back into jsonBook, such as the
 * position or the completeness flag, does not survive those round trips.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldBook implements Parcelable {
	
	/**
	 * -1 marks a book with no id from JSON, as in the no-argument constructor.
	 */
	private int bookId = -1;
	private String title = "";
	/**
	 * Leading article such as "The", prefixed to the title during parsing; the literal text "null"
	 * is treated as empty.
	 */
	private String mArticles = "";
	private String imageUrl = "http://covers.listenshop.example/images/covers/placeholder.jpg";
	private String imageFullUrl = "http://covers.listenshop.example/images/covers/placeholder.jpg";
	private String imageLargeUrl = "http://covers.listenshop.example/images/covers/placeholder.jpg";;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private String description = "";
	private boolean mIsFree;
	/**
	 * Filled only through addAuthor; the joined display form is cached separately in
	 * mAuthorsString.
	 */
	private ArrayList<String> mAuthors = new ArrayList<String>();
	private ArrayList<String> narrators = new ArrayList<String>();
	private float avgRating = 0.0f;
    private float narratorRating;
    private int numRatings;
	/**
	 * Maps action names such as "sample", "continue" and "listenAgain" to URLs; addAction
	 * overwrites an existing key, which lets a custom sample replace the plain one.
	 */
	private HashMap<String, String> bookActions = new HashMap<String, String>();
	private String friendlyUrl = "";
	private JSONArray reviews;
	/**
	 * The unwrapped source JSON; it is shared by reference, so changes made through getJSON,
	 * setBookmarkSeconds or getTrimmedJSON also reach later parcels.
	 */
	private JSONObject jsonBook = new JSONObject();
	private int bookmarkOffsetSeconds = 0;
	private boolean isAbridged = false;
	private boolean isSaved = false;
	private boolean isSample = true;
	private boolean isCompleteInfo;
	private int totalSeconds;
	private int mNumCredits = 1;
	private String creditMessage;
	private JSONObject actionsObject = null;
	/**
	 * Prefix joined to image paths that contain no "//"; it is parcelled with the JSON so rebuilt
	 * books resolve paths the same way.
	 */
	private String imageBaseUrl = "";

	private String streamUrl = "";
	/**
	 * Seconds; the default of 180 applies unless a custom sample reports its own duration.
	 */
	private int sampleDuration = 180;
	private ArrayList<OldBook> similarTitles = new ArrayList<OldBook>();
	/**
	 * Cache for getAuthorsString; the empty string means it has not been built yet.
	 */
	private String mAuthorsString = "";
	private boolean isPremium = false;
	private int mPosition = 0;
	
	private String mAlternateAbridgement = null;
	private int mAlternateBookId = 0;

	/**
	 * Builds a placeholder entry with no parsed data: id -1, title "See All" and an empty
	 * jsonBook.
	 */
	public OldBook() {	
		bookId = -1;
		title = "See All";
		mAuthorsString = "";
        creditMessage = "";
	}
	
	public OldBook(JSONObject bookJSON) {
		this(bookJSON,AudiobooksApp.getAppInstance().getImageBaseUrl());
	}
	
	/**
	 * The whole parse runs inside one try, so a JSONException from a required field (bookId or
	 * title) stops parsing there and leaves every later field at its default.
	 */
	public OldBook(JSONObject bookJSON, String baseUrl) {
		
		creditMessage = "";
		
		// Accepts either the bare book object or one wrapped as {"data": {...}}, so jsonBook
		// always holds the inner object.
		if (bookJSON.optJSONObject("data") != null) {
			bookJSON = bookJSON.optJSONObject("data");
		}
		
		jsonBook = bookJSON;
		imageBaseUrl = baseUrl;
		
		try {
			
			try {
				avgRating = (float) bookJSON.getDouble("avgRating");
			} catch (JSONException e) {
				//Fall back to "rating" when "avgRating" is missing
				avgRating = (float) bookJSON.optDouble("rating", 0);
			}
			
			narratorRating =  (float) bookJSON.optDouble("narratorRating", 0);
			
			bookId = bookJSON.getInt("bookId");				
			title = StringEscapeUtils.unescapeXml(bookJSON.getString("title"));		

			mArticles = bookJSON.optString("articles", "");
			numRatings = bookJSON.optInt("numRatings");

            creditMessage = bookJSON.optString("creditMessage", AudiobooksApp.getStringFromIdentifier("dialog_confirm_credit_purchase"));
			
			if ("null".equals(mArticles)) mArticles="";
			
			if (!mArticles.equals("")) {
				// For example, articles "The" and title "Hobbit" give "The Hobbit".
				title = mArticles + " " + title;
			}
			

			// Three independent sources can mark the book abridged: "Version" equal to "Abridged",
			// "abridged" equal to 1, or a lowercase "version" matching case-insensitively; the
			// first one that matches wins.
			if (bookJSON.optString("Version") != null && bookJSON.optString("Version").equals("Abridged")) { 
                isAbridged = true;
            }
			if (!isAbridged) {
				isAbridged = (bookJSON.optInt("abridged") == 1);
			}

            //Also check the lowercase "version" field for "abridged".
            if (!isAbridged && bookJSON.optString("version", "unabridged").equalsIgnoreCase("Abridged")) {
                isAbridged = true;
            }
			
			mAlternateAbridgement = bookJSON.optString("alternateAbridgement");
			if (mAlternateAbridgement != null) {
				// A value below 1, the default, makes getAlternateAbridgement return null.
				mAlternateBookId = bookJSON.optInt("altAbridgementBookId",0);
			}
			
			imageUrl = bookJSON.optString("imageUrl", "");
			if (imageUrl.contains("//")) {
				//Protocol-relative image urls get an "http:" prefix; absolute ones are kept as they are
				String scheme = imageUrl.startsWith("//") ? "http:" : "";
				imageFullUrl = scheme + bookJSON.optString("imageFullUrl", imageUrl);
				imageLargeUrl = scheme + bookJSON.optString("imageLargeUrl",imageUrl);
				imageUrl = scheme + imageUrl;
			} else {
				imageFullUrl = imageBaseUrl + bookJSON.optString("imageFullUrl", imageUrl);
				imageLargeUrl = imageBaseUrl + bookJSON.optString("imageLargeUrl",imageUrl);
				imageUrl = imageBaseUrl + imageUrl;
			}
			reviews = bookJSON.optJSONArray("reviewInfo");
			// An explicit "totalSeconds" wins; otherwise "duration" is parsed as h:mm:ss or mm:ss.
			// That parse is evaluated in either case, because it is an argument.
			totalSeconds = bookJSON.optInt("totalSeconds",hhmmssToInt(bookJSON.optString("duration")));

			imageWidth = bookJSON.optInt("imageWidth");
			imageHeight = bookJSON.optInt("imageHeight");
			isPremium = bookJSON.optBoolean("isPremium", false);
			
			try {
				//The description may be URL-encoded; fall back to the raw text if decoding fails.
				String urlDecodedDescription = URLDecoder.decode(bookJSON.optString("description"), "UTF-8");
				description = AudiobooksApp.unescape(urlDecodedDescription);
			} catch (Exception e) {
				description = AudiobooksApp.unescape(bookJSON.optString("description",""));		
			}

			
			friendlyUrl = bookJSON.optString("friendlyUrl");
			bookmarkOffsetSeconds = bookJSON.optInt("bookmarkOffsetSeconds");
			mNumCredits = bookJSON.optInt("numCredits", 1);

			mIsFree = bookJSON.optBoolean("isFree", false);
			actionsObject = bookJSON.optJSONObject("actions");		
			
			// Only keys present with non-null values become actions, so a missing key leaves no
			// entry rather than a null one.
			if (actionsObject != null) {
				if (!actionsObject.isNull("sample")) {
					addAction("sample", actionsObject.getString("sample"));
				}
				if (!actionsObject.isNull("signup")) {
					addAction("signup", actionsObject.getString("signup"));
				}
				if (!actionsObject.isNull("continue")) {
					addAction("continue", actionsObject.getString("continue"));
				}				
				if (!actionsObject.isNull("listenAgain")) {
					addAction("listenAgain", actionsObject.getString("listenAgain"));
				}
				isSaved = actionsObject.optBoolean("saved");
			}
			
			JSONObject sampleJson = bookJSON.optJSONObject("sampleData");
			
			if (sampleJson != null) {
				JSONObject customSampleJson = sampleJson.optJSONObject("customSample");
				if (customSampleJson != null) {
					// A custom sample URL replaces the plain sample action; if the custom entry
					// has no mp3url, the existing sample URL is kept.
					addAction("sample",customSampleJson.optString("mp3url",getAction("sample")));
					sampleDuration = customSampleJson.optInt("reportedDuration", sampleDuration);
			
				}
				// Any sampleData object, even one without a custom sample, marks the record as
				// complete.
				isCompleteInfo = true;
			}
		    
		    if (bookJSON.opt("authorNames") == null) {
		    	mAuthorsString = bookJSON.optString("authorNames",null);
		    } else if (bookJSON.opt("authorNames") instanceof JSONArray) {
				JSONArray authorsArray = bookJSON.getJSONArray("authorNames"); 
				//authors may be nested inside an inner array.
				if (authorsArray.optJSONArray(0) != null) {
					authorsArray = authorsArray.getJSONArray(0);
				}
				for (int i = 0; i < authorsArray.length(); i++) {
					addAuthor(authorsArray.getString(i));
				}
		    } else if (bookJSON.opt("authorNames") instanceof String) {
		    	addAuthor(bookJSON.optString("authorNames"));
		    }
		    
		    
	    	// "narrators" takes priority; "narratorNames" is read only when it is absent, and only
	    	// that form is unwrapped when nested.
	    	JSONArray narratorsArray = bookJSON.optJSONArray("narrators");
	    	
	    	if (narratorsArray == null) {
	    		narratorsArray = bookJSON.optJSONArray("narratorNames");
		    	
		    	if (narratorsArray != null && narratorsArray.optJSONArray(0) != null) {
		    		narratorsArray = narratorsArray.optJSONArray(0);
		    	}
	    	} 
	    	
	    	
	    	// This is the last parsing step, so returning early skips nothing else.
	    	if (narratorsArray == null) return;
			for (int i = 0; i < narratorsArray.length(); i++) {
				addNarrator(narratorsArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Converts the old book JSONObject to the current one
	 */
	public JSONObject createNewBookObject() {
		// Keys are renamed to the newer schema. Abridged and saved flags become the strings
		// "1"/"0", while isFreeBook is an int. Date and media fields are fixed empty placeholders,
		// and isPurchased is always "1".
		JSONObject finalObject = new JSONObject();
		
		try {
			finalObject.put("bookId", getBookId());
			if (isAbridged) {
				finalObject.put("abridged", "1");
			} else {
				finalObject.put("abridged", "0");
			}
			finalObject.put("duration", getTotalSeconds());
			finalObject.put("durationReadable", getTotalSeconds() + "");
			finalObject.put("title", getTitle());
			finalObject.put("numberOfReviews", getNumRatings());
			finalObject.put("author", getAuthorsString());
			finalObject.put("narrator", getNarratorsString());
			if (getIsFree()) {
				finalObject.put("isFreeBook", 1);
			} else {
				finalObject.put("isFreeBook", 0);
			}
			finalObject.put("synopsis", getDescription());
			finalObject.put("publicationDateLong", "");
			finalObject.put("publicationDateShort", "");
			finalObject.put("coverUrl", getImageFullUrl());
			finalObject.put("thumbnailUrl", getImageUrl());
			finalObject.put("rating", getAvgRating());
			if (isSaved()) {
				finalObject.put("isSaved", "1");
			} else {
				finalObject.put("isSaved", "0");
			}
			finalObject.put("isPurchased", "1");
			finalObject.put("mediaUrl", "");
			finalObject.put("downloadUrl", "");
			// This takes the larger of the locally stored bookmark and the server offset.
			finalObject.put("lastPlayed", getLatestBookmarkSeconds());

			/**
			 * Empty arrays
			 * */
			JSONArray emptyArray = new JSONArray();
			finalObject.put("authorArray", emptyArray);
			finalObject.put("authorLinks", emptyArray);
			finalObject.put("narratorArray", emptyArray);
			finalObject.put("narratorLinks", emptyArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return finalObject;
	}
	
	public static @NonNull ArrayList<Book> getBooksFromJSON(JSONArray books) {
		
		ArrayList<Book> bookArray = new ArrayList<Book>();
		
		// Each element is parsed on its own; an element that throws is skipped, so the list can be
		// shorter than the input.
		for (int i = 0; i < books.length(); i++) {
			try {
				bookArray.add(new Book(books.getJSONObject(i), AudiobooksApp.getAppInstance().getImageBaseUrl()));
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return bookArray;
	}

	public static @NonNull ArrayList<Book> getBooksFromJSON(JSONObject bookJSON) {
		ArrayList<Book> bookArray = new ArrayList<Book>();
	
		try {
			// Reads the "data" array; if it is missing, the exception is swallowed and an empty
			// list is returned.
			bookArray = getBooksFromJSON(bookJSON.getJSONArray("data"));
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return bookArray;
	}
	
	public JSONObject getConciseBookJSON() {
		
		JSONObject cBook = new JSONObject();
		
		try {
			String shortDescription = description;
			// Descriptions over 130 characters are cut to their first 128, so 131 characters give
			// 128 while 130 stay whole.
			if (description != null && description.length() > 130) {
				shortDescription = description.substring(0, 128);;
		}
			cBook.put("title", title)
				.put("authors", getAuthorsString())
				.put("description", shortDescription)
				.put("bookId", bookId)
				.put("imageUrl", imageUrl)
				.put("imageLargeUrl",imageLargeUrl)
				.put("imageFullUrl",imageFullUrl);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return cBook;

    }
	
	/**
	 * "1:02:03" gives 3723 and "02:03" gives 123. Any other number of segments gives 0, and so
	 * does a segment that is not a whole number, e.g. "1:02:03.5".
	 */
	private int hhmmssToInt(String hhmmss) {
		// Null gives 0, the same as an unparsable value.
		if (hhmmss == null) return 0;
		
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		
		String[] timeSegments = hhmmss.split(":");
		try {
			if (timeSegments.length == 3) {
				hours = Integer.parseInt(timeSegments[0]);
				minutes = Integer.parseInt(timeSegments[1]);
				seconds = Integer.parseInt(timeSegments[2]);
			} else if (timeSegments.length == 2) {
				minutes = Integer.parseInt(timeSegments[0]);
				seconds = Integer.parseInt(timeSegments[1]);
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		
		return hours * 3600 + minutes * 60 + seconds;
	}
	
	/**
	 * Switches this object to the other abridgement in place. It flips the flag and zeroes the
	 * duration, after which getTextDuration returns "".
	 */
	private void setAlternateBookId(int newBookId) {
		this.bookId = newBookId;
		isAbridged = !isAbridged;
		totalSeconds = 0;
	}

	
	private void startMediaPlayerService(Context context, String sourceUrl, int startingPoint) {
		Intent playIntent;
		
		playIntent = new Intent(context, MediaPlayerService.class);
		playIntent.putExtra("sourceUrl", sourceUrl);
		// The book travels as a Parcelable, so the service receives a copy rebuilt from the JSON
		// and base URL.
		playIntent.putExtra("book", this);
		playIntent.putExtra("startingPoint", startingPoint);
		playIntent.putExtra("isLocalFile", false);
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction("com.lanvedex.androidapp.MediaPlayerService_ACTION");
		
		context.startService(playIntent);
	}
	
	public void addAction(String actionKey, String actionURL) {
		bookActions.put(actionKey, actionURL);
	}
	
	public void addAuthor(String author_name) {
		mAuthors.add(author_name);
	}
		
	public void addNarrator(String narrator_name) {
		narrators.add(narrator_name);
	}

	/**
	 * If element 0 is itself an array it is used as the list; otherwise the exception is ignored
	 * and the outer array is read. The parameter shadows the field, but addNarrator writes to the
	 * field list. Entries that fail to read are skipped.
	 */
	public void addNarrators(JSONArray narrators) {
		try {
			narrators = narrators.getJSONArray(0);
		} catch (Exception e) {}
		
		for (int i = 0; i < narrators.length(); i++) {
			try {
				addNarrator(narrators.getString(i));
			} catch (JSONException e) {}
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void dropCoverIntoImageView(Activity activity, int resourceId) {
		ImageHelper.loadIntoImageView(activity, getImageUrl(), resourceId);
	}
	
	public void dropCoverIntoImageView(Context context, ImageView imageView) {
		ImageHelper.loadIntoImageView(context, getImageUrl(), imageView);
	}
	
	public void dropCoverIntoImageView(Fragment fragment, int resourceId) {
		ImageHelper.loadIntoImageView(fragment, getImageUrl(), resourceId);
	}
	
	public void dropFullCoverIntoImageView(Activity activity, int resourceId) {
		ImageHelper.loadIntoImageView(activity, getImageFullUrl(), resourceId);
	}
	
	public void dropFullCoverIntoImageView(Context context, ImageView imageView) {
		ImageHelper.loadIntoImageView(context, getImageFullUrl(), imageView);
	}
	
	public void dropFullCoverIntoImageView(Fragment fragment, int resourceId) {
		ImageHelper.loadIntoImageView(fragment, getImageFullUrl(), resourceId);
	}
	
	/**
	 * Books are equal when their ids match; a non-OldBook argument fails the cast and gives false.
	 */
	public boolean equals(Object other) {
		if (other == null) return false;
		try {
			return (this.getId() == ((OldBook) other).getId());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getAction(String actionKey) {
		return bookActions.get(actionKey);
	}

	public Book getAlternateAbridgement() {
		//Create an alternate book
		if(mAlternateBookId < 1) {
			return null;
		} else {
			try {
				// The JSON is copied through a toString round trip so this book's stored JSON
				// stays unchanged. The copy gets the alternate id and the opposite "abridged"
				// value.
				return new Book(new JSONObject(jsonBook.toString()).put("bookId", mAlternateBookId).put("abridged", isAbridged ? "0" : "1"));
			} catch (JSONException e) {
				return null;
			}
		}
	}
	
	
	public String getArticles() {
		return mArticles;
	}
	
	public int getAuthorCount() {
		return mAuthors.size();
	}
	
	
	public ArrayList<String> getAuthors() {
		return mAuthors;
	}

	public String getAuthorsString() {
		if ("".equals(mAuthorsString)) {
			// At most two names are joined. For example, [A, B, C] gives "A, B ... and others".
			// Once the string is non-empty it is cached, so later addAuthor calls do not change
			// it.
			for (int i = 0; i < (mAuthors.size() > 2 ? 2 : mAuthors.size()); i++) {
				mAuthorsString += (i > 0 ? ", " : "") + mAuthors.get(i);
			}
			if (mAuthors.size() > 2) {
				mAuthorsString +=  " ... and others";
			}
		}
		return mAuthorsString;
	}

	public float getAvgRating() {
		return avgRating;
	}

	public int getBookId() {
		return bookId;
	}
	
	public String getCreditMessage() {
		return creditMessage;
	}
	
	public String getDescription() {
		return description;
	}

	public String getDuration() {
		// totalSeconds is multiplied by 1000 before formatting, so the formatter receives
		// milliseconds.
		return TimeConstants.secondsToHMS(totalSeconds * 1000, true);
	}

	public String getFriendlyUrl() {
		return friendlyUrl;
	}
	
	public boolean getHasListened() {
		if (bookActions.containsKey("listenagain") || bookActions.containsKey("continue") || bookmarkOffsetSeconds > 0) {
			return true;
		} 
		return false;
	}

	public int getId() {
		return bookId;
	}
	
	public String getImageFullUrl() {
		return imageFullUrl;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getImageLargeUrl() {
		return imageLargeUrl;
	}
	
	public String getImageUrl() {	
		return imageFullUrl;
    }

	public int getImageWidth() {
		return imageWidth;
	}

	public boolean getIsFree() {
		return mIsFree;
	}

	public boolean getIsPremium() {
		return isPremium;
	}

	public JSONObject getJSON() {			
		return jsonBook;
	}
	public int getLatestBookmarkSeconds() {
		// The local value is read from the int preference "bookmark_<bookId>". For example, a
		// preference of 120 and a server offset of 300 give 300.
		return Math.max(AudiobooksApp.getAppInstance().getIntPreference("bookmark_" + bookId),bookmarkOffsetSeconds);
	}
	
	public String getListTitle() {
		if (isAbridged) {
			// For abridged books the subtitle is dropped, so "Foo: Bar" becomes "[Abridged] Foo".
			return "[Abridged] " + getMainTitle();
		} else {
			return getTitle();
		}
	}

	public String getMainTitle() {
		if (title == null) {
			L.e("Null title " + bookId);
			return "";
		}
		// The text before the first colon is the main title, so "Foo: Bar" gives "Foo".
		if (title.contains(":")) {
			return title.substring(0,title.indexOf(":"));
		} else {
			return title;
		}
	}
	
	public int getNarratorCount() {
		return narrators.size();
	}
	
	public float getNarratorRating() {
		return narratorRating;
	}
	
	public String getNarratorsString() {
		String narratorsString = "";
		// Unlike authors, this string is rebuilt on each call, and its overflow suffix comes from
		// a string resource.
		for (int i = 0; i < (narrators.size() > 2 ? 2 : narrators.size()); i++) {
			narratorsString += (i > 0 ? ", " : "") + narrators.get(i);
		}
		if (narrators.size() > 2) {
			narratorsString += AudiobooksApp.getStringFromIdentifier("author_and_others");
		}
		return narratorsString;
	}
	
	public int getNumCredits() {
		return mNumCredits;
	}

	public int getNumRatings() {
		return numRatings;
	}

	public int getPosition() {
		return mPosition;
	}

	public String getPseudoImageUrl() {
		if (getPseudoSynccastMediaName() != null) {
			// For example, a sample URL reducing to "abc" gives the base URL plus
			// "images/thumbs/abc.jpg".
			return TextUtils.join("",
					new String[] {AudiobooksApp.getAppInstance().getImageBaseUrl(),
							"images/thumbs/",
							getPseudoSynccastMediaName(),
							".jpg"
							});
		} else {
			return imageUrl;
		}
	}
	
	
	public String getPseudoSynccastMediaName() {
		if (bookActions.get("sample") != null) {
			// Strips the fixed download prefix and ".mp3" from the sample URL; a URL with a
			// different prefix keeps that prefix in the result.
			return bookActions.get("sample").replace("http://downloads.listenshop.example/FREEDL_chime/", "").replace(".mp3", "");
		} else {
			return null;
		}
	}
	
	public JSONArray getReviews() {
		return reviews;
	}

	public String getSample() {
		return getAction("sample");
	}
	
	/**
	 * Returns sample duration in milliseconds
	 * @return sample duraction in milliseconds
	 */
	public int getSampleDuration() {
		// For example, the default 180 seconds gives 180000.
		return sampleDuration * 1000;
	}
	
	/**
	 * returns sample duration in seconds.
	 */
	public int getSampleDurationSeconds() {
		return sampleDuration;
	}
	
	public @NonNull ArrayList<Book> getSimilarTitles() {
		ArrayList<Book> books;
		JSONArray similarTitlePayload = jsonBook.optJSONArray("similarTitles");
		if (similarTitlePayload != null) {
			// The list is read from the stored JSON on each call and is not taken from the
			// similarTitles field.
			books = getBooksFromJSON(similarTitlePayload);
		} else {
			books = new ArrayList<Book>();
		}
		return books;
	}

	public String getSubtitle() {
		if (title.contains(":")) {
			// Removes the main title and its colon, then trims, so "Foo: Bar" gives "Bar".
			return title.replace(getMainTitle() + ":","").trim();
		} else {
			return "";
		}
	}

	/**
	 * Returns text of duration eg. 2 hours and 23 minutes.
	 */
	public String getTextDuration() {
		if (totalSeconds < 1) return "";
		int secs = totalSeconds;
		
		long hours = secs/3600;
		// Leftover seconds are dropped. For example, 8580 seconds give 2 hours and 23 minutes;
		// 3599 give 0 hours and 59 minutes, shown as the minutes part alone; 45 give an empty
		// string.
		long minutes = (secs-(3600*hours))/60;
		String oHours = "";
		String oMinutes = "";
		String oHoursAndMinutes = "";

		if (hours > 0) {
			oHours = hours + " " + AudiobooksApp.getStringFromIdentifier("hours");
		}
		if (minutes > 0) {
			oMinutes = minutes + " " + AudiobooksApp.getStringFromIdentifier("minutes");
		}

		if (hours > 0 && minutes > 0) {
			oHoursAndMinutes = " " + AudiobooksApp.getStringFromIdentifier("and") + " ";
		}

		return oHours + oHoursAndMinutes + oMinutes;
	}
	
	public String getTitle() {
		return title;
	}

	public int getTotalSeconds() {
		return totalSeconds;
	}
	
	/** Return a book object built from the trimmed JSON **/
	public OldBook getTrimmedBook() {
		// The new book is parsed from the trimmed JSON, so review and similar-title data are
		// absent from it.
		return new OldBook(getTrimmedJSON(), imageBaseUrl);
	}
	
	public JSONObject getTrimmedJSON() {
		// This is the same object as jsonBook, so the removals below also change this book's
		// stored JSON.
		JSONObject trimmedBook = jsonBook;
		
		try {
			// These three steps act only when the stored JSON still contains a "data" object;
			// otherwise the exception is swallowed.
			jsonBook.getJSONObject("data").remove("reviewInfo");
		} catch (JSONException je) {}
		
		try { 
			jsonBook.getJSONObject("data").remove("similarTitles");
		} catch (JSONException je) {}
		
		try {
			String description = jsonBook.getJSONObject("data").getString("description");
			// Descriptions over 150 characters are cut to their first 140.
			if (description != null && description.length() > 150) {
				jsonBook.getJSONObject("data").put("description",description.substring(0,140));
			}
		} catch (Exception e) {}
		
		
		jsonBook.remove("reviewInfo");
		jsonBook.remove("similarTitles");
		
		return trimmedBook;
	}
	
	public int hashCode() {
		// Uses the same id that equals compares, so equal books hash alike.
		return this.getId();
	}
	
	public boolean isAbridged() {
		return isAbridged;
	}
	
	public boolean isCompleteInfo() {
		return isCompleteInfo;
	}
	
	public boolean isSaved() {
		return isSaved;
	}
	
	public void setBookmarkSeconds(int bookmarkSeconds) {
		bookmarkOffsetSeconds = bookmarkSeconds;
		try {
			// Writes the value into jsonBook as well, so a copy rebuilt from a parcel keeps the
			// new offset.
			getJSON().put("bookmarkOffsetSeconds", bookmarkSeconds);
		} catch (Exception e) {};
	}

	public void setIsCompleteInfo(boolean isCompleteInfo) {
		this.isCompleteInfo = isCompleteInfo;
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	public String toString() {
		return title;
	}
	
	public void writeToParcel(Parcel parcel, int flags) {
        // Only the JSON and the base URL are written; every other field is rebuilt from them by
        // parsing, and the order must match createFromParcel.
        parcel.writeString(jsonBook.toString());
        parcel.writeString(imageBaseUrl);
        
    }
	
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel in) {
			String bookJson = in.readString();
			String baseUrl = in.readString();
			try {
				// The two strings are read in the order writeToParcel wrote them; JSON that fails
				// to parse yields null.
				return new Book(new JSONObject(bookJson),baseUrl);
			} catch (JSONException je) { return null;}
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};
}
