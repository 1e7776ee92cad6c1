/*
 * Shows the splash layout and then, after a timed delay, hands off to one of two screens: the HMI
 * screen when the MySpin server SDK reports a connection, otherwise the parent screen. onCreate
 * registers the application with the SDK, and onStart and onStop register and unregister this
 * activity as connection listener. onResume decides which launch to post. Launches are posted on
 * one shared handler that onPause empties, and each launch finishes the splash. A static reference
 * to the resumed instance stays reachable through getCurrentInstance.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

public class SplashActivity extends ActionBarActivity implements MySpinServerSDK.ConnectionStateListener {

    /**
     * Minimum total time in milliseconds the splash stays up before the parent screen, and the
     * fixed delay before the HMI screen.
     */
    public static int SPLASH_TIME_OUT = 3000;

    /**
     * Set in onCreate and onResume and cleared in onPause, so it is null whenever no splash is in
     * the foreground.
     */
    public static SplashActivity currentInstance = null;

    public static boolean splashShown = false;

    private boolean launchedHMI = false;

    /**
     * Holds the pending launches; onPause drops them and onResume posts them again.
     */
    private final Handler handler = new Handler();

    /**
     * Builds a MAIN/LAUNCHER intent for this activity, using the application instance as context.
     */
    public static Intent getActivityIntentForWidget(Activity activityContext) {
        Intent intent = new Intent(AudiobooksApp.getAppInstance(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;

    }

    public static SplashActivity getCurrentInstance() {
        return currentInstance;
    }

    public void launchParentActivity(final boolean wasStartupSuccess, long timeSoFar) {
        L.iT("TJJLR", "launchParentActivity");
        L.iT("TJJLR","launchParentActivity MySpinServerSDK.sharedInstance().isConnected() = " + MySpinServerSDK.sharedInstance().isConnected());

        // When connected, the HMI path in onConnectionStateChanged handles the hand-off, so no
        // parent launch is posted.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            L.iT("TJJLR", "launchParentActivity returning");
            return;
        }

        L.iT("TJSTARTUP","launchParentActivity");


        /*
         * Keep the splash screen up until SPLASH_TIME_OUT has passed in total.
         */

        final long timeToWait=(timeSoFar>SPLASH_TIME_OUT)?0:(SPLASH_TIME_OUT-timeSoFar);
        L.iT("TJJLR", "timeToWait = " + timeToWait);

        // The wait tops up the time already spent: a timeSoFar of 1200 gives 1800 ms, and any
        // timeSoFar over 3000 gives 0.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent intent = new Intent(SplashActivity.this, ParentActivity.class);
                // Passes the splash's own launch extras on to the parent screen before adding the
                // startup result.
                intent.putExtras(getIntent());
                intent.putExtra("STARTUP_SUCCESS", wasStartupSuccess);
                L.iT("TJJLR", "launching parent activity 2");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);


                // close this activity
                finish();
            }
        }, timeToWait);
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        L.iT("TJJLR","SplashActivity onConnectionStateChanged = " + connected);

        // A disconnect posts nothing. A connection starts fetching server settings and posts the
        // HMI launch after the full SPLASH_TIME_OUT, however long the splash has already shown.
        if(connected){
            AudiobooksApp.getAppInstance().getSettingsFromServerJLR();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    // Start your app main activity
                    Intent intent = new Intent(SplashActivity.this, HMIParentActivity.class);
                    Bundle bundle=new Bundle();
                    // Lets the HMI screen know the splash started it.
                    bundle.putBoolean("launchedBySplash",true);
                    intent.putExtras(bundle);
                    L.iT("TJJLR", "SplashActivity starting HMI Activity");
                    startActivity(intent);

                    // close this activity
                    finish();
                }
            }, SPLASH_TIME_OUT);


        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.splashscreen);
        currentInstance = this;

        try {
            MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        currentInstance = null;
        // Dropping every pending callback stops a delayed launch from starting a screen while the
        // splash is in the background.
        handler.removeCallbacksAndMessages(null);

    }
    @Override
    public void onResume() {
        L.iT("TJSTARTUP", "onResume");

        super.onResume();
        currentInstance = this;
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        L.iT("TJJLR","onresume MySpinServerSDK.sharedInstance().isConnected() = " + MySpinServerSDK.sharedInstance().isConnected());

        L.iT("TJSTARTUP","AudiobooksApp.splashShown = " + AudiobooksApp.splashShown );
        L.iT("TJSTARTUP","MediaPlayerService.splashShown = " + MediaPlayerService.splashShown );
        L.iT("TJSTARTUP","AudiobooksApp.V2_STARTUP_COMPLETED= " + AudiobooksApp.V2_STARTUP_COMPLETED);
        // When connected, both splash-shown flags are set before the HMI path runs. When not
        // connected, a parent launch is posted with timeSoFar 0, which means a full 3000 ms wait,
        // but only if the splash was shown before or startup completed; otherwise nothing is
        // posted here.
        if(MySpinServerSDK.sharedInstance().isConnected()) {
            AudiobooksApp.splashShown = true;
            MediaPlayerService.splashShown = true;
            onConnectionStateChanged(true);

        } else if(AudiobooksApp.splashShown || MediaPlayerService.splashShown || AudiobooksApp.V2_STARTUP_COMPLETED){
            launchParentActivity(true, 0);
        }

        // Because the flags are set after the check, the first resume posts no parent launch,
        // while a later resume, such as a return after onPause, does.
        AudiobooksApp.splashShown = true;
        MediaPlayerService.splashShown = true;

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Paired with the unregister in onStop, so connection changes arrive only while the
            // activity is started.
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }
}
