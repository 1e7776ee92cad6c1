/*
 * Translates media-button broadcasts into calls on MediaPlayerService's static controls. A key
 * event must pass guards in order (event present, a book loaded, player in playable state,
 * key-down action) before its key code picks toggle, start, pause, skip forward or skip backward;
 * the headset hook also pauses.
 */
package com.lanvedex.androidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

	public RemoteControlReceiver() {
		// Shows a debug toast each time an instance of the receiver is created.
		L.debugToast("starting RCR");
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null)
            {
                return;
            }
            if (MediaPlayerService.getBook() == null)
            {
                return;
            }
            if (!MediaPlayerService.isInPlayableState())
            {
                return;
            }
            // Only ACTION_DOWN is handled, so each press acts once rather than again on release.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            {
                return;
            }
            
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
        		MediaPlayerService.togglePlay();
        		return;
        	}
            else
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                MediaPlayerService.start();
            }
            else
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);
            }
            else
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                MediaPlayerService.skipForward();
            }
            else
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    MediaPlayerService.skipBackward();
            }
            else
            {
                // Headset button pauses playback
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    MediaPlayerService.pausePlayer(MediaPlayerService.PauseReason.USER);                    
                }
            }
        }
        catch (Exception e)
        {
        	L.printStackTrace(e);
        }
    }
    
}
