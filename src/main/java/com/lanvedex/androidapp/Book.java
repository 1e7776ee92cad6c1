/*
 * Turns one book record from the server's JSON into an Android model, and keeps that parsed
 * JSONObject in jsonBook as the state that crosses parcels: writeToParcel writes only its text,
 * and CREATOR parses it again through the JSON constructor. The constructor reads required keys
 * with get* calls, so the first missing key ends parsing and leaves the remaining fields at their
 * defaults. An optional nested alternateAbridgement object is parsed into the inner class.
 * getAlternateAbridgement swaps it with the main media fields in a copy of the JSON and builds a
 * second Book from that copy. Some getters combine stored fields with app preferences,
 * YourBookHelper bookmarks or the running MediaPlayerService. updateIsPurchased and
 * updateMediaInformation write to jsonBook as well, so their changes survive parceling.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Parcelable {

    /**
     * Rebuilds a Book from the single string that writeToParcel wrote. It uses the one-argument
     * constructor, so the image base URL comes from the app instance at unparcel time rather than
     * from the parceled Book.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        public Book createFromParcel(Parcel in) {
            String jsonValue = in.readString();
            try {
                return new Book(new JSONObject(jsonValue));
            } catch (JSONException e) {
                // A string that does not parse as JSON gives a null entry instead of a Book.
                return null;
            }
        }

        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    /**
     * Alternate Abridgement save as JSON in an AlternateAbridgement object
     */
    private class AlternateAbridgement {
        /**
         * Holds the other edition's media fields. The Book constructor fills them from the nested
         * JSON, except isSaved, which keeps the false set below.
         */
        public int bookId;
        public boolean abridged;
        public int lastPlayed;
        public String mediaUrl;
        public String downloadUrl;
        public String narrator;
        public boolean isPurchased;
        public boolean isSaved;
        public String durationReadable;
        public int duration;
        public ArrayList<String> narratorArray;
        public ArrayList<String> narratorLinksArray;

        /**
         * The lists start empty so that the parsing loops can append to them directly.
         */
        private AlternateAbridgement() {
            bookId = -1;
            abridged = false;
            isSaved = false;
            narratorArray = new ArrayList<String>();
            narratorLinksArray = new ArrayList<String>();
        }
    }

    // MARK: - Constructor
    /**
     * Empty default constructor.
     */
    public Book() {
        // Without JSON, bookId keeps the -1 sentinel and both image URLs point at the placeholder
        // cover. familyId keeps its field initializer of -1.
        bookId = -1;
        abridged = false;
        coverUrl = "http://covers.lanvedex.com/images/covers/placeholder.jpg";
        thumbnailUrl = "http://covers.lanvedex.com/images/covers/placeholder.jpg";
        isSaved = false;
        authorArray = new ArrayList<String>();
        authorLinksArray = new ArrayList<String>();
        narratorArray = new ArrayList<String>();
        narratorLinksArray = new ArrayList<String>();
        imageBaseUrl = "";
        isConvertedFromOldBookObject = false;
        alternate = null;
        jsonBook = new JSONObject();
        sampleDuration = 180;   // 3min in seconds
        // Instantiate the instance with default values BUT set the title, author and id
        bookId = -1;
        // The title and author are overwritten last, so toString and getTitle return "See All" for
        // a Book built this way.
        title = "See All";
        author = "";
    }

    /**
     * Constructor that builds the object using a JSON objects. It assumes
     * the current baseimageURL
     * @param bookJSON A JSONObject that stores a single book information
     */
    public Book(JSONObject bookJSON) {
        // Requires AudiobooksApp's instance to exist, because it supplies the current image base
        // URL.
        this(bookJSON,AudiobooksApp.getAppInstance().getImageBaseUrl());
    }

    /**
     * Constructor that builds the object using a JSON object
     * @param baseJSON A JSONObject that stores a single book information
     * @param baseimageURL A String containing the base URL to download the images
     */
    public Book(JSONObject baseJSON,String baseimageURL) {
        // These are the same defaults as in the no-argument constructor. Any field after the first
        // missing required key keeps its value from here.
        bookId = -1;
        abridged = false;
        coverUrl = "http://covers.lanvedex.com/images/covers/placeholder.jpg";
        thumbnailUrl = "http://covers.lanvedex.com/images/covers/placeholder.jpg";
        isSaved = false;
        authorArray = new ArrayList<String>();
        authorLinksArray = new ArrayList<String>();
        narratorArray = new ArrayList<String>();
        narratorLinksArray = new ArrayList<String>();
        imageBaseUrl = "";
        isConvertedFromOldBookObject = false;
        alternate = null;
        jsonBook = new JSONObject();
        sampleDuration = 180;   // 3min in seconds

        this.imageBaseUrl = baseimageURL;

        // Check if the base JSON object has a 'data' key
        JSONObject bookJSON = baseJSON;
        // Unwraps a response envelope: {"data":{...}} is parsed from its inner object, and a bare
        // book object is used as is.
        if (baseJSON.optJSONObject("data") != null)
            bookJSON = baseJSON.optJSONObject("data");

        // Stored before parsing begins, so getJSON and writeToParcel return the raw object even
        // when a required key is missing.
        this.jsonBook = bookJSON;
        try {

            // The opt* reads (familyId, numberOfReviews, isFreeBook, synopsis, rating) fall back
            // to defaults. Every get* read throws JSONException when its key is missing, which
            // jumps to the catch at the end.
            this.familyId = bookJSON.optInt("familyId", 0);
            this.bookId = bookJSON.getInt("bookId");
            // Only the exact string "0" means false. Any other value, such as "1", counts as
            // abridged. The same rule applies to isSaved and isPurchased.
            this.abridged = (bookJSON.getString("abridged").equals("0")) ? false : true;
            this.duration = bookJSON.getInt("duration");
            this.durationReadable = bookJSON.getString("durationReadable");
            // XML entities are resolved, e.g. "&amp;" becomes "&".
            this.title = StringEscapeUtils.unescapeXml(bookJSON.getString("title"));
            this.numberOfReviews = bookJSON.optInt("numberOfReviews", 0);
            this.author = bookJSON.getString("author");
            this.narrator = bookJSON.getString("narrator");
            // Only the value 1 marks a free book. A value of 2, or a missing key, gives false.
            this.isFreeBook = (bookJSON.optInt("isFreeBook",0)==1);

            // try to pass URLDecoder.decode(jsonSynopsis, "UTF-8")
            try {
                // First URL-decodes the synopsis as UTF-8 and then unescapes it. If decoding
                // throws, for example on a stray "%" not followed by hex digits, the undecoded
                // text is unescaped instead.
                this.synopsis = AudiobooksApp.unescape(URLDecoder.decode(bookJSON.optString("synopsis"),"UTF-8"));
            } catch (Exception exc) {
                // In case it fails run the old version
                this.synopsis = AudiobooksApp.unescape(bookJSON.optString("synopsis",""));
            }
            this.publicationDateLong = bookJSON.getString("publicationDateLong");
            this.publicationDateShort = bookJSON.getString("publicationDateShort");
            this.coverUrl = bookJSON.getString("coverUrl");
            this.thumbnailUrl = bookJSON.getString("thumbnailUrl");
            this.rating = (float) bookJSON.optDouble("rating", 0);
            this.isSaved = (bookJSON.getString("isSaved").equals("0")) ? false : true;
            this.isPurchased = (bookJSON.getString("isPurchased").equals("0")) ? false : true;
            this.mediaUrl = bookJSON.getString("mediaUrl");
            this.downloadUrl = bookJSON.getString("downloadUrl");
            this.lastPlayed = bookJSON.getInt("lastPlayed");

            // Each element is cast to String, so the arrays must hold JSON strings. The four
            // arrays are read in order and are all required.
            JSONArray jsonAuthor = bookJSON.getJSONArray("authorArray");
            for(int i=0;i<jsonAuthor.length();i++) {
                this.authorArray.add((String)jsonAuthor.get(i));
            }

            JSONArray jsonAuthorLinks = bookJSON.getJSONArray("authorLinks");
            for(int i=0;i<jsonAuthorLinks.length();i++) {
                this.authorLinksArray.add((String)jsonAuthorLinks.get(i));
            }

            JSONArray jsonNarrator = bookJSON.getJSONArray("narratorArray");
            for(int i=0;i<jsonNarrator.length();i++) {
                this.narratorArray.add((String)jsonNarrator.get(i));
            }

            JSONArray jsonNarratorLinks = bookJSON.getJSONArray("narratorLinks");
            for(int i=0;i<jsonNarratorLinks.length();i++) {
                this.narratorLinksArray.add((String)jsonNarratorLinks.get(i));
            }

            // Process alternative abridgement
            JSONObject alternateJSON = null;
            // A missing or non-object alternateAbridgement throws here. That leaves alternateJSON
            // null, and the constructor returns at the check below.
            try {
                alternateJSON = bookJSON.getJSONObject("alternateAbridgement");
            } catch (JSONException exc) {
                // alternate abridgement is absent
                this.alternate = null;
            }

            if (alternateJSON == null)
                return;

            // alternate is assigned before its keys are read. If a later key is missing, the Book
            // keeps a partly filled alternate and isAlternateAbridgementAvailable returns true.
            this.alternate = new AlternateAbridgement();
            this.alternate.bookId = alternateJSON.getInt("bookId");
            this.alternate.abridged = (alternateJSON.getString("abridged").equals("0")) ? false : true;
            // The narrator keys carry the alternate's own edition as a prefix. An alternate with
            // abridged "1" is read from abridgedNarrator, abridgedNarratorArray and
            // abridgedNarratorLinks; with "0", from the unabridged* keys.
            final String abridgementKey = (this.alternate.abridged==true) ? "abridged" : "unabridged";
            this.alternate.duration = alternateJSON.getInt("duration");
            this.alternate.durationReadable = alternateJSON.getString("durationReadable");
            this.alternate.narrator = alternateJSON.getString(abridgementKey+"Narrator");
            this.alternate.isPurchased = (alternateJSON.getString("isPurchased").equals("0")) ? false : true;
            this.alternate.mediaUrl = alternateJSON.getString("mediaUrl");
            this.alternate.downloadUrl = alternateJSON.getString("downloadUrl");
            this.alternate.lastPlayed = alternateJSON.getInt("lastPlayed");

            JSONArray jsonAlternateNarrator = alternateJSON.getJSONArray(abridgementKey+"NarratorArray");
            for(int i=0;i<jsonAlternateNarrator.length();i++) {
                this.alternate.narratorArray.add((String) jsonAlternateNarrator.get(i));
            }

            JSONArray jsonAlternateNarratorLinks = alternateJSON.getJSONArray(abridgementKey+"NarratorLinks");
            for(int i=0;i<jsonAlternateNarratorLinks.length();i++) {
                this.alternate.narratorLinksArray.add((String) jsonAlternateNarratorLinks.get(i));
            }



        } catch (JSONException exc) {
            // Parsing stops at the first failure, but the half-filled Book is still returned to
            // the caller.
            exc.printStackTrace();
        }
    }

    // MARK: - Utils

    /**
     * This method allows to create an array of books from
     * an existing array of JSONBooks
     * @param jsonBooks A JSONArray of small book objects
     * @return An array of book objects
     */
    public static @NonNull ArrayList<Book> getBooksFromJSON(JSONArray jsonBooks) {
        // Each element is built on its own, and an element that is not a JSON object is skipped. A
        // book with missing keys is still added, because the constructor handles its own
        // JSONException. jsonBooks must not be null.
        ArrayList<Book> result = new ArrayList<Book>();
        for (int i=0; i < jsonBooks.length(); i++) {
            try {
                Book book = new Book(jsonBooks.getJSONObject(i), AudiobooksApp.getAppInstance().getImageBaseUrl());
                result.add(book);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return result;
    }

    /**
     * This method allows to create an array of books from
     * an existing JSONObject containing a JSONArray of books at 'data' key
     * @param jsonObjectBook A JSONObject containing a book list
     * @return An array of book objects
     */
    public static @NonNull ArrayList<Book> getBooksFromJSON(JSONObject jsonObjectBook) {
        ArrayList<Book> result = new ArrayList<Book>();

        try {
            // A missing or non-array "data" key gives an empty list rather than null.
            JSONArray books = jsonObjectBook.getJSONArray("data");
            return getBooksFromJSON(books);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when no alternate was parsed. Otherwise it returns a new Book for the other
     * edition, and this Book is left unchanged.
     */
    public Book getAlternateAbridgement() {
        if (alternate == null)
            return null;


        // Otherwise swap the main values with the alternate abridgement ones
        // in a clone of the current JSONObject and return a new object
        JSONObject clone = null;
        try {
            // The copy is made by serializing and reparsing, so the puts below never touch
            // this.jsonBook.
            clone = new JSONObject(jsonBook.toString());
            JSONObject cloneAlternateJSON = clone.getJSONObject("alternateAbridgement");

            // Example: the main edition is unabridged and the alternate abridged. The main
            // narrator comes from abridgedNarrator, and the old main narrator is stored as
            // unabridgedNarrator. When the new Book parses the swapped JSON, its alternate is
            // unabridged, so it looks up exactly those unabridged* keys.
            final String originalAbridgementKey = (alternate.abridged==true) ? "unabridged" : "abridged";
            final String alternateAbridgementKey = (alternate.abridged==true) ? "abridged" : "unabridged";

            // ------------------------ VALUES REPLACED MANUALLY
            int tmpBookId = clone.getInt("bookId");
            // Each pair is a three-step swap through a temporary value. Swapping the copy again
            // would restore the original values.
            clone.put("bookId", cloneAlternateJSON.getInt("bookId"));
            cloneAlternateJSON.put("bookId", tmpBookId);
            // ------------------------
            String tmpAbridged = clone.getString("abridged");
            clone.put("abridged", cloneAlternateJSON.getString("abridged"));
            cloneAlternateJSON.put("abridged",tmpAbridged);
            // ------------------------
            int tmpDuration = clone.getInt("duration");
            clone.put("duration", cloneAlternateJSON.getInt("duration"));
            cloneAlternateJSON.put("duration",tmpDuration);
            // ------------------------
            String tmpdurationReadable = clone.getString("durationReadable");
            clone.put("durationReadable", cloneAlternateJSON.getString("durationReadable"));
            cloneAlternateJSON.put("durationReadable",tmpdurationReadable);
            // ------------------------
            String tmpNarrator = clone.getString("narrator");
            clone.put("narrator", cloneAlternateJSON.getString(alternateAbridgementKey+"Narrator"));
            cloneAlternateJSON.put(originalAbridgementKey+"Narrator", tmpNarrator);
            // ------------------------
            String tmpisPurchased = clone.getString("isPurchased");
            clone.put("isPurchased", cloneAlternateJSON.getString("isPurchased"));
            cloneAlternateJSON.put("isPurchased",tmpisPurchased);
            // ------------------------
            String tmpMediaUrl = clone.getString("mediaUrl");
            clone.put("mediaUrl", cloneAlternateJSON.getString("mediaUrl"));
            cloneAlternateJSON.put("mediaUrl",tmpMediaUrl);
            // ------------------------
            String tmpDownloadUrl = clone.getString("downloadUrl");
            clone.put("downloadUrl",cloneAlternateJSON.getString("downloadUrl"));
            cloneAlternateJSON.put("downloadUrl",tmpDownloadUrl);
            // ------------------------
            String tmpIsSaved = clone.getString("isSaved");
            clone.put("isSaved",cloneAlternateJSON.getString("isSaved"));
            cloneAlternateJSON.put("isSaved",tmpIsSaved);
            // ------------------------
            JSONArray tmpNarratorArray = clone.getJSONArray("narratorArray");
            clone.put("narratorArray", cloneAlternateJSON.getJSONArray(alternateAbridgementKey+"NarratorArray"));
            cloneAlternateJSON.put(originalAbridgementKey + "NarratorArray", tmpNarratorArray);
            // ------------------------
            JSONArray tmpNarratorLinks = clone.getJSONArray("narratorLinks");
            clone.put("narratorLinks", cloneAlternateJSON.getJSONArray(alternateAbridgementKey+"NarratorLinks"));
            cloneAlternateJSON.put(originalAbridgementKey+"NarratorLinks", tmpNarratorLinks);

            // remove the alternate abridgement's old narrator keys
            cloneAlternateJSON.remove(alternateAbridgementKey + "NarratorLinks");
            cloneAlternateJSON.remove(alternateAbridgementKey + "NarratorArray");

            clone.put("alternateAbridgement",cloneAlternateJSON);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        // The new Book keeps this Book's image base URL rather than the app's current one.
        return new Book(clone,this.imageBaseUrl);
    }

    //
    // MARK: Members
    //

    /* ---------------------------- Base attributes ------------------------------ */
    private int familyId = -1;

    private int bookId;

    public int getBookId() {
        return bookId;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    private String author;

    public String getAuthor() {
        return author;
    }

    private  int duration;

    public int getDurationInSeconds() {
        return duration;
    }

    private String durationReadable;

    public String getDurationInReadable( ) {
        return durationReadable;
    }

    private String synopsis;

    public String getDescription() {
        return synopsis;
    }

    private String coverUrl;

    public String getCoverUrl() {
        return coverUrl;
    }

    private String thumbnailUrl;

    private boolean isFreeBook;

    private boolean isPurchased;

    private String publicationDateLong;

    private String publicationDateShort;

    private boolean abridged;

    private boolean isSaved;

    private String mediaUrl;

    private String downloadUrl;

    private int lastPlayed;

    private boolean isConvertedFromOldBookObject;

    /**
     * Base URL used to download the images.
     */
    private String imageBaseUrl;

    /**
     * Sample duration in seconds.
     */
    private int sampleDuration;

    private ArrayList<String> authorArray;
    private ArrayList<String> authorLinksArray;
    private ArrayList<String> narratorArray;
    private ArrayList<String> narratorLinksArray;

    public ArrayList<String> getAuthorArray() {
        return authorArray;
    }
    public ArrayList<String> getAuthorsLinksArray() {
        return authorLinksArray;
    }
    public ArrayList<String> getNarratorArray() {
        return narratorArray;
    }
    public ArrayList<String> getNarratorsLinksArray() {
        return narratorLinksArray;
    }

    private float rating;
    private int numberOfReviews;

    public float getRating() {
        return rating;
    }

    public int getNumRatings() {
        return numberOfReviews;
    }

    /**
     * Rounds half up, so 3.5 becomes 4 and 3.49 becomes 3.
     */
    public int getAvgRating() {
        return Math.round(rating);
    }

    public int getNumCredits() {return 1; }

    private JSONObject jsonBook;

    public JSONObject getJSON() {
        return jsonBook;
    }

    /**
     * Package-private. It is null when the JSON had no alternateAbridgement object.
     */
    AlternateAbridgement alternate;

    public boolean isAlternateAbridgementAvailable() {
        return (alternate==null) ? false : true;
    }

    private String narrator;

    public String getNarrator() {
        return narrator;
    }

    public boolean isAbridged() {
        return abridged;
    }
    /**
     * Kept in memory only; it is not in jsonBook, so it is lost when the Book is parceled.
     */
    private int position;
    public int getPosition() { return position; }
    public void setPosition(int mPos) { position = mPos; }
    /**
     * Saved when either the parsed field is true or the preference "isSaved_<bookId>" (for example
     * isSaved_42) holds exactly "1". A missing preference counts as not saved.
     */
    public boolean isSaved() {
        boolean saved = false;
        // Check both the field and the stored preference
        String isSavedString = AudiobooksApp.getAppInstance().getStringPreference("isSaved_"+bookId);
        boolean isSavedPreference = (isSavedString!=null) ? (isSavedString.equals("1") ? true : false) : false;
        if (!isSaved && !isSavedPreference) {
            saved = false;
        } else {
            saved = true;
        }
        return saved;
    }
    public boolean isCompleteInfo() { return true; }
    public boolean isConvertedFromOldBookObject() {
        return isConvertedFromOldBookObject;
    }
    public void setIsConvertedFromOldBookObject() {
        isConvertedFromOldBookObject = true;
    }
    public boolean isOldBookData() { return false; }
    public boolean getIsPremium() { return false; }

    // Title special requirements
    public String getMainTitle() {
        // Returns the text before the first colon, so "Dune: Part One" gives "Dune". A null title
        // is logged and gives an empty string.
        if (title == null) {
            L.e("Null title " + bookId);
            return "";
        }
        if (title.contains(":"))
            return title.substring(0, title.indexOf(":"));
        return title;
    }
    public String getSubtitle() {
        // Removes every occurrence of main title plus colon and trims the rest, so "Dune: Part
        // One" gives "Part One" and "A: B: C" gives "B: C".
        if (title != null && title.contains(":")) {
            return title.replace(getMainTitle()+":","").trim();
        }
        return "";
    }
    public String getListTitle() {
        return getTitle();
    }
    // Simple getters and setters
    public String getFriendlyUrl() { return "www.google.com"; }
    public boolean getIsFree() { return isFreeBook; }
    public boolean getIsPurchased() { return isPurchased; }

    public void updateIsPurchased() {
        // Also written into jsonBook, so parceled copies and getAlternateAbridgement copies see
        // the purchase.
        isPurchased = true;
        try {
            jsonBook.put("isPurchased","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public int getSampleDurationSeconds() {
        // Purchased or free books report sampleDuration, refreshed from the player's milliseconds
        // when a MediaPlayerService instance exists: 5400000 ms gives 5400. Other books report the
        // full duration.
        if (isPurchased || isFreeBook ) {
            if (MediaPlayerService.currentInstance != null) {
                sampleDuration = MediaPlayerService.currentInstance.getMediaPlayerDuration() / 1000;
                return sampleDuration;
            } else {
                return sampleDuration;
            }
        } else {
            return duration;
        }
    }

    /**
     * The same choice as above, returned in milliseconds. The player value is cut to whole seconds
     * first, so 5400999 ms gives 5400000. duration*1000 exceeds the int range above 2147483
     * seconds.
     */
    public int getSampleDuration() {
        if (isPurchased || isFreeBook ) {
            if (MediaPlayerService.currentInstance != null) {
                sampleDuration = MediaPlayerService.currentInstance.getMediaPlayerDuration()/1000;
                return sampleDuration * 1000;
            } else {
                return sampleDuration * 1000;
            }
        } else {
            return duration*1000;
        }
    }
    public String getMediaUrl() {
        return mediaUrl;
    }
    public String getDownloadUrl() {
        return downloadUrl;
    }
    public int getLatestBookmarkSeconds() {
        // Takes the larger of the stored preference "bookmark_<bookId>" and the server's
        // lastPlayed: a preference of 120 and lastPlayed of 300 give 300.
        int bookmarkPreference = AudiobooksApp.getAppInstance().getIntPreference("bookmark_" + bookId);
        return Math.max(bookmarkPreference, lastPlayed);
    }
    public int getBookmarkSeconds() {
        // Only a logged-in user gets the preference-and-server value. Otherwise the bookmark comes
        // from YourBookHelper.
        if (AudiobooksApp.getAppInstance().isLoggedIn()) {
            int bookmarkPreference = AudiobooksApp.getAppInstance().getIntPreference("bookmark_" + bookId);
            return Math.max(bookmarkPreference, lastPlayed);
        } else {
            // Check the bookmark seconds from YourBookhelper
            return YourBookHelper.getBookmark(this);
        }
    }
    /**
     * A bookmark of 1800 on a duration of 7200 gives 25. A zero bookmark returns early. With a
     * duration of 0 and a nonzero bookmark, the float result is infinity, which the int cast turns
     * into Integer.MAX_VALUE.
     */
    public int getBookProgressPercentage() {
        int bookmarkSeconds = getBookmarkSeconds();
        if (bookmarkSeconds==0) {
            return 0;
        }
        float completion = (float)bookmarkSeconds / (float)this.getDurationInSeconds() * 100.0f;
        return (int)completion;
    }
    public boolean getHasListened() {
        // && binds tighter than ||. The result is true for any purchased book, any lastPlayed
        // above 0, or a free book with a positive YourBookHelper bookmark.
        if ((YourBookHelper.getBookmark(this) > 0 && this.getIsPurchased()) || YourBookHelper.getBookmark(this) > 0 && getIsFree() ||
                lastPlayed > 0 || getIsPurchased()) {
            return true;
        } else {
            return false;
        }
    }
    public void updateMediaInformation(String mediaUrl, String downloadUrl, int lastPlayed) {
        this.mediaUrl = mediaUrl;
        this.downloadUrl = downloadUrl;
        this.lastPlayed = lastPlayed;
        // Writes the same values into jsonBook, so parceled copies and copies from
        // getAlternateAbridgement carry the new media data.
        try {
            jsonBook.put("mediaUrl",mediaUrl);
            jsonBook.put("downloadUrl",downloadUrl);
            jsonBook.put("lastPlayed",lastPlayed);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }
    public String getPublicationDateLong() {
        return publicationDateLong;
    }
    public String getPublicationDateShort() {
        return this.publicationDateShort;
    }
    public String getTextDuration() {
        // Durations under one second give an empty string.
        if (this.duration < 1) {
            return "";
        }
        // Seconds are dropped. With the localized words, 3900 gives "1 hours and 5 minutes", 3600
        // gives "1 hours" with no "and", and 59 gives an empty string.
        long hours = (int)(this.duration / 3600);
        long mins = (int)((this.duration - (hours * 3600)) / 60);
        String and = (hours > 0 && mins > 0) ? " " + AudiobooksApp.getStringFromIdentifier("and") + " " : "";
        String sHours = (hours > 0) ? (hours + " " + AudiobooksApp.getStringFromIdentifier("hours")) : ("");
        String sMin = (mins > 0) ? (mins + " " + AudiobooksApp.getStringFromIdentifier("minutes")) : ("");
        return sHours + and + sMin;
    }

    public void getMediaUrls( final Context context ) {
        getBookmarkSeconds();
        // Requests the media URLs for "/<bookId>" and bypasses the cache. On a "success" status,
        // the callback overwrites mediaUrl, downloadUrl and lastPlayed, but not jsonBook, so
        // getJSON and parceling keep the previous values. Parse errors in the response are
        // ignored.
        APIRequest.connect(APIRequests.V2_GET_MEDIAURLS_BOOKMARK).addToUri("/" + bookId).setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE).fire(new APIWaiter() {
            @Override
            public void executionCompleted(String url, JSONObject response, boolean fromCache, String tag) {
                try {
                    String result = response.getString("status");
                    if (result.equals("success")) {
                        JSONObject object = response.getJSONObject("data");
                        mediaUrl = object.getString("mediaUrl");
                        downloadUrl = object.getString("downloadUrl");
                        lastPlayed = object.getInt("lastPlayed");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void executionError(String url, int error) {
                // Network or server failures only show an error alert; the fields stay as they
                // were.
                Alerts.displayError(AudiobooksApp.getAppInstance().getApplicationContext(),AudiobooksApp.getStringFromIdentifier("error_server_no_response"));
            }
        });

    }

    //
    // MARK: - Image helper methods
    //

    public void dropCoverIntoImageView(Fragment fragment, int imageView) {
        // Both the "cover" and the "full cover" variants load coverUrl. thumbnailUrl is used only
        // in getConciseBookJSON.
        ImageHelper.loadIntoImageView(fragment,this.getCoverUrl(),imageView);
    }

    public void dropCoverIntoImageView(Context context, ImageView imageView) {
        ImageHelper.loadIntoImageView(context,this.getCoverUrl(),imageView);
    }

    public void dropCoverIntoImageView(Activity activity, int imageView) {
        ImageHelper.loadIntoImageView(activity,this.getCoverUrl(),imageView);
    }

    public void dropFullCoverIntoImageView(Fragment fragment, int imageView) {
        ImageHelper.loadIntoImageView(fragment,this.getCoverUrl(),imageView);
    }

    public void dropFullCoverIntoImageView(Context context, ImageView imageView) {
        ImageHelper.loadIntoImageView(context,this.getCoverUrl(),imageView);
    }

    public void dropFullCoverIntoImageView(Activity activity, int imageView) {
        ImageHelper.loadIntoImageView(activity,this.getCoverUrl(),imageView);
    }

    //
    // MARK: - Helper methods
    //

    public JSONObject getConciseBookJSON() {
        JSONObject result = new JSONObject();

        String description = synopsis;
        // A synopsis longer than 130 characters is cut to its first 128. One of 129 or 130
        // characters is kept whole.
        if (description != null && description.length() > 130)
            description = description.substring(0, 128);

        try {
            // org.json's put removes the key when given a null value, so a null title or synopsis
            // gives an object without that key.
            result
                    .put("title", title)
                    .put("authors", author)
                    .put("description", description)
                    .put("bookId", bookId)
                    .put("imageUrl", thumbnailUrl)
                    .put("imageLargeUrl", coverUrl)
                    .put("imageFullUrl", coverUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * This methods transforms a string e.g. "16:23" or "16:23:00" into the interval in seconds
     * @param timeInterval The time interval in String format (e.g. 16:23 or 16:23:00)
     * @return An int representing the seconds span of the timeInterval String element
     */
    private int hhmmssToInt(String timeInterval) {
        // "16:23" gives 983 and "1:02:03" gives 3723. Any other number of parts gives 0, and a
        // part that is not a number throws NumberFormatException.
        if (timeInterval==null) return 0;
        String[] separated = timeInterval.split(":");
        int secondsInterval = 0;
        int minutesInterval = 0;
        int hoursInterval = 0;
        if (separated.length==3) {
            hoursInterval = Integer.parseInt(separated[0]);
            minutesInterval = Integer.parseInt(separated[1]);
            secondsInterval = Integer.parseInt(separated[2]);
        } else if (separated.length==2){
            minutesInterval = Integer.parseInt(separated[0]);
            secondsInterval = Integer.parseInt(separated[1]);
        }
        return minutesInterval * 60 + secondsInterval + hoursInterval * 60 * 60;
    }

    // Implement Equals
    @Override public boolean equals(Object comparation) {
        // Books are equal when their bookId values match, so two Books from the no-argument
        // constructor, both -1, are equal. A non-Book argument fails the cast, and the method
        // prints the exception and returns false.
        if (comparation == null) return false;
        try {
            Book comparingBook = (Book)comparation;
            if (this.getBookId() == comparingBook.getBookId()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }
    /**
     * Uses bookId to match equals, so Books that are equal share a hash.
     */
    @Override public int hashCode() { return this.getBookId(); }

    @Override public String toString() {
        // Can return null when the title key was missing from the JSON.
        return this.title;
    }

    //
    // MARK: Parcelable Interface
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only jsonBook is written. Changes held only in fields are lost across a parcel:
        // position, isConvertedFromOldBookObject, the refreshed sampleDuration and the values set
        // by getMediaUrls.
        dest.writeString(jsonBook.toString());
    }
}
