package com.lanvedex.host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's media session service (system_server), which Robolectric leaves out: it owns each
 * session the app creates, keeps the metadata and playback state the session publishes, and hands a controller on
 * the session token a binder that passes its transport calls (play, pause, playFromMediaId, sendCustomAction...)
 * on to the session's callback, as the system does for Android Auto's controller.
 */
public final class MediaSessionService {

	/** What the system holds for one session. */
	public static final class Record {
		final ISessionCallback callback;
		final String packageName;
		public volatile MediaMetadata metadata;
		public volatile PlaybackState state;

		Record(String packageName, ISessionCallback callback) {
			this.packageName = packageName;
			this.callback = callback;
		}
	}

	private static final Map<Object, Record> records = new WeakHashMap<>();

	private MediaSessionService() {
	}

	/** Registers the service, also with the app's session manager; sessions created afterwards are owned by it. */
	public static void install(Context app) {
		// Only createSession is answered; other session manager calls, such as listing active
		// sessions or dispatching media keys, give null, zero or false, unlike the system service.
		ISessionManager service = proxy(ISessionManager.class, (name, args) -> "createSession".equals(name)
				? session(new Record((String) args[0], (ISessionCallback) args[1])) : null);
		ShadowServiceManager.addBinderService(Context.MEDIA_SESSION_SERVICE, ISessionManager.class, service);
		ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService", service);
	}

	/** The record of the session behind a token. */
	public static Record of(MediaSession.Token token) {
		synchronized (records) {
			return records.get(ReflectionHelpers.callInstanceMethod(token, "getBinder"));
		}
	}

	private static ISession session(Record record) {
		ISessionController controller = proxy(ISessionController.class, (name, args) -> control(record, name, args));
		synchronized (records) {
			records.put(controller, record);
		}
		return proxy(ISession.class, (name, args) -> {
			switch (name) {
				case "getController":
					return controller;
				case "setMetadata":
					record.metadata = (MediaMetadata) args[0];
					return null;
				case "setPlaybackState":
					record.state = (PlaybackState) args[0];
					return null;
				// Calls such as setActive, setQueue, setExtras and setFlags are dropped, so
				// controllers never see a queue or extras as the system would relay them.
				default:
					return null;
			}
		});
	}

	/** A controller's call: getters answer from the record, commands go to the session's callback. */
	private static Object control(Record record, String name, Object[] args) throws Exception {
		switch (name) {
			case "getMetadata":
				return record.metadata;
			case "getPlaybackState":
				return record.state;
			case "getPackageName":
				return record.packageName;
			default:
				break;
		}
		if (args == null || args.length == 0 || !(args[0] instanceof String)) {
			return null;
		}
		// play(pkg) -> onPlay(pkg, pid, uid); sendCustomAction(pkg, action, extras) -> onCustomAction(pkg, pid, uid, ...)
		String target = name.startsWith("send") ? "on" + name.substring(4)
				: "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Object[] forwarded = new Object[args.length + 2];
		forwarded[0] = args[0];
		// The pid and uid are this process's own, where the system passes those of the controlling
		// app.
		forwarded[1] = Process.myPid();
		forwarded[2] = Process.myUid();
		System.arraycopy(args, 1, forwarded, 3, args.length - 1);
		for (Method m : ISessionCallback.class.getMethods()) {
			if (m.getName().equals(target) && m.getParameterCount() == forwarded.length) {
				return m.invoke(record.callback, forwarded);
			}
		}
		return null;
	}

	interface Handler {
		Object call(String name, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Handler handler) {
		final Binder binder = new Binder();
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch (method.getName()) {
				case "asBinder":
					return binder;
				case "hashCode":
					return System.identityHashCode(self);
				case "equals":
					return self == args[0];
				case "toString":
					return type.getSimpleName() + " stand-in";
				default:
					Object result = handler.call(method.getName(), args == null ? new Object[0] : args);
					Class<?> returns = method.getReturnType();
					if (result != null || !returns.isPrimitive() || returns == void.class) {
						return result;
					}
					return returns == boolean.class ? (Object) false : returns == long.class ? (Object) 0L
							: returns == float.class ? (Object) 0f : (Object) 0;
			}
		});
	}
}
