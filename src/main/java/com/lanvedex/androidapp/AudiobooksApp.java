/*
 * Holds the single application instance through which screens reach shared state: preferences in
 * one private file, the login session and account fields, startup settings and genres,
 * connectivity, download folders, the media session and a sleep timer. onCreate publishes the
 * instance, watches connectivity and fires the startup and category requests; their callbacks
 * store what they read, then notify whichever of SplashActivity, ParentActivity or
 * HMIParentActivity is showing. Most state lives in SharedPreferences and outlives the process;
 * genres, spotlight lists, media session and timer live only in memory. Every logout route ends in
 * endSession.
 */
package com.lanvedex.androidapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide application object: preferences, session and account data, server settings,
 * connectivity, download folders, the media session and the sleep timer.
 */
public class AudiobooksApp extends Application {

	/**
	 * Must be assigned before CURRENT_BRAND: the BrandsEnum constructor reads urlSignup from it.
	 */
	public static EnvironmentEnum CURRENT_ENVIRONMENT = EnvironmentEnum.STANDIN;
	public static BrandsEnum CURRENT_BRAND = BrandsEnum.AUDIOBOOKS;

	public static int HMI_RESULTS_PER_PAGE = 10;
	public static int RESULTS_PER_PAGE = 25;
	public static int RESULTS_PER_LIST = 10;

	public static boolean splashShown = false;
	/**
	 * Set once the authenticate/startup call has answered, successfully or not.
	 */
	public static boolean V2_STARTUP_COMPLETED = false;

	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String appFontFile = "fonts/DejaVuSans.ttf";

	/**
	 * Every preference accessor below reads and writes this one file, so all keys share one
	 * namespace.
	 */
	private static final String PREFERENCES_NAME = "AudiobooksPreferences";
	/**
	 * The rate-the-app prompt comes up on every this many resumes until it is answered.
	 */
	private static final int REVIEW_PROMPT_RESUMES = 10;

	/**
	 * Null until attachBaseContext runs; getAppInstance and the static string lookup depend on it.
	 */
	private static AudiobooksApp instance = null;
	/**
	 * Static, so listeners registered here stay across activities for the life of the process.
	 */
	private static final HashSet<MediaPlayerService.OnPlayerStateChangeListener> mediaListeners = new HashSet<MediaPlayerService.OnPlayerStateChangeListener>();

	/**
	 * Replaced as a whole by createGenreList, never edited in place; empty until the first
	 * category reply is read.
	 */
	private ArrayList<Genre> genres = new ArrayList<Genre>();
	/**
	 * This list and the next are set together from the same spotlight entries, so index i of one
	 * matches index i of the other; both are null when there is no spotlight.
	 */
	private ArrayList<String> spotLightImagesURLList = null;
	private ArrayList<String> spotLightBookStringsList = null;

	private MediaSessionCompat mediaSession = null;
	private Timer sleepTimer = null;
	/**
	 * Epoch millisecond at which the current timer fires, or 0 after cancelSleepTimer.
	 */
	private long sleepExpiry = 0;

	/**
	 * Last connectivity state seen, so the receiver reports only real changes, not every
	 * broadcast.
	 */
	private boolean lastConnected = false;

	/**
	 * Tells ParentActivity when the connection comes up or goes down. The sticky broadcast sent at
	 * registration matches the state read just before, so it changes nothing.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's extras are ignored; the state is read afresh from
			// ConnectivityManager and compared with the last one.
			boolean connected = isNetworkAvailable();
			if (connected == lastConnected) {
				return;
			}
			lastConnected = connected;
			L.iT("TJNETWORK", "connectivity changed, connected = " + connected);
			// With no ParentActivity showing, the change is still recorded in lastConnected but
			// reported to nobody.
			if (ParentActivity.getCurrentInstance() != null) {
				ParentActivity.getCurrentInstance().networkStatusUpdate(connected);
			}
		}
	};

	public static AudiobooksApp getAppInstance() {
		return instance;
	}

	/**
	 * The instance is published as soon as it has a context, since manifest receivers may be
	 * created before onCreate runs.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
	}

	@Override
	public void onCreate() {
		// Set again here as well as in attachBaseContext, so everything onCreate starts can reach
		// the instance.
		instance = this;
		super.onCreate();

		// Read before registering so the first broadcast does not count as a change.
		lastConnected = isNetworkAvailable();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		new StaticMethodCaller(StaticMethodCaller.INIT_YOUR_BOOKS);
		new StaticMethodCaller(StaticMethodCaller.LOAD_THIRD_PARTY_TOOLS);

		// Both requests fire on every process start without waiting for a screen; their replies
		// arrive later through callbacks.
		getSettingsFromServer();
		retrieveGenreList();
	}

	// Strings

	/**
	 * Looks a string resource up by name, with the brand's prefix first and then without it. An
	 * unknown name comes back as it is.
	 */
	public static String getStringFromIdentifier(String name) {
		// Without an instance there are no resources to search, so the name itself is returned, as
		// it is for null.
		if (instance == null || name == null) {
			return name;
		}
		Resources res = instance.getResources();
		// Example: with prefix p and name title, the resource p + title is tried first and title
		// second; if neither exists the caller gets the text title.
		String prefix = CURRENT_BRAND != null ? CURRENT_BRAND.stringsPrefix : "";
		int id = res.getIdentifier(prefix + name, "string", instance.getPackageName());
		if (id == 0 && prefix.length() > 0) {
			id = res.getIdentifier(name, "string", instance.getPackageName());
		}
		if (id == 0) {
			return name;
		}
		return res.getString(id);
	}

