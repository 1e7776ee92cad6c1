/*
 * Lists mobile API actions, each holding a path plus flags for secure transport, cache time and
 * required authentication.
 */
package com.lanvedex.androidapp;

public enum ActionEnum {
    /**
     * Every constant here passes true, 0 and true, so all actions are marked secure, uncached and
     * authenticated. The differences lie only in the path.
     */
    ACTION_AUTHENTICATE_USER("/mobile/authenticate/", true, 0, true),
    ACTION_GET_GENRES(
            "/mobile/getGenres/",
            true, 0, true),
    ACTION_GET_GENRE_LIST("/mobile/genreList/", true, 0, true),
    ACTION_GET_BOOK_DETAILS("/mobile/info/", true, 0, true),
    ACTION_GET_NEW_ARRIVALS("/mobile/categoryList/newArrivals", true, 0, true),
    ACTION_GET_HOT_TITLES("/mobile/categoryList/hotTitles", true, 0, true),
    ACTION_DO_BOOK_SEARCH("/mobile/search/book/", true, 0, true),
    ACTION_SAVE_BOOK("/mobile/saveBook/", true, 0, true),
    ACTION_UNSAVE_BOOK("/mobile/unSaveBook/", true, 0, true),
    ACTION_STREAM_BOOK("/mobile/stream/", true, 0, true),
    ACTION_GET_SAVED_BOOKS("/mobile/categoryList/savedBooks/", true, 0, true),
    ACTION_GET_SIMILAR_BOOKS("/mobile/categoryList/similarTitles/", true, 0, true),
    ACTION_GET_CUSTOM_BOOKS("/mobile/categoryList/customTitles/", true, 0, true),
    ACTION_GET_LISTEN_HISTORY("/mobile/categoryList/downloadHistory", true, 0, true),
    ACTION_GET_FEATURED_BOOKS("/mobile/categoryList/featuredBooks", true, 0, true),
    ACTION_BOOKMARK("/mobile/bookmark/second/", true, 0, true),
    ACTION_DO_REVIEW("/mobile/rate_and_review/", true, 0, true),
    ACTION_SUBMIT_FEEDBACK("/ios_feedback/submit/", true, 0, true),
    ACTION_GET_BOOKMARK("/mobile/getBookmark/", true, 0, true);

    /**
     * Some paths end in '/' and others do not, so code that appends a value must allow for both
     * forms.
     */
    final String uri;
    final boolean isSecure;
    final int cacheTime;
    final boolean requiresAuthentication;

    /**
     * Argument order is uri, isSecure, cacheTime, requiresAuthentication. The fields are final and
     * package-private, so code in this package reads them directly.
     */
    ActionEnum(String uri, boolean isSecure, int cacheTime,
               boolean requiresAuthentication) {
        this.uri = uri;
        this.isSecure = isSecure;
        this.cacheTime = cacheTime;
        this.requiresAuthentication = requiresAuthentication;
    }
}
