package com.lanvedex.androidapp;

/**
 * Stops the player on the UI thread with fixed arguments.
 */
class StopPlaybackRunnable implements Runnable {
    StopPlaybackTask task;
    StopPlaybackRunnable(StopPlaybackTask task){
        super();
        this.task = task;
    }

    @Override
    public void run() {
        MediaPlayerService.stopPlayer(false, true, false);
    }
}
