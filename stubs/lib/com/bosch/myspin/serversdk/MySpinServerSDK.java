/*
 * Stand-in for the Bosch mySpin server SDK, which no registry serves: the phone-to-car connection
 * state and its listeners. Without a car there is no connection, unless a run or a test sets one
 * with setConnected, or the system property "car" is "true" at start.
 */
package com.bosch.myspin.serversdk;

import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MySpinServerSDK {

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    private static MySpinServerSDK sharedInstance;

    private final List<ConnectionStateListener> listeners = new ArrayList<ConnectionStateListener>();
    private Application application;
    private volatile boolean connected = "true".equals(System.getProperty("car"));

    public static synchronized MySpinServerSDK sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MySpinServerSDK();
        }
        return sharedInstance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Sets the connection state (host runner and tests). On a change every registered listener
     * hears of it on the main thread.
     */
    public void setConnected(final boolean isConnected) {
        if (connected == isConnected) return;
        connected = isConnected;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionStateListener> current;
                synchronized (listeners) {
                    current = new ArrayList<ConnectionStateListener>(listeners);
                }
                for (ConnectionStateListener listener : current) {
                    listener.onConnectionStateChanged(isConnected);
                }
            }
        });
    }

    /** A new application object is a new process of the app: the listeners of the one before went with it. */
    public void registerApplication(Application application) throws MySpinException {
        synchronized (listeners) {
            if (this.application != application) listeners.clear();
            this.application = application;
        }
    }

    public void registerDialog(Dialog dialog) throws MySpinException {
    }

    /**
     * Registering does not report the current state; callers check isConnected themselves.
     */
    public void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
