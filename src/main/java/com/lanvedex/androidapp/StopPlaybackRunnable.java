package com.lanvedex.androidapp;

/**
 * Puts the player to sleep on the UI thread: it pauses, and the sleep dialog shows.
 */
class StopPlaybackRunnable implements Runnable {
    StopPlaybackTask task;
    StopPlaybackRunnable(StopPlaybackTask task){
        super();
        this.task = task;
    }

    @Override
    public void run() {
        MediaPlayerService.goToSleep();
    }
}