	public String getString(String name) {
		return getStringFromIdentifier(name);
	}

	/**
	 * An unknown name is used as the format pattern itself, so any % signs in it still go through
	 * String.format.
	 */
	public String getString(String name, Object... formatArgs) {
		return String.format(getStringFromIdentifier(name), formatArgs);
	}

	public static String unescape(String s) {
		return StringEscapeUtils.unescapeHtml4(s);
	}

	public static boolean isFeatureAvailable(Context c, String feature) {
		return c.getPackageManager().hasSystemFeature(feature);
	}

	public static HashSet<MediaPlayerService.OnPlayerStateChangeListener> getMediaListeners() {
		// The shared set itself is returned, so callers add and remove listeners directly on it.
		return mediaListeners;
	}

	// Preferences

	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBooleanPreference(String key) {
		// Each typed getter returns its default for an absent key: false here, 0 for int and long.
		return getPreferences().getBoolean(key, false);
	}

	public void setBooleanPreference(String key, boolean value) {
		// apply writes to disk in the background; a read right after already sees the new value.
		getPreferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * Null when the key is absent.
	 */
	public String getStringPreference(String key) {
		return getPreferences().getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public void setStringPreference(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public int getIntPreference(String key) {
		return getPreferences().getInt(key, 0);
	}

	public void setIntPreference(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public long getLongPreference(String key) {
		return getPreferences().getLong(key, 0);
	}

	public void setLongPreference(String key, long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	public void removePreference(String key) {
		getPreferences().edit().remove(key).apply();
	}

	// Session and account

	public boolean isLoggedIn() {
		// Only the token's presence counts; the account status fields are not consulted.
		return getStringPreference("token") != null;
	}

	public String getCustomerId() {
		// Logged out, the id is "free", under which DatabaseHandler keeps that user's books.
		String customerId = getStringPreference("customerId");
		return customerId == null ? "free" : customerId;
	}

	/**
	 * Stores the result of authenticate/login, then fetches the account details that the plan
	 * checks read.
	 */
	public void setAuthenticationToken(String customerId, String token, int creditCustomer, String loginMessage) {
		setStringPreference("customerId", customerId);
		setStringPreference("token", token);
		setIntPreference("creditCustomer", creditCustomer);
		setStringPreference("loginMessage", loginMessage);
		// The token must be stored before this call: updateAccount returns at once unless
		// isLoggedIn already sees it.
		updateAccount(true, null);
	}

	/**
	 * Stores a login that comes from the sign-up web page.
	 */
	public void setAuthenticationTokenAndSubscriptionInfo(String customerId, String token, String accountStatus,
			String nextBillingDate, int numCredits, String subscriptionType, String firstName, String lastName) {
		setStringPreference("customerId", customerId);
		setStringPreference("token", token);
		// accountStatus fills both the status and its display text, since the web page supplies
		// only one.
		setAccountSettings(accountStatus, accountStatus, nextBillingDate, numCredits, subscriptionType, firstName, lastName);
	}

	public void setAccountSettings(String subStatus, String displayStatus, String nextBillingDate, int numCredits,
			String accountType, String firstName, String lastName) {
		setStringPreference("accountStatus", subStatus);
		setStringPreference("accountStatusDisplay", displayStatus);
		setStringPreference("nextBillingDate", nextBillingDate);
		setIntPreference("numCredits", numCredits);
		setStringPreference("subscriptionType", accountType);
		setStringPreference("firstName", firstName);
		setStringPreference("lastName", lastName);
	}

	private String getAccountString(String key) {
		String value = getStringPreference(key);
		// Missing string fields read as empty, so callers may use toLowerCase or length without
		// null checks.
		return value != null ? value : "";
	}

	public String getSubscriptionType() {
		return getAccountString("subscriptionType");
	}

	public String getAccountStatus() {
		return getAccountString("accountStatus");
	}

	public String getAccountStatusDisplay() {
		return getAccountString("accountStatusDisplay");
	}

	public String getNextBillingDate() {
		return getAccountString("nextBillingDate");
	}

	public int getNumCredits() {
		return getIntPreference("numCredits");
	}

	public boolean isUnlimitedCustomer() {
		// Case-insensitive substring test; an empty type, as after logout, gives false.
		return getSubscriptionType().toLowerCase().contains("unlimited");
	}

	public boolean isCreditUser() {
		// Either flag makes a credit user: a creditCustomer count above 0 from the login, or a
		// subscription type containing credit in any case.
		return getIntPreference("creditCustomer") > 0 || getSubscriptionType().toLowerCase().contains("credit");
	}

	public boolean isActiveUser() {
		// Only Active and On Trial count, in any case; an empty status, as after logout, is
		// inactive.
		return "Active".equalsIgnoreCase(getAccountStatus()) || "On Trial".equalsIgnoreCase(getAccountStatus());
	}

	/**
	 * Wipes the stored session and account data.
	 */
	public void clearSettings() {
		// The device id, GCM id and first-launch and review keys are not listed, so they survive a
		// logout.
		String[] keys = {"token", "customerId", "EXISTING_BOOKS", "creditCustomer", "loginMessage", "accountStatus",
				"accountStatusDisplay", "nextBillingDate", "numCredits", "subscriptionType", "firstName", "lastName"};
		// All removals go through one editor and one apply, so they land together.
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	/**
	 * Tells the server the session ends. The token is read when the request is built, so the
	 * session may be cleared right after this returns.
	 */
	private void sendLogout() {
		if (!isLoggedIn()) {
			return;
		}
		// Fired without waiting: the reply is only logged, and a failure changes nothing locally.
		APIRequest.connect(APIRequests.V2_LOGOUT).fire(new APIWaiter() {
			@Override
			public void executionCompleted(String uri, JSONObject json, boolean cached, String tag) {
				L.iT("TJLOGOUT", "logout answered: " + json.optString("status"));
			}

			@Override
			public void executionError(String uri, int errorCode) {
				L.iT("TJLOGOUT", "logout failed: " + errorCode);
			}
		});
	}

	/**
	 * Stops the account's playback and forgets the session. The featured lists of a logged-in
	 * user are dropped as well, so the next Featured screen fetches the logged-out ones, and so
	 * is the account's Your Books list, which the next log-in reads afresh.
	 */
	private void endSession() {
		// Playback is stopped first, while the account's keys are still stored.
		if (MediaPlayerService.getBook() != null) {
			MediaPlayerService.stopPlayer(true, true, true);
		}
		clearSettings();
		removePreference("STRING_splashCategories");
		removePreference(YourBookHelper.USER_PREFERENCE);
		// The in-memory list is emptied as well as its saved copy, so nothing of the old account
		// stays in this process.
		YourBookHelper.getYourBooks().clear();
	}

	public void logout() {
		logout(true);
	}

	/**
	 * @param restartScreens start ParentActivity afresh so the drawer and pages show the
	 *            logged-out state.
	 */
	public void logout(boolean restartScreens) {
		// sendLogout must come before endSession: once the token is cleared, isLoggedIn is false
		// and sendLogout would return without sending.
		sendLogout();
		endSession();
		if (restartScreens && ParentActivity.getCurrentInstance() != null) {
			ParentActivity.getCurrentInstance().startNewInstance("featured");
		}
	}

	/**
	 * Logout from the car UI; with showLogin the car screen goes back to its login page.
	 */
	public void HMIlogout(boolean showLogin) {
		// Same order as logout, for the same reason; only the screen reset differs.
		sendLogout();
		endSession();
		if (showLogin && HMIParentActivity.getCurrentInstance() != null) {
			HMIParentActivity.getCurrentInstance().addFirstFragment(HMILogInFragment.newInstance(), "tag");
		}
	}

	/**
	 * The server answered "login": the session is no longer valid. Each such reply arrives twice,
	 * so only a call that still finds a session acts.
	 */
	public void forceLogout() {
		if (!isLoggedIn()) {
			return;
		}
		L.iT("TJLOGOUT", "forceLogout");
		// No logout request goes to the server here; only the local session is ended.
		endSession();
		// The phone UI gets a fresh ParentActivity; the car UI is reset only when no phone
		// activity is showing.
		if (ParentActivity.getCurrentInstance() != null) {
			ParentActivity.getCurrentInstance().startNewInstance();
		} else if (HMIParentActivity.getCurrentInstance() != null) {
			HMIParentActivity.getCurrentInstance().addFirstFragment(HMILogInFragment.newInstance(), "tag");
		}
	}

	/**
	 * Fetches customer/info and stores it; the waiter, when given, then gets the reply too.
	 *
	 * @param force ask the server even when a reply of the last hour is cached.
	 */
	public void updateAccount(boolean force, final APIWaiter waiter) {
		// Without a token nothing is fetched and the waiter is never called, not even with an
		// error.
		if (!isLoggedIn()) {
			return;
		}
		APIRequest request = APIRequest.connect(APIRequests.V2_GET_SUBSCRIPTION_INFO).setIsSecure(true);
		// force skips the cache entirely; otherwise SOFT_CACHE with a one-hour lifetime lets a
		// recent reply answer.
		if (force) {
			request.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE);
		} else {
			request.cacheForAnHour().setCacheBehaviour(APIRequest.CacheBehaviour.SOFT_CACHE);
		}
		request.fire(new APIWaiter() {
			@Override
			public void executionCompleted(String uri, JSONObject json, boolean cached, String tag) {
				try {
					// Fields are stored only on a success status; every getter runs before
					// setAccountSettings, so a missing field throws and the stored fields stay all
					// as they were.
					if ("success".equals(json.getString("status"))) {
						JSONObject subInfo = json.getJSONObject("data").getJSONObject("subInfo");
						setAccountSettings(subInfo.getString("subStatus"), subInfo.getString("displayStatus"),
								subInfo.getString("nextBillingDate"), subInfo.getInt("numCredits"),
								subInfo.getString("accountType"), subInfo.getString("firstName"),
								subInfo.getString("lastName"));
					}
				} catch (JSONException e) {
					L.e("Could not read the account information: " + e.getMessage());
				}
				// The waiter gets the raw reply whatever the status or parse outcome.
				if (waiter != null) {
					waiter.executionCompleted(uri, json, cached, tag);
				}
			}

			@Override
			public void executionError(String uri, int errorCode) {
				if (waiter != null) {
					waiter.executionError(uri, errorCode);
				}
			}
		});
	}

	/**
	 * Sends the device details (the legacy request adds version, screen size, device id, model,
	 * GCM id and token itself).
	 */
	public void sendUpdatedInfo() {
		APIRequest.connect("/mobile/updateDeviceInfo").setIsSecure(true).fire();
	}

	/**
	 * Hands the book to YourBookHelper, which also refuses it at the plan's book limit.
	 */
	public boolean addToMyBooks(Book book) {
		return YourBookHelper.addBook(book);
	}

	// Server settings and content lists

	/**
	 * Fetches authenticate/startup. When it has answered, a showing splash hands on to
	 * ParentActivity, and a running ParentActivity refreshes its Featured page.
	 */
	public void getSettingsFromServer() {
		// The start time lets the splash screen learn how long the startup call took.
		final long startTime = System.currentTimeMillis();
		APIRequest.connect(APIRequests.V2_STARTUP)
			.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
			.fire(new APIWaiter() {
				@Override
				public void executionCompleted(String uri, JSONObject json, boolean cached, String tag) {
					boolean success = false;
					// Every outcome, including a reply that is not success or cannot be read, ends
					// in startupCompleted, so V2_STARTUP_COMPLETED is always set once the call
					// answers.
					try {
						if ("success".equals(json.getString("status"))) {
							storeStartupSettings(json.getJSONObject("data"));
							success = true;
						}
					} catch (JSONException e) {
						L.e("Could not read the startup settings: " + e.getMessage());
					}
					startupCompleted(success, startTime);
				}

				@Override
				public void executionError(String uri, int errorCode) {
					L.iT("TJSTARTUP", "startup failed: " + errorCode);
					startupCompleted(false, startTime);
				}
			});
	}

	private void startupCompleted(boolean success, long startTime) {
		// The flag is set before the splash is told, so a splash that checks it sees startup
		// finished.
		V2_STARTUP_COMPLETED = true;
		if (SplashActivity.getCurrentInstance() != null) {
			SplashActivity.getCurrentInstance().launchParentActivity(success, System.currentTimeMillis() - startTime);
		}
		// The splash is told either way, with the success flag and elapsed milliseconds;
		// ParentActivity only on success.
		if (success && ParentActivity.getCurrentInstance() != null) {
			ParentActivity.getCurrentInstance().onsettingsUpdated();
		}
	}

	private void storeStartupSettings(JSONObject data) throws JSONException {
		// optInt stores 0 when numCategories is absent, while the keys below keep their previous
		// values when their fields are absent.
		setIntPreference("INTEGER_numSplashCategories", data.optInt("numCategories"));
		if (data.optJSONObject("categories") != null) {
			setStringPreference("STRING_splashCategories", data.getJSONObject("categories").toString());
		}
		if (data.optJSONArray("sortingOptions") != null) {
			setStringPreference("server_sorting_options", data.getJSONArray("sortingOptions").toString());
		}
		if (data.has("customerServiceTimes")) {
			setStringPreference("customerServiceTimes", data.getString("customerServiceTimes"));
		}
		if (data.has("imageBaseUrl")) {
			setStringPreference("imageBaseUrl", data.getString("imageBaseUrl"));
		}

		// The carousel has five places at most.
		ArrayList<String> images = new ArrayList<String>();
		ArrayList<String> books = new ArrayList<String>();
		JSONObject spotlight = data.optJSONObject("spotlight");
		if (spotlight != null) {
			Iterator<String> keys = ParentActivity.getSortedIterator(spotlight.keys());
			while (keys.hasNext() && images.size() < 5) {
				// An entry without imageUrl or book throws out of this method; keys stored above
				// stay, and the spotlight lists keep their old values because they are assigned
				// only after the loop.
				JSONObject item = spotlight.getJSONObject(keys.next());
				images.add(item.getString("imageUrl"));
				books.add(item.getJSONObject("book").toString());
			}
		}
		// An empty spotlight object gives null, the same as a missing one.
		spotLightImagesURLList = images.size() > 0 ? images : null;
		spotLightBookStringsList = images.size() > 0 ? books : null;
	}

	/**
	 * The startup call for the car UI; it keeps the car's category lists.
	 */
	public void getSettingsFromServerJLR() {
		APIRequest.connect(APIRequests.V2_STARTUP)
			.setIsForJLR(true)
			.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
			.fire(new APIWaiter() {
				@Override
				public void executionCompleted(String uri, JSONObject json, boolean cached, String tag) {
					try {
						if ("success".equals(json.getString("status"))) {
							JSONObject data = json.getJSONObject("data");
							// jlrCategories is required: if it is missing the exception is logged
							// and HMIParentActivity is not notified.
							setStringPreference("STRING_splashCategoriesJLR", data.getJSONObject("jlrCategories").toString());
							if (HMIParentActivity.getCurrentInstance() != null) {
								HMIParentActivity.getCurrentInstance().onsettingsUpdated();
							}
						}
					} catch (JSONException e) {
						L.e("Could not read the car startup settings: " + e.getMessage());
					}
				}

				@Override
				public void executionError(String uri, int errorCode) {
					// A failed call only logs; the last stored car categories stay stored.
					L.iT("TJJLR", "car startup failed: " + errorCode);
				}
			});
	}

	/**
	 * Keeps the categories of an authenticate/startupExternalDevice reply for Android Auto.
	 */
	public void updateSharedPrefsAUTO(JSONObject startupResponse) {
		try {
			// A reply without categories leaves the previous Auto categories stored.
			setStringPreference("STRING_splashCategoriesAUTO",
					startupResponse.getJSONObject("data").getJSONObject("categories").toString());
		} catch (JSONException e) {
			L.e("Could not read the Auto categories: " + e.getMessage());
		}
	}

	public ArrayList<Genre> getGenres() {
		// The list itself is returned; a later createGenreList swaps in a new list rather than
		// changing this one.
		return genres;
	}

	/**
	 * Builds the genre tree of a category/categories reply. The top level replaces the list that
	 * getGenres returns; an unreadable reply leaves the old list.
	 */
	public void createGenreList(JSONObject response) {
		// The tree is built into a fresh list and assigned only after the whole reply parsed, so a
		// failure midway never exposes a half-built list.
		ArrayList<Genre> topLevel = new ArrayList<Genre>();
		try {
			addGenres(response.getJSONObject("data").getJSONObject("categories"), null, topLevel);
			genres = topLevel;
		} catch (JSONException e) {
			L.e("Could not read the genre list: " + e.getMessage());
		} catch (NumberFormatException e) {
			L.e("Could not read the genre list: " + e.getMessage());
		}
	}

	private void addGenres(JSONObject categories, Genre parent, ArrayList<Genre> topLevel) throws JSONException {
		// Depth-first: each category is added, then its subcategories are attached under it before
		// the next sorted key.
		Iterator<String> keys = ParentActivity.getSortedIterator(categories.keys());
		while (keys.hasNext()) {
			JSONObject category = categories.getJSONObject(keys.next());
			// iconUrl is optional and becomes null when absent; categoryId and categoryName are
			// required.
			Genre genre = new Genre(category.getInt("categoryId"), category.getString("categoryName"),
					category.optString("iconUrl", null));
			// Only first-level categories land in topLevel; deeper ones are reachable only through
			// their parent.
			if (parent == null) {
				topLevel.add(genre);
			} else {
				parent.addChildGenre(genre);
			}
			JSONObject subCategories = category.optJSONObject("subCategories");
			if (subCategories != null) {
				addGenres(subCategories, genre, topLevel);
			}
		}
	}

	public void retrieveGenreList() {
		APIRequest.connect(APIRequests.V2_GET_CATEGORIES)
			.setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE)
			.fire(new APIWaiter() {
				@Override
				public void executionCompleted(String uri, JSONObject json, boolean cached, String tag) {
					createGenreList(json);
					// completed is true whenever the list is non-empty, which includes an
					// unreadable reply that left an earlier non-empty list in place.
					genresUpdated(genres.size() > 0);
				}

				@Override
				public void executionError(String uri, int errorCode) {
					genresUpdated(false);
				}
			});
	}

	private void genresUpdated(boolean completed) {
		if (ParentActivity.getCurrentInstance() != null) {
			ParentActivity.getCurrentInstance().onGenresUpdated(completed);
		}
	}

	/**
	 * Null when the server sent no spotlight.
	 */
	public ArrayList<String> getSpotLightImagesURLList() {
		return spotLightImagesURLList;
	}

	public ArrayList<String> getSpotLightBookStringsList() {
		return spotLightBookStringsList;
	}

	public String getCustomerServiceTimes() {
		return getAccountString("customerServiceTimes");
	}

	public boolean isServerCustomerServiceTimesAvailable() {
		return getCustomerServiceTimes().length() > 0;
	}

	public String getImageBaseUrl() {
		String url = getStringPreference("imageBaseUrl");
		// Falls back to the environment's base domain with a trailing slash until startup has
		// stored imageBaseUrl.
		return url != null ? url : CURRENT_ENVIRONMENT.baseDomain + "/";
	}

	// Device, app and connectivity

	/**
	 * 0 = no connection, 2 = cellular, 1 = Wi-Fi or any other connection.
	 */
	public int getConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like no active network.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Only TYPE_MOBILE counts as cellular; any other connected type returns 1.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		return 1;
	}

	public boolean isNetworkAvailable() {
		return getConnectionType() != 0;
	}

	private PackageInfo getPackageInfo() {
		try {
			// Looks up this app's own package; on failure callers fall back to empty strings.
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getAppVersion() {
		PackageInfo info = getPackageInfo();
		return info != null && info.versionName != null ? info.versionName : "";
	}

	public String getVersion() {
		return getAppVersion();
	}

	public String getBuildDate() {
		PackageInfo info = getPackageInfo();
		if (info == null) {
			return "";
		}
		// lastUpdateTime is when the package was last installed or updated, formatted in the
		// default locale, with a trailing space.
		return "Built: " + DateFormat.getDateTimeInstance().format(new Date(info.lastUpdateTime)) + " ";
	}

	/**
	 * ANDROID_ID, or a random id kept in the preferences when the device has none.
	 */
	public String getDeviceIdentifier() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = getStringPreference("device_uuid");
			if (id == null) {
				// Generated only once: later calls read it back, and clearSettings does not remove
				// it, so it survives logout.
				id = UUID.randomUUID().toString();
				setStringPreference("device_uuid", id);
			}
		}
		return id;
	}

	public String getScreenSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public String getGCMRegistrationId() {
		return getStringPreference("gcm_registration_id");
	}

	/**
	 * @param sendToServer also send the id with the device details while logged in.
	 */
	public void setRegistrationId(String id, boolean sendToServer) {
		setStringPreference("gcm_registration_id", id);
		// Null ids and logged-out users are stored locally but never sent.
		if (sendToServer && id != null && isLoggedIn()) {
			sendUpdatedInfo();
		}
	}

	// Storage and downloads

	/**
	 * A folder of the app on external storage, or null when the storage is not mounted.
	 */
	public File getExternalDirectory(String name) {
		// A read-only mount also returns null, since only MEDIA_MOUNTED passes.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File base = getExternalFilesDir(null);
		if (base == null) {
			// When the system gives no app folder, the Android/data/<package>/files path under the
			// storage root is built by hand.
			base = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/files");
		}
		File dir = new File(base, name);
		// Null when the folder cannot be created, so callers must handle null even with storage
		// mounted.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	public File getOldDownloadDir() {
		return getExternalDirectory("books");
	}

	public File getDownloadDir(Book book) {
		File base = getOldDownloadDir();
		// Without external storage the internal files area is used; example: book id 42 gives a
		// folder named 42 under the chosen books folder.
		if (base == null) {
			base = new File(getFilesDir(), "books");
		}
		File dir = new File(base, "" + book.getBookId());
		dir.mkdirs();
		return dir;
	}

	/**
	 * Free bytes on the download volume, or in the app's internal storage when internal is true.
	 */
	public long getFreeSpace(boolean internal) {
		// Asking for external space when external storage is unavailable measures internal storage
		// instead.
		File dir = internal ? null : getOldDownloadDir();
		if (dir == null) {
			dir = getFilesDir();
		}
		return dir.getUsableSpace();
	}

	public void startDownload() {
		AudiobookDownloader.startDownload();
	}

	// Media session

	/**
	 * Creates the app's media session; true when it was made by this call.
	 */
	public boolean initMediaSession() {
		// A second call keeps the existing session and returns false.
		if (mediaSession != null) {
			return false;
		}
		mediaSession = new MediaSessionCompat(this, "AudiobooksApp");
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		return true;
	}

	public MediaSessionCompat getMediaSession() {
		// Created on first use, so callers never get null; after releaseMediaSession a new session
		// is made.
		if (mediaSession == null) {
			initMediaSession();
		}
		return mediaSession;
	}

	public void activateMediaSession() {
		if (!getMediaSession().isActive()) {
			getMediaSession().setActive(true);
		}
	}

	public void releaseMediaSession() {
		if (mediaSession != null) {
			// Deactivated before release, and the field cleared so the next getMediaSession builds
			// a new one.
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
	}

	// Sleep timer

	public void setSleepTimer(int minutes) {
		// Cancelling first keeps at most one timer pending.
		cancelSleepTimer();
		// The long factors avoid int overflow: 60 minutes gives 3,600,000 ms, and large minute
		// counts stay correct.
		long delay = minutes * 60L * 1000L;
		// The timer runs on a daemon thread.
		sleepTimer = new Timer(true);
		// A negative delay makes schedule throw IllegalArgumentException before sleepExpiry is
		// set; 0 minutes fires at once and isSleepTimerOn stays false.
		sleepTimer.schedule(new StopPlaybackTask(), delay);
		sleepExpiry = System.currentTimeMillis() + delay;
	}

	public void cancelSleepTimer() {
		if (sleepTimer != null) {
			sleepTimer.cancel();
			// purge drops the cancelled tasks; resetting sleepExpiry below makes isSleepTimerOn
			// false at once.
			sleepTimer.purge();
			sleepTimer = null;
		}
		sleepExpiry = 0;
	}

	public boolean isSleepTimerOn() {
		// No flag is kept: the timer counts as on until its expiry passes, so it turns off by
		// itself after firing.
		return sleepExpiry > System.currentTimeMillis();
	}

	/**
	 * Epoch milliseconds of the stop, 0 when no timer runs.
	 */
	public long getSleepExpiry() {
		return isSleepTimerOn() ? sleepExpiry : 0;
	}

	// First run, review and feedback

	public boolean isFirstLaunch() {
		// The key is absent on a fresh install, reading as false, so this stays true until
		// setFirstLaunchDone.
		return !getBooleanPreference("first_launch_done");
	}

	public void setFirstLaunchDone() {
		setBooleanPreference("first_launch_done", true);
	}

	public boolean getShowTutorial() {
		// Unlike the other boolean keys this one defaults to true, so the tutorial shows until the
		// key is written false.
		return getPreferences().getBoolean("show_tutorial", true);
	}

	/**
	 * Counts resumes; every REVIEW_PROMPT_RESUMES-th one, until answered, asks whether the user
	 * enjoys the app. Yes leads to the store page, no to the feedback form.
	 */
	public void twoStepReviewProcess(final ParentActivity activity) {
		if (activity == null || getBooleanPreference("review_answered")) {
			return;
		}
		// Example: count 9 becomes 10 and 10 % 10 == 0, so the dialog shows; 11 to 19 pass
		// silently and 20 shows it again.
		int resumes = getIntPreference("review_resume_count") + 1;
		setIntPreference("review_resume_count", resumes);
		if (resumes % REVIEW_PROMPT_RESUMES != 0) {
			return;
		}
		CharSequence[] options = {"Yes", "Not really"};
		ImprovedStyleDialog.createMultipleChoiceDialog(activity, getString(R.string.app_name),
				"Are you enjoying the app?", options, 0, new ImprovedStyleDialog.DialogListener() {
					@Override
					public boolean onDialogAction(CharSequence dialogTag, int optionSelected, int allOptionsSelected) {
						// Either choice sets the answered flag, so one answer ends the prompts for
						// good.
						setBooleanPreference("review_answered", true);
						if (optionSelected == 0) {
							askForRating(activity);
						} else {
							displayFeedbackDialog(activity);
						}
						return false;
					}
				});
	}

	private void askForRating(final ParentActivity activity) {
		CharSequence[] options = {"Rate now", "No, thanks"};
		ImprovedStyleDialog.createMultipleChoiceDialog(activity, getString(R.string.app_name),
				"Would you like to rate the app?", options, 0, new ImprovedStyleDialog.DialogListener() {
					@Override
					public boolean onDialogAction(CharSequence dialogTag, int optionSelected, int allOptionsSelected) {
						// Only the first option, Rate now, opens the store; No, thanks just
						// closes.
						if (optionSelected == 0) {
							try {
								// The market scheme opens the Play Store app; with no app for it,
								// the store's web page opens instead.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
							} catch (ActivityNotFoundException e) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
							}
						}
						return false;
					}
				});
	}

	public void displayFeedbackDialog(ParentActivity activity) {
		activity.startActivity(new Intent(activity, FeedbackActivity.class));
	}

	// Debug

	public boolean isMemoryAnIssue() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Example: with a 256 MB heap limit, more than 204.8 MB in use counts, as does the
		// system's low-memory flag.
		boolean issue = memoryInfo.lowMemory || used > runtime.maxMemory() * 0.8;
		L.iT("TJMEMORY", "available: " + memoryInfo.availMem + " low: " + memoryInfo.lowMemory + " heap used: " + used
				+ " of " + runtime.maxMemory() + " issue: " + issue);
		return issue;
	}

	public void debugSettings() {
		L.iT("TJSETTINGS", "environment: " + CURRENT_ENVIRONMENT + " brand: " + CURRENT_BRAND + " version: "
				+ getAppVersion() + " logged in: " + isLoggedIn() + " connection: " + getConnectionType());
		// Non-string values only; debugStringSettings logs the string ones, so together they cover
		// every key.
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			if (!(entry.getValue() instanceof String)) {
				L.iT("TJSETTINGS", entry.getKey() + " = " + entry.getValue());
			}
		}
	}

	public void debugStringSettings() {
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			if (entry.getValue() instanceof String) {
				L.iT("TJSETTINGS", entry.getKey() + " = " + entry.getValue());
			}
		}
	}

	/**
	 * Lists the download folder: one "name (bytes)" per file.
	 */
	public String debugFiles() {
		File dir = getOldDownloadDir();
		if (dir == null) {
			return "no external storage";
		}
		StringBuilder listing = new StringBuilder();
		// Paths are relative to the download folder: a file f in subfolder 12 is listed as 12/f
		// followed by its size.
		listFiles(dir, "", listing);
		L.iT("TJFILES", listing.toString());
		return listing.toString();
	}

	private void listFiles(File dir, String path, StringBuilder listing) {
		File[] files = dir.listFiles();
		// listFiles returns null for an unreadable folder, which is then skipped.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				listFiles(f, path + f.getName() + "/", listing);
			} else {
				listing.append(path).append(f.getName()).append(" (").append(f.length()).append(")\n");
			}
		}
	}
}
