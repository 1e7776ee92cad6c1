/*
 * Robolectric tests that drive the app through a host Device against a backend reached at the
 * backend.url system property. They cover logging in with field checks and a refused password,
 * logging out through a confirm dialog, a session the server ends, and sign-up through the in-app
 * web page. Each test starts its own device. Helpers read the top dialog's texts, tap its buttons
 * by label, find the sign-up BrowserFragment, and POST to the backend from outside the app to act
 * as a web form or end a session.
 */
package com.lanvedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvedex.host.Device;
import com.lanvedex.host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@RunWith(HostRunner.class)
public class AccountTest {

	/**
	 * The account used by the log-in tests; listen123 logs it in and listen124 is refused.
	 */
	private static final String ALICE = "alice.reader@example.com";

	@Test
	public void logInChecksItsFieldsShowsTheServersRefusalThenRestartsLoggedInWithTheLibrary() {
		Device device = Device.started();
		device.click(R.id.menu_login);
		device.type(R.id.txtUser, ALICE);
		device.click(R.id.btnLogin);
		// Only the user field is filled, so the app refuses before sending any request and its
		// message is checked at once, with no waiting.
		assertTrue(dialog(), dialog().contains("Please enter a valid email address and password."));
		device.type(R.id.txtPassword, "listen124");
		device.click(R.id.btnLogin);
		// The wrong password does reach the server, so the refusal arrives asynchronously and is
		// polled for up to 20 seconds.
		assertTrue(dialog(), device.runUntil(() -> dialog().contains("The e-mail address or password is incorrect."), 20000));

		device.type(R.id.txtPassword, "listen123");
		// Kept to detect the restart: a successful log-in replaces the current activity, and the
		// book title shows the library loaded.
		Activity before = device.current();
		device.click(R.id.btnLogin);
		assertTrue(device.screen(), device.runUntil(() -> device.current() != before
				&& device.screen().contains("The Salt Road: A Novel"), 20000));
		assertEquals("Your Books", device.current().getTitle().toString());
		assertEquals(View.VISIBLE, device.current().findViewById(R.id.menu_logout).getVisibility());
		assertEquals(View.GONE, device.current().findViewById(R.id.menu_login).getVisibility());
	}

	@Test
	public void logOutAsksFirstThenEndsTheSessionHereAndOnTheServer() throws Exception {
		Device device = Device.started();
		device.login(ALICE, "listen123");
		// Saved before logging out so the server can later be asked whether this token still
		// works.
		String token = AudiobooksApp.getAppInstance().getStringPreference("token");
		device.click(R.id.menu_logout);
		// Cancel must leave the session intact, so the confirm dialog is expected again on the
		// next tap.
		tapInDialog("Cancel");
		assertTrue(AudiobooksApp.getAppInstance().isLoggedIn());

		device.click(R.id.menu_logout);
		assertTrue(dialog(), dialog().contains("Are you sure you want to log out?"));
		Activity before = device.current();
		tapInDialog("OK");
		assertTrue(device.runUntil(() -> device.current() != before, 10000));
		assertNull(AudiobooksApp.getAppInstance().getStringPreference("token"));
		assertNull(AudiobooksApp.getAppInstance().getStringPreference("customerId"));
		assertEquals(View.VISIBLE, device.current().findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.VISIBLE, device.current().findViewById(R.id.menu_signup).getVisibility());
		assertEquals(View.GONE, device.current().findViewById(R.id.menu_logout).getVisibility());
		// The server's logout is not tied to the UI, so customer info is polled until the old
		// token gets a login status instead of success.
		assertTrue(device.runUntil(() -> "login".equals(post("/api/v2/customer/info", "token=" + token)), 10000));
	}

	@Test
	public void aSessionTheServerEndsLeadsToTheLogInScreenWithItsBanner() {
		Device device = Device.started();
		device.login(ALICE, "listen123");
		// Ends the session on the server only; the app still holds the token until its next
		// request is refused.
		post("/api/v2/authenticate/logout", "token=" + AudiobooksApp.getAppInstance().getStringPreference("token"));
		Activity before = device.current();
		device.click(R.id.settings_menu_item);
		assertTrue(device.screen(), device.runUntil(() -> device.current() != before
				&& device.screen().contains("You have been logged out. Please log in again."), 20000));
		assertEquals("Log In", device.current().getTitle().toString());
		assertTrue(device.current().findViewById(R.id.btnLogin).isShown());
		assertNull(AudiobooksApp.getAppInstance().getStringPreference("token"));
	}

