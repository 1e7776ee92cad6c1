/*
 * Timer callback that hands StopPlaybackRunnable to the current activity's UI thread, and does
 * nothing when no activity exists.
 */
package com.lanvedex.androidapp;

import java.util.TimerTask;

class StopPlaybackTask extends TimerTask {

    @Override
    public void run() {
    	if(ParentActivity.getCurrentInstance() != null) {
    		ParentActivity.getCurrentInstance().runOnUiThread(new StopPlaybackRunnable(this));
    	}
    }

}
