/*
 * Builds the browse tree that a media-browser client walks: a root list, the child lists under
 * each node, and the books a user can play. A startup request runs once per provider. On success,
 * category data is read back from a stored preference into rootItemsList, a tree of AutoMenuItem
 * nodes that later lookups search by auto ID. getChildItems routes each parent ID to one of four
 * sources: downloaded books held in yourBooks, a library request, subcategories already in the
 * tree, or a per-category book request. Each source answers through the callback. Local books must
 * be loaded with readYourBooks or myBooksNamesList before that node is browsed.
 */
package com.lanvedex.androidapp;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Build;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jdt.annotation.NonNull;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AutoMenuProvider {

    public static final String ROOT_NODE = "ROOT";
    /**
     * Media ID of the fixed root entries; getChildItems checks for these before it searches the
     * category tree.
     */
    public static final String MYBOOKS_NODE = "CAT_MyBooks";
    public static final String MYLIBRARY_NODE = "CAT_MyLibrary";
    /**
     * Prefix for local book media IDs, which take the form BOOK_<bookId>; getBookIDfromMediaID
     * reads the number back out of that form.
     */
    public static final String BOOK = "BOOK";
    /**
     * Top-level category nodes in sorted key order, rebuilt by loadCategoriesFromServerData.
     * getBooksForCategory later hangs book nodes under them.
     */
    ArrayList<AutoMenuItem> rootItemsList = new ArrayList<>();
    /**
     * Set only when the startup request succeeds, so a failed attempt is retried on the next call.
     */
    boolean startUpCallMade = false;
    /**
     * Stays null until readYourBooks runs; the MYBOOKS_NODE branch of getChildItems needs it to be
     * filled.
     */
    ArrayList<Book> yourBooks = null;
    /**
     * Static, so every instance shares it; the startup error path sets it to false.
     */
    public static boolean V2_STARTUP_SUCCESS = false;

    // Get Book Objects
    public Book getBookFromMediaID(String mediaID) {
        // For example, "BOOK_42" gives 42, which is then looked up in the local database.
        int bookID = getBookIDfromMediaID(mediaID);
        return DatabaseHandler.getInstance().getBook(bookID);
    }

    public Book getBookFromQuery() {
        return null;
    }

    // Get Integer IDs
    public int getBookIDfromMediaID(String mediaID) {
        // Uses the part after the first underscore, so "BOOK_42" gives 42. An ID with no
        // underscore throws ArrayIndexOutOfBoundsException, and a non-numeric part such as in
        // "CAT_MyBooks" throws NumberFormatException.
        return Integer.parseInt(mediaID.split("_")[1]);
    }

    public int getCategoryIDfromMediaID(String mediaID) {
        // Parses the same way as getBookIDfromMediaID; only the name of the result differs.
        return Integer.parseInt(mediaID.split("_")[1]);
    }

    // Find Object from AutoID
    AutoMenuItem findAutoMenuItemForAutoID(String autoID) {
        // Searches each root depth-first in list order, so if two nodes share an auto ID the first
        // one found wins; returns null when no node matches.
        for (int i = 0; i < rootItemsList.size(); i++) {
            AutoMenuItem match = findAutoIDForAutoMenuItem(rootItemsList.get(i), autoID);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    AutoMenuItem findAutoIDForAutoMenuItem(AutoMenuItem autoMenuItem, String targetAutoID) {
        // A node that matches is returned before its children are searched.
        if (autoMenuItem.getAutoID().equals(targetAutoID)) {
            return autoMenuItem;
        }
        // Only browseable nodes are descended, so a playable node can match only by its own ID.
        if (autoMenuItem.type == AutoMenuItem.TYPE_BROWSEABLE) {
            ArrayList<AutoMenuItem> subcategories = autoMenuItem.getSubItemsList();
            if (subcategories != null) {
                for (int i = 0; i < subcategories.size(); i++) {
                    AutoMenuItem match = findAutoIDForAutoMenuItem(subcategories.get(i), targetAutoID);
                    if (match != null) {
                        return match;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Order of entries: the local books entry, then the library entry when allowed, then one
     * browsable entry for each root category.
     */
    public ArrayList<MediaBrowser.MediaItem> getRootItems(boolean libraryIncluded) {
        ArrayList<MediaBrowser.MediaItem> list = new ArrayList<>();

        // Always Show Local Books
        list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                .setMediaId(MYBOOKS_NODE)
                .setTitle("Books on Device")
                .setIconBitmap(BitmapFactory.decodeResource(AudiobooksApp.getAppInstance().getResources(), R.drawable.icon_auto_mybooks))
                .build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));

        // Show Library only when requested and signed in
        if(libraryIncluded && AudiobooksApp.getAppInstance().isLoggedIn()) {
            // Needs both the caller's flag and a signed-in user; the startup error path passes
            // false, so the entry is hidden after a failure.
            list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                    .setMediaId(MYLIBRARY_NODE)
                    .setTitle("Purchased Books")
                    .setIconBitmap(BitmapFactory.decodeResource(AudiobooksApp.getAppInstance().getResources(), R.drawable.icon_auto_purchased))
                    .build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));

        }



        // Category icons are given as URIs built from their icon URL, while the fixed entries use
        // bundled bitmaps.
        for (int i = 0; i < rootItemsList.size(); i++) {
            list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                    .setMediaId(rootItemsList.get(i).getAutoID())
                    .setTitle(rootItemsList.get(i).getName())
                    .setIconUri(Uri.parse(rootItemsList.get(i).getIconURL()))
                    .build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }

        return list;
    }

    /**
     * Answers at once for local books and subcategories, and only later for the library and
     * category books, which wait on a network reply. If parentID is unknown, or names a node that
     * is not browseable, the callback is never called.
     */
    public void getChildItems(String parentID, final AudiobooksBrowserService.Callback callback) {
        final ArrayList<MediaBrowser.MediaItem> list = new ArrayList<>();

        if (parentID.equals(MYBOOKS_NODE)) {
            // Each downloaded book becomes a playable item with ID BOOK_<bookId>, its author as
            // subtitle and a cover bitmap read from local storage.
            for (int i = 0; i < yourBooks.size(); i++) {
                list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                        .setMediaId(BOOK + "_" + yourBooks.get(i).getBookId())
                        .setTitle(yourBooks.get(i).getTitle())
                        .setSubtitle(yourBooks.get(i).getAuthor())
                        .setIconBitmap(ImageHelper.getLocalBitmap(yourBooks.get(i).getCoverUrl()))
                        .build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
            callback.onReturn(true, list);

        }

        else if (parentID.equals(MYLIBRARY_NODE)) {
            getBooksForMyLibrary(parentID, callback);
        }

        else {
            AutoMenuItem parentItem = findAutoMenuItemForAutoID(parentID);
            if (parentItem != null) {
                if (parentItem.type == AutoMenuItem.TYPE_BROWSEABLE) {
                    // loadCategoriesFromServerData sets subcategory JSON only on roots whose data
                    // had a subCategories object. Those roots list their subcategories, while a
                    // subcategory, or a root without that object, fetches its books from the
                    // server.
                    if (parentItem.getSubCategoryJSON() != null) {
                        getSubCategory(parentID, callback);
                    } else {
                        getBooksForCategory(parentID, callback);
                    }
                }
            }
        }
    }


    public void getSettingsFromServerAUTO(final AudiobooksBrowserService.Callback callback) {
        L.iT("TJMBS", "getSettingsFromServerJLR");
        // After one successful startup, the root list is rebuilt from the cached tree with no new
        // request.
        if (startUpCallMade) {
            if (callback != null)
                callback.onReturn(true, getRootItems(true));
            return;
        }

        final ArrayList<BasicNameValuePair> postParams = new ArrayList<>();
        // These device fields are sent as form parameters with the startup request.
        postParams.add(new BasicNameValuePair("deviceId", AudiobooksApp.getAppInstance().getDeviceIdentifier()));
        postParams.add(new BasicNameValuePair("deviceType", Build.MANUFACTURER + "/" + Build.MODEL));
        postParams.add(new BasicNameValuePair("appVersion", AudiobooksApp.getAppInstance().getAppVersion()));
        postParams.add(new BasicNameValuePair("OSVersion", Build.VERSION.SDK_INT + ""));

        final long startTime = System.currentTimeMillis();
        // Cache is skipped and TTL is zero, so every attempt that is not short-circuited goes to
        // the server.
        APIRequest.connect(APIRequests.V2_STARTUP_EXTERNAL_DEVICE)
                .setIsForAUTO(true)
                .withPostParameters(postParams)
                .setTTL(0)
                .setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
                .setIsSecure(true)
                .fire(new APIWaiter() {
                    @Override
                    public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {
                        // Categories are read back from a stored preference, so the response goes
                        // to updateSharedPrefsAUTO before loadCategoriesFromServerData runs.
                        startUpCallMade = true;
                        AudiobooksApp.getAppInstance().updateSharedPrefsAUTO(response);
                        loadCategoriesFromServerData();
                        if (callback != null)
                            callback.onReturn(true, getRootItems(true));
                    }

                    @Override
                    public void executionError(@NonNull String url, int statusCode) {
                        // The reply still reports true, but the library entry is left out;
                        // startUpCallMade stays false, so the next call tries again.
                        V2_STARTUP_SUCCESS = false;
                        if (callback != null) {
                            callback.onReturn(true, getRootItems(false));
                        }
                    }
                });
    }

    public void loadCategoriesFromServerData() {
        // Builds the root category items from the stored splash categories
        L.iT("TJMBS", "serverSettingsLoaded");
        // Cleared first, so a second load replaces the categories instead of adding duplicates.
        rootItemsList.clear();

        String splashCategories = AudiobooksApp.getAppInstance().getStringPreference("STRING_splashCategoriesAUTO");
        // Stays empty, so no categories are listed, when the preference is missing or unreadable.
        JSONObject rootJSON = new JSONObject();

        // A missing or unparsable preference leaves rootJSON empty, and then no categories are
        // added.
        try {
            if (splashCategories != null)
                rootJSON = new JSONObject(splashCategories);
        } catch (JSONException e) {

        }

        // Sorted keys fix the order in which categories are shown.
        Iterator<String> parentCategories = ParentActivity.getSortedIterator(rootJSON.keys());
        while (parentCategories.hasNext()) {
            String parentKey = parentCategories.next();
            L.iT("TJMBS", "setting up a category");
            try {
                JSONObject rootCategory = rootJSON.getJSONObject(parentKey);
                // A missing categoryId, categoryName or iconUrl throws JSONException. The catch
                // below then skips the whole root, even if some of its subcategories were already
                // built, because rootItem is added only at the end.
                int parentID = rootCategory.getInt("categoryId");

                // Negative IDs drop the category and everything under it.
                if (parentID >= 0) {
                    AutoMenuItem rootItem = new AutoMenuItem();
                    rootItem.setType(AutoMenuItem.TYPE_BROWSEABLE);
                    rootItem.setActualID(parentID);
                    rootItem.setName(rootCategory.getString("categoryName"));
                    rootItem.setIconURL(rootCategory.getString("iconUrl"));

                    // Null when the key is absent or does not hold an object; either way the root
                    // gets an empty sub-item list and no subcategory JSON.
                    JSONObject subCategories = rootCategory.optJSONObject("subCategories");
                    ArrayList<AutoMenuItem> subCategoriesList = new ArrayList<>();

                    if (subCategories != null) {
                        rootItem.setSubCategoryJSON(subCategories);
                        Iterator<String> subCategoryKeys = ParentActivity.getSortedIterator(subCategories.keys());
                        while (subCategoryKeys.hasNext()) {
                            JSONObject subCategory = subCategories.getJSONObject(subCategoryKeys.next());
                            int subCategoryID = subCategory.getInt("categoryId");
                            // A negative subcategory ID skips only that subcategory.
                            if (subCategoryID >= 0) {
                                AutoMenuItem subCategoryMenuItem = new AutoMenuItem();
                                subCategoryMenuItem.setType(AutoMenuItem.TYPE_BROWSEABLE);
                                subCategoryMenuItem.setActualID(subCategoryID);
                                subCategoryMenuItem.setName(subCategory.getString("categoryName"));
                                subCategoryMenuItem.setIconURL(subCategory.getString("iconUrl"));
                                subCategoriesList.add(subCategoryMenuItem);
                            }
                        }
                    }
                    // A list is always set, even an empty one, so getSubCategory never gets null
                    // for roots built here.
                    rootItem.setSubItemsList(subCategoriesList);

                    rootItemsList.add(rootItem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
        }
    }

    /**
     * Single placeholder item with ID "EMPTY", sent with success false on every failure path of
     * the book requests.
     */
    public ArrayList<MediaBrowser.MediaItem> getEmptyItem() {
        ArrayList<MediaBrowser.MediaItem> list = new ArrayList<>();
        list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                .setMediaId("EMPTY")
                .setTitle("Could not load the list")
                .setIconBitmap(BitmapFactory.decodeResource(AudiobooksApp.getAppInstance().getResources(), R.drawable.placeholder_loading))
                .build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
        return list;
    }

    /**
     * Asks for RESULTS_PER_PAGE library books. The list is built only for this reply and is not
     * stored in the category tree.
     */
    public void getBooksForMyLibrary(final String parentID, final AudiobooksBrowserService.Callback callback) {
        APIRequest libBooksRequest;

        final ArrayList<BasicNameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("numberOfBooks", AudiobooksApp.RESULTS_PER_PAGE + ""));
        libBooksRequest = APIRequest.connect(APIRequests.V2_GET_LIBRARY_BOOKS).setTag("MBS_CATEGORY_BOOKS")
                .withPostParameters(postParams);

        libBooksRequest.fire(new APIWaiter() {
            @Override
            public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {

                try {
                    String status = response.getString("status");
                    // "data" is read before the status is checked, so a reply without it goes to
                    // the catch and returns the placeholder, whatever its status says.
                    JSONObject data = response.getJSONObject("data");
                    if (status.equals("success")) {
                        int totalBooks = data.optInt("totalBooks", 0);
                        JSONObject books = data.getJSONObject("books");
                        String statusMessage = data.optString("message", "");
                        // Sorted keys fix the order in which books are listed.
                        Iterator<String> keys = ParentActivity.getSortedIterator(books.keys());
                        ArrayList<AutoMenuItem> bookList = new ArrayList<>();

                        while (keys.hasNext()) {
                            JSONObject bookJSON = books.getJSONObject(keys.next());
                            Book book = new Book(bookJSON, AudiobooksApp.getAppInstance().getImageBaseUrl());
                            // Each book is stored so getBookFromMediaID can find it later by the
                            // ID in its media ID.
                            DatabaseHandler.getInstance().addBook(book);
                            AutoMenuItem mi = new AutoMenuItem();
                            mi.setType(AutoMenuItem.TYPE_PLAYABLE);
                            mi.setActualID(book.getBookId());
                            mi.setBook(book);
                            mi.setName(book.getTitle());
                            mi.setIconURL(book.getCoverUrl());
                            bookList.add(mi);
                        }

                        ArrayList<MediaBrowser.MediaItem> list = new ArrayList<>();
                        for (int i = 0; i < bookList.size(); i++) {
                            list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                                    .setMediaId(bookList.get(i).getAutoID())
                                    .setTitle(bookList.get(i).getName())
                                    .setIconUri(Uri.parse(bookList.get(i).getIconURL()))
                                    .setSubtitle(bookList.get(i).getBook().getAuthor())
                                    .build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
                        }

                        callback.onReturn(true, list);
                        return;
                    }
                    //If format is wrong also return that its failed to load
                    callback.onReturn(false, getEmptyItem());

                } catch (JSONException e) { // Given when data cannot be parsed as JSON
                    // Missing or mistyped fields inside a book also end here, so one bad book
                    // makes the whole list fail.
                    callback.onReturn(false, getEmptyItem());
                }
            }

            @Override
            public void executionError(@NonNull String url, int statusCode) {
                callback.onReturn(false, getEmptyItem());
            }
        });
    }

    /**
     * Needs parentID to be in the tree, or this line throws NullPointerException; getChildItems
     * only calls it after a successful lookup. The server gets the node's actual category ID, not
     * its auto ID.
     */
    public void getBooksForCategory(final String parentID, final AudiobooksBrowserService.Callback callback) {
        int categoryID = findAutoMenuItemForAutoID(parentID).getActualID();
        APIRequest request;

            final ArrayList<BasicNameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("numberOfBooks", AudiobooksApp.RESULTS_PER_LIST + ""));
            // For example, category 12 appends "/12" to the endpoint. Soft caching is allowed
            // here, unlike the startup request.
            request = APIRequest.connect(APIRequests.V2_BOOKS_IN_CATEGORY).addToUri("/" + categoryID)
                    .setTag("MBS_CATEGORY_BOOKS")
                    .setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE)
                    .withPostParameters(postParams);


        request.setWaiter(new APIWaiter() {
            @Override
            public void executionCompleted(@NonNull String url, @NonNull JSONObject response, boolean fromCache, String tag) {
                try {
                    String status = response.getString("status");
                    JSONObject data = response.getJSONObject("data");
                    if (status.equals("success")) {
                        int totalBooks = data.optInt("totalBooks", 0);
                        JSONObject books = data.getJSONObject("books");
                        String statusMessage = data.optString("message", "");
                        Iterator<String> keys = ParentActivity.getSortedIterator(books.keys());
                        ArrayList<AutoMenuItem> bookList = new ArrayList<>();

                        while (keys.hasNext()) {
                            JSONObject bookJSON = books.getJSONObject(keys.next());
                            Book book = new Book(bookJSON, AudiobooksApp.getAppInstance().getImageBaseUrl());
                            DatabaseHandler.getInstance().addBook(book);
                            AutoMenuItem mi = new AutoMenuItem();
                            mi.setType(AutoMenuItem.TYPE_PLAYABLE);
                            mi.setActualID(book.getBookId());
                            mi.setBook(book);
                            mi.setName(book.getTitle());
                            mi.setIconURL(book.getCoverUrl());
                            bookList.add(mi);
                        }

                        // The parent is looked up again when the reply comes, and it keeps these
                        // book nodes as its sub-items, so findAutoMenuItemForAutoID can later
                        // reach them through the tree.
                        AutoMenuItem parentItem = findAutoMenuItemForAutoID(parentID);
                        parentItem.setSubItemsList(bookList);

                        ArrayList<MediaBrowser.MediaItem> list = new ArrayList<>();
                        for (int i = 0; i < bookList.size(); i++) {
                            list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                                    .setMediaId(bookList.get(i).getAutoID())
                                    .setTitle(bookList.get(i).getName())
                                    .setIconUri(Uri.parse(bookList.get(i).getIconURL()))
                                    .setSubtitle(bookList.get(i).getBook().getAuthor())
                                    .build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
                        }

                        callback.onReturn(true, list);
                        return;
                    }
                    //If format is wrong also return that its failed to load
                    callback.onReturn(false, getEmptyItem());

                } catch (JSONException e) { // Given when data cannot be parsed as JSON
                    callback.onReturn(false, getEmptyItem());
                }
            }

            @Override
            public void executionError(@NonNull String url, int statusCode) {
                callback.onReturn(false, getEmptyItem());
            }
        }).fire();
    }

    /**
     * Works only from the tree, with no request, and answers at once. Each child is browsable, so
     * choosing one comes back through getChildItems.
     */
    public void getSubCategory(String parentID, final AudiobooksBrowserService.Callback callback) {
        ArrayList<AutoMenuItem> childList = findAutoMenuItemForAutoID(parentID).getSubItemsList();
        ArrayList<MediaBrowser.MediaItem> list = new ArrayList<>();
        for (int i = 0; i < childList.size(); i++) {
            list.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                    .setMediaId(childList.get(i).getAutoID())
                    .setTitle(childList.get(i).getName())
                    .setIconUri(Uri.parse(childList.get(i).getIconURL()))
                    .build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }

        callback.onReturn(true, list);
    }

    public void getBitmapFromSplashCategory(String url, int categoryID) {
        ImageHelper.getClassicImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Keeps only books whose download status is PROGRESS_COMPLETED. Removing an entry shifts the
     * next one into slot i, so i-- makes sure that entry is checked too.
     */
    public boolean readYourBooks() {
        if (YourBookHelper.getYourBookList() != null) {
            // A copy is filtered, so removals never change the helper's own list.
            yourBooks = new ArrayList<>(YourBookHelper.getYourBookList());
            for (int i = 0; i < yourBooks.size(); i++) {

                int status = AudiobookDownloader.getBookStatus(yourBooks.get(i));
                if (status != AudiobookDownloader.PROGRESS_COMPLETED) {
                    yourBooks.remove(i);
                    i--;
                }
            }
            // Returns true even when every book was filtered out, so an empty list is not a
            // failure.
            return true;
        } else {
            // Set to an empty list rather than left null, so the local books branch of
            // getChildItems still works after a false return.
            yourBooks = new ArrayList<>();
            return false;
        }
    }

    /**
     * Returns null when the helper has no list. Returns an empty list when it has one but no book
     * has status PROGRESS_COMPLETED.
     */
    public ArrayList<String> myBooksNamesList() {
        // Refreshes yourBooks as a side effect, so a call here also prepares the local books node
        // for getChildItems.
        if (readYourBooks() == true) {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < yourBooks.size(); i++) {
                names.add(yourBooks.get(i).getTitle());
            }
            return names;
        } else {
            return null;
        }
    }
}