	@Test
	public void signUpOnTheServersPageStoresTheNewSessionAndShowsFeatured() {
		Device device = Device.started();
		device.click(R.id.menu_signup);
		BrowserFragment page = browser(device);
		String signup = shadowOf(page.webview).getLastLoadedUrl();
		assertEquals(AudiobooksApp.CURRENT_ENVIRONMENT.urlSignup, signup);
		WebViewClient client = shadowOf(page.webview).getWebViewClient();
		// Robolectric's WebView loads nothing, so the client's page callbacks are called by hand
		// to act out the load.
		client.onPageStarted(page.webview, signup, null);
		client.onPageFinished(page.webview, signup);

		// The page's form, then the address the server sends it on to.
		String next = post("/signup", "name=Nia+Park&email=nia" + System.nanoTime() + "%40example.com&password=pw123");
		// The Location of the form's 302 is fed to the client as the next page start; nanoTime in
		// the email makes each run register a new address.
		client.onPageStarted(page.webview, next, null);
		assertTrue(device.screen(), device.runUntil(() -> device.screen().contains("New Arrivals"), 20000));
		assertEquals("Featured Books", device.current().getTitle().toString());
		String token = AudiobooksApp.getAppInstance().getStringPreference("token");
		// The redirect address ends with the customer id and the token joined by underscores, and
		// the app must have stored exactly those.
		assertTrue(next, next.endsWith("_" + AudiobooksApp.getAppInstance().getCustomerId() + "_" + token));
		assertEquals("success", post("/api/v2/customer/info", "token=" + token));
		assertEquals(View.VISIBLE, device.current().findViewById(R.id.menu_logout).getVisibility());
	}

	@Test
	public void aSignUpPageThatFailsToLoadShowsTheErrorPage() {
		Device device = Device.started();
		device.click(R.id.menu_signup);
		BrowserFragment page = browser(device);
		// A failed load of the sign-up page must swap in the bundled error page and raise the
		// app's server-problem dialog.
		shadowOf(page.webview).getWebViewClient().onReceivedError(page.webview, -2, "net::ERR_NAME_NOT_RESOLVED",
				AudiobooksApp.CURRENT_ENVIRONMENT.urlSignup);
		assertEquals("file:///android_asset/error.html", shadowOf(page.webview).getLastLoadedUrl());
		assertTrue(dialog(), dialog().contains("There was a problem communicating with the server."));
	}

	private static BrowserFragment browser(Device device) {
		for (Fragment fragment : device.current().getFragmentManager().getFragments()) {
			if (fragment instanceof BrowserFragment) {
				return (BrowserFragment) fragment;
			}
		}
		throw new AssertionError("no sign-up page on\n" + device.screen());
	}

	/** The texts of the dialog on top, as a user reads them. */
	private static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives an empty string, not null, when no dialog shows, so a contains check just fails
		// and prints an empty message.
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	private static String texts(View view) {
		// Depth-first over the view tree; each TextView's text ends with a newline, and buttons,
		// being TextViews, are included too.
		String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out += texts(((ViewGroup) view).getChildAt(i));
		}
		return out;
	}

	private static void tapInDialog(String label) {
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The dialog's button ids are tried in turn; only a shown button whose text equals label
		// is clicked.
		for (int id : new int[] {R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4}) {
			TextView button = (TextView) buttons.findViewById(id);
			if (button.isShown() && label.contentEquals(button.getText())) {
				button.performClick();
				return;
			}
		}
		throw new AssertionError("no " + label + " in the dialog:\n" + dialog());
	}

	/**
	 * A POST to the stand-in backend from outside the app: the sign-up page's form, or the server's own end of a
	 * session. Gives the reply's status, or the address a redirect leads to.
	 */
	private static String post(String path, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
			// Redirects are not followed, so a 302 from the sign-up form returns its Location
			// header instead of the next page.
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() == 302) {
				return connection.getHeaderField("Location");
			}
			// The \A delimiter makes Scanner.next return the whole body as one token.
			try (InputStream in = connection.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				return new JSONObject(all.next()).getString("status");
			}
		} catch (Exception e) {
			// Any I/O or JSON failure fails the test with the cause attached.
			throw new AssertionError(e);
		}
	}
}
