/*
 * Routes media-button broadcasts to the player: onReceive pulls the key event out of the intent
 * extras, and onMediaButtonClick maps each key-down code to a static MediaPlayerService action.
 */
package com.lanvedex.androidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class BoschWheelIntentReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction()
                .equals("android.intent.action.MEDIA_BUTTON")) {
        	// The KeyEvent travels in the intent extras under Intent.EXTRA_KEY_EVENT.
        	onMediaButtonClick( (KeyEvent) intent.getExtras().get( Intent.EXTRA_KEY_EVENT ) );
        }
    }
    
    private void onMediaButtonClick(KeyEvent event) {
    	// Only key-down events are handled
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode()) {
			// The headset hook key is recognised but left without an action.
			case KeyEvent.KEYCODE_HEADSETHOOK:
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				MediaPlayerService.skipForward();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				MediaPlayerService.skipBackward();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				MediaPlayerService.togglePlay();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				MediaPlayerService.pauseStatic();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				MediaPlayerService.playStatic();
				break;
			// Stop ends playback through stopPlayer, unlike pause, which calls pauseStatic.
			case KeyEvent.KEYCODE_MEDIA_STOP:
				MediaPlayerService.stopPlayer();
				break;
			}
		}
    }
}
