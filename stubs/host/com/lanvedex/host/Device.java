package com.lanvedex.host;

import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.HttpURLConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvedex.androidapp.AudiobooksApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device that runs the app. Robolectric is the app's host here; this class does the part that
 * the device's system does and Robolectric leaves to the caller: it sends the launcher intent, brings up the
 * activities and starts the services that the app asks for, runs the main looper against real time so that
 * replies of the stand-in backend (which arrive on real threads) are delivered, and reads the screen.
 */
public class Device {

	public final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> current;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/** Mounts the storage, as a phone has it (HostRunner has started the stand-in backend). */
	public static Device boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return last = new Device();
	}

	private static Device last;

	/** Closes what the test's device left open (HostRunner, after each test). */
	public static void closeLast() {
		if (last != null) {
			last.close();
			last = null;
		}
	}

	/** Tells the media player's stand-in (Robolectric's shadow) of an audio address and its length, as a decoder finds it. */
	public static void audio(String url, int durationMs) {
		// The second MediaInfo argument is the preparation delay: at 0 the shadow player is
		// prepared at once with the given length, where a real player first fetches and decodes
		// the stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Gives every book of the stand-in (10001-10022) its length: each sample sampleMs, each whole book bookMs. */
	public static void audio(int sampleMs, int bookMs) {
		String root = System.getProperty("backend.url", "http://127.0.0.1:8089");
		for (int id = 10001; id <= 10022; id++) {
			audio(root + "/audio/sample/" + id + ".mp3", sampleMs);
			audio(root + "/audio/" + id + ".mp3", bookMs);
		}
	}

	/** The logged-in customer gets the book, as a redeemed credit (or a free book) gives it. */
	public void own(int bookId) throws Exception {
		String token = ((AudiobooksApp) app).getStringPreference("token");
		HttpURLConnection redeem = (HttpURLConnection) new URL(System.getProperty("backend.url", "http://127.0.0.1:8089")
				+ "/api/v2/customer/redeemCredit").openConnection();
		redeem.setDoOutput(true);
		redeem.getOutputStream().write(("token=" + token + "&bookId=" + bookId).getBytes(StandardCharsets.UTF_8));
		redeem.getInputStream().close();
	}

	/** Sends the manifest's launcher intent, as a launcher does. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(intent);
	}

	/**
	 * Leaves the activity in front (paused and stopped) until the condition holds or the time of the app's clock is up,
	 * then returns to it, as a user switching apps and back; tells whether it held.
	 */
	public boolean leaveUntil(BooleanSupplier condition, long millis) {
		current.pause().stop();
		boolean held = runUntil(condition, millis);
		current.restart().resume();
		run(500);
		return held;
	}

	public Activity current() {
		return current == null ? null : current.get();
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (current != null) {
				Activity previous = current.get();
				current.pause().stop();
				// Only the front activity's controller is kept: a previous activity that is not
				// finishing is stopped and dropped, so when the new one finishes nothing brings
				// the earlier one back, as the system's back stack would.
				if (previous.isFinishing()) {
					current.destroy();
				}
			}
			current = Robolectric.buildActivity(cls, intent).setup();
			return current.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Leaves the app as the system ends its task: the activity in front is paused, stopped and destroyed, and so are
	 * the services started or bound here.
	 */
	public void close() {
		if (current != null) {
			current.pause().stop().destroy();
			current = null;
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
	}

	@SuppressWarnings("unchecked")
	public Service service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The startId is the number of services held here, not a per-service count of starts as
		// the system gives: a second start of the only service held gets 1 again.
		return controller.withIntent(intent).startCommand(0, services.size()).get();
	}

	/** Binds a service as the system does for a client: creates it once and returns its binder. */
	@SuppressWarnings("unchecked")
	public IBinder bind(Intent intent) {
		String name = intent.getComponent().getClassName();
		try {
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// onBind runs on every call here, where the system calls it once per distinct intent and
		// hands later clients the same binder.
		return services.get(name).get().onBind(intent);
	}

	/** Runs the app for the given time of its clock, handing on what it starts. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs the app until the condition holds or the time of its clock is up; tells whether it holds. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (SystemClock.uptimeMillis() >= end) {
				return false;
			}
			// The clock moves in 50 ms steps, not continuously, with 5 ms of real sleep between
			// for the backend's replies: a limit of 10000 ms is about 200 passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			handOn();
			if (current() != null) {
				// As on a device, the activity reports the view that has its window's focus.
				shadowOf(current()).setCurrentFocus(current().getWindow().getCurrentFocus());
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	private void handOn() {
		ShadowApplication shadow = shadowOf(app);
		Intent next;
		while ((next = shadow.getNextStartedActivity()) != null) {
			// Only explicit intents for the app's own package are started; implicit intents and
			// other apps' activities are dropped, where the system would resolve them through
			// intent filters.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				start(next);
			}
		}
		while ((next = shadow.getNextStartedService()) != null) {
			if (next.getComponent() != null) {
				service(next);
			}
		}
	}

	/** Taps the view with that id on the current screen, as a user does. */
	public void click(int id) {
		View view = current().findViewById(id);
		// performClick calls the listener directly, so a disabled view counts as tapped here,
		// unlike under a finger, whose touch a disabled view does not turn into a click.
		if (view == null || !view.performClick()) {
			throw new AssertionError("nothing to tap under id " + id + " on\n" + screen());
		}
		run(500);
	}

	/** Taps the visible text or icon description (or the row that holds it), in a showing dialog first, as a user does. */
	public void clickText(String text) {
		View view = findText(text);
		while (view != null && !view.isClickable()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		if (view == null || !view.performClick()) {
			throw new AssertionError("no \"" + text + "\" to tap on\n" + screen());
		}
		run(500);
	}

	/** Touches the visible text with a finger, as a user taps a row of a list (rows take taps only as touches). */
	public void touchText(String text) {
		View view = findText(text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" to touch on\n" + screen());
		}
		touch(view, 0, 0);
	}

	/** Puts a finger on the centre of the view and lifts it dx, dy pixels away (0, 0 is a tap, else a swipe). */
	public void touch(View view, int dx, int dy) {
		// A user first scrolls the view into sight, and touches what has been laid out.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		runUntil(() -> !view.getRootView().isLayoutRequested(), 1000);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View window = view.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) {
			// With dx 100 the moves reach x+20, x+40 and so on to x+100, stamped 20 ms apart, yet
			// all are sent at once without the clock moving.
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y + dy * i / 5f, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		run(500);
	}

	/** The window of the dialog shown last, while it shows; null otherwise. */
	public View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** The text in the showing dialog, else on the screen. */
	private View findText(String text) {
		View view = dialog() == null ? null : find(dialog(), text);
		return view != null ? view : find(current().getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
				|| text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types into the field with that id. */
	public void type(int id, String text) {
		((TextView) current().findViewById(id)).setText(text);
	}

	/** Logs in through the app's own log-in screen (the drawer's Log In row), and waits for the main screen. */
	public void login(String email, String password) {
		click(app.getResources().getIdentifier("menu_login", "id", app.getPackageName()));
		type(app.getResources().getIdentifier("txtUser", "id", app.getPackageName()), email);
		type(app.getResources().getIdentifier("txtPassword", "id", app.getPackageName()), password);
		Activity before = current();
		click(app.getResources().getIdentifier("btnLogin", "id", app.getPackageName()));
		if (!runUntil(() -> current() != before, 20000)) {
			throw new AssertionError("the log-in did not restart the main screen:\n" + screen());
		}
		run(3000);
	}

	/** The password of the customers that signUp makes. */
	public static final String PASSWORD = "pw123456";

	/** A new customer through the stand-in's sign-up page, one no other test changes: its e-mail and customer id. */
	public static String[] signUp() throws Exception {
		String email = "new" + System.nanoTime() + "@example.com";
		HttpURLConnection page = (HttpURLConnection) new URL(System.getProperty("backend.url", "http://127.0.0.1:8089")
				+ "/signup").openConnection();
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		page.getOutputStream().write(("name=New+Listener&password=" + PASSWORD + "&email=" + email.replace("@", "%40"))
				.getBytes(StandardCharsets.UTF_8));
		return new String[] {email, page.getHeaderField("Location").split("_")[2]};
	}

	/** Puts the device on Wi-Fi (Robolectric's default network is mobile data). */
	public void wifi() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Launches the app and waits until the splash has handed over to the main screen. */
	public Activity start() {
		launch();
		runUntil(() -> !current().getClass().getSimpleName().equals("SplashActivity"), 20000);
		return current();
	}

	/**
	 * Boots and launches the app and lets the splash finish: its timer and the startup reply may each hand over to the
	 * main screen (after an earlier test of the run, as AudiobooksApp.splashShown stays set), within 3 s of its clock.
	 */
	public static Device started() {
		Device device = boot();
		device.start();
		device.run(3000);
		return device;
	}

	/** The screen as a user reads it: title, then every visible text, then those of a showing dialog. */
	public String screen() {
		Activity activity = current();
		StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle() + "\n");
		texts(activity.getWindow().getDecorView(), out);
		if (dialog() != null) {
			out.append("[Dialog]\n");
			texts(dialog(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			out.append("  ").append(((TextView) view).getText().toString().trim().replace('\n', ' ')).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Saves a PNG of the current screen. */
	public File screenshot(String name) throws Exception {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}
}
