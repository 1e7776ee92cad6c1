/*
 * Lists the endpoints, each with a path, a GET flag and a suffix of extra query text. APIRequest
 * builds its uri from the path plus an optional clip and reads isGet in isGetRequest. The V2
 * entries carry no suffix. The older entries carry suffixes that start with "&".
 */
package com.lanvedex.androidapp;

public enum APIRequests {
    //NEW APIs
    V2_STARTUP("authenticate/startup", true, ""),
    V2_LOGIN("authenticate/login", false, ""),
    V2_LOGOUT("authenticate/logout", false, ""),
    V2_STARTUP_EXTERNAL_DEVICE("authenticate/startupExternalDevice", true, ""),
    V2_GET_MEDIAURLS_BOOKMARK("book/mediaurls", true, ""),
    V2_POST_BOOKMARK("book/bookmark", false, ""),
    V2_GET_REVIEWS("book/reviews", true, ""),
    V2_GET_SAVED_BOOKS("booklist/saved", true, ""),
    V2_GET_LIBRARY_BOOKS("booklist/library", true, ""),
    V2_BOOKS_IN_CATEGORY("booklist/category", true, ""),
    V2_GET_CATEGORIES("category/categories", true, ""),
    /**
     * With an empty path, the uri is just the clip passed to connect.
     */
    V2_EMPTY_GET("", true, ""),
    V2_GET_SPLASH_CATEGORIES("category/splashcategories", true, ""),
    V2_REDEEM_CREDIT("customer/redeemCredit", false, ""),
    V2_ADD_CREDIT("customer/addcredit", false, ""),
    V2_GET_SUBSCRIPTION_INFO("customer/info",true,""),
    V2_SEARCH("search/query", true, ""),
    V2_ADDTOSAVED("customer/savebook",false,""),
    V2_REMOVEFROMSAVED("customer/unsavebook",false,""),
    V2_SUBMIT_REVIEW("book/rateandreview",false,""),
    V2_SUBMIT_RATING("book/rate",false,""),
    V2_GET_SIMILAR_BOOKS("booklist/similarbooks",true,""),
    V2_RESET_PASSWORD("authenticate/resetPassword",false,""),
    V2_BOOK_DETAILS("book/details",true,""),
    // BELOW APIS ARE OLD ONES
    SEARCH("/search/query/",true,"&all=true&limit=10"),
    NOTIFICATIONS_RETRIEVE("notification/get",true, "&all=true&limit=500&showBothAbridgements=true"),
    /**
     * Same path as NOTIFICATIONS_RETRIEVE; only the limit differs, 1 against 500.
     */
    NOTIFICATIONS_COUNT("notification/get",true, "&all=true&limit=1"),
    BROWSE("booklist/genre/",true, "&all=true&limit=10"),
    BOOK_VIEWED("book/viewed/",false,"&platform=android"),
    HMI_SEARCH("/search/query/",true, "&all=true"),
    HMIBROWSE("booklist/genre/",true, "&all=true"),
    ACTION_FULL_MP_STATUS("log/licenseclaim", false, "&platform=Android");

    final String uri;
    final boolean isGet;
    /**
     * Unlike uri and isGet, this field is not final.
     */
    String appendVariables;
    APIRequests(String uri, boolean isGet, String appendVariables) {
        this.uri = uri;
        this.isGet = isGet;
        this.appendVariables = appendVariables;
    }
}
