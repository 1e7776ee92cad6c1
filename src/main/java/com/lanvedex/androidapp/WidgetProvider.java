/*
 * Keeps the player's home-screen widgets in step with the media player service. onReceive filters
 * broadcasts: a REMOVED_BOOK or widget update action always redraws, but a player state broadcast
 * redraws only when its state differs from the last one drawn. It also skips PREPARING and
 * PREPARED when the same book is still shown. updateWidget builds one RemoteViews per widget id,
 * wires the buttons to the service, shows the current or last played book and loads its cover
 * asynchronously. On its first call it registers the instance on the application context, and
 * static fields keep the drawn state, book and registration shared by all instances.
 */
package com.lanvedex.androidapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class WidgetProvider extends AppWidgetProvider {

	public WidgetProvider() {
		// Takes the small widget layout from the current brand, so every widget drawn by this
		// class uses that layout.
		layoutId = AudiobooksApp.CURRENT_BRAND.smallWidgetLayout;
	}

	int layoutId;
	/**
	 * Passed to ComponentName in updateWidget, so only widgets bound to this provider class are
	 * looked up and redrawn.
	 */
	Class widgetProvider = WidgetProvider.class;

	public void onReceive(Context context, android.content.Intent intent) {

		MediaPlayerService.MediaPlayerState state = null;

		// Assumes every delivered intent carries an action, since equals is called on it directly.
		if( intent.getAction().equals( "REMOVED_BOOK" )
				|| intent.getAction().equals( AppWidgetManager.ACTION_APPWIDGET_UPDATE ) ) {
			updateWidget( context );
			super.onReceive( context, intent );
			return;
		}

		Book currentBook = MediaPlayerService.getBook();

		// With no book in the service, state broadcasts are dropped and the widget keeps its last
		// drawing.
		if( null == currentBook ) { return; }

		// we don't care about other actions other than updating the player.
		Bundle extras = intent.getExtras();
		if( null != extras ) {
			state = (MediaPlayerService.MediaPlayerState) intent.getExtras().getSerializable( "com.lanvedex.androidapp.extra_state" );
		}

		if( null == state ) {
			return;
		} else {
			String stateString = state.toString();
			// Two PLAYING broadcasts in a row redraw only once: the second matches widgetState and
			// returns here.
			if( stateString.equals( widgetState ) ) {
				return;
			}
			// book is the static set by the last updateWidget; null means nothing has been drawn
			// yet, so any new state redraws.
			if( null == book ) {
				widgetState = stateString;
				updateWidget( context );
				super.onReceive( context, intent );
			} else if( book.getBookId() != currentBook.getBookId() ) {
				widgetState = stateString;
				updateWidget( context );
				super.onReceive( context, intent );
			} else {
				// same book: ignore the preparing states
				if( !stateString.equals( "PREPARED" ) && !stateString.equals( "PREPARING" ) ) {
					widgetState = stateString;
					updateWidget( context );
					super.onReceive( context, intent );
				}
			}
		}
	}

	public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget( context );
	}

	public void updateWidget(final Context context) {
		// Get all ids

		try {
			// Perform this loop procedure for each App Widget that belongs to
			// this provider

			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );

			// Registers the first provider instance to update on the application context so the
			// player's state broadcasts and REMOVED_BOOK reach onReceive.
			if( registeredWith != context.getApplicationContext() ) {
				registeredWith = context.getApplicationContext();
				context.getApplicationContext().registerReceiver( this, new IntentFilter( "com.lanvedex.androidapp.MediaPlayerService_ACTION" ) );
				context.getApplicationContext().registerReceiver( this, new IntentFilter( "REMOVED_BOOK" ) );
			}

			ComponentName component = new ComponentName( AudiobooksApp.getAppInstance().getApplicationContext(), widgetProvider );
			final int[] allWidgetIds = appWidgetManager.getAppWidgetIds( component );

			for( int appWidgetId : allWidgetIds ) {

				Intent showAppIntent = SplashActivity.getActivityIntentForWidget( null );

				// Intent for the back button
				Intent backIntent = new Intent( context, MediaPlayerService.class );
				backIntent.setAction( "com.lanvedex.androidapp0.MediaPlayerService_SKIP_BACK" );

				// Intent for the skip forward button
				Intent skipForwardIntent = new Intent( context, MediaPlayerService.class );
				skipForwardIntent.setAction( "com.lanvedex.androidapp.MediaPlayerService_SKIP_FORWARD" );

				// Intent for the play/pause button
				Intent playPauseIntent = new Intent( context, MediaPlayerService.class );
				playPauseIntent.setAction( "com.lanvedex.androidapp.MediaPlayerService_PLAY" );

				// The three service intents differ in action, so their pending intents stay
				// separate despite sharing request code 0; FLAG_UPDATE_CURRENT refreshes a
				// matching one instead of creating another.
				PendingIntent pendingIntentBack = PendingIntent.getService( context, 0, backIntent,
						PendingIntent.FLAG_UPDATE_CURRENT );

				PendingIntent pendingIntentSkipForward = PendingIntent.getService( context, 0, skipForwardIntent,
						PendingIntent.FLAG_UPDATE_CURRENT );

				PendingIntent pendingIntentPlayPause = PendingIntent.getService( context, 0, playPauseIntent,
						PendingIntent.FLAG_UPDATE_CURRENT );

				// The large widget holds the same pending intent, so it is updated in place rather
				// than cancelled.
				PendingIntent pendingIntentShowApp = PendingIntent.getActivity( context, 0, showAppIntent,
						PendingIntent.FLAG_UPDATE_CURRENT );

				final RemoteViews views = new RemoteViews( context.getPackageName(),
						layoutId );

				// Attach an on-click listener to the icon

				views.setOnClickPendingIntent( R.id.back_button, pendingIntentBack );
				views.setOnClickPendingIntent( R.id.skip_button,
						pendingIntentSkipForward );
				views.setOnClickPendingIntent( R.id.play_button,
						pendingIntentPlayPause );
				views.setOnClickPendingIntent( R.id.widgetContainer, pendingIntentShowApp );
				Intent bookIntent = new Intent(context, ParentActivity.class);
				// Brings an existing ParentActivity forward instead of stacking a new one when the
				// title is tapped.
				bookIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				PendingIntent pendingIntentBook = PendingIntent.getActivity( context, 0, bookIntent,
						PendingIntent.FLAG_UPDATE_CURRENT );
				views.setOnClickPendingIntent( R.id.title, pendingIntentBook );

				views.setViewVisibility( R.id.txt_sample_info, View.GONE );

				int playPauseImage;

				// The icon reflects the playing state only at the moment of drawing; a later state
				// broadcast is needed to flip it.
				if( MediaPlayerService.isPlaying() ) {
					playPauseImage = AudiobooksApp.CURRENT_BRAND.widgetPauseImage;
				} else {
					playPauseImage = AudiobooksApp.CURRENT_BRAND.widgetPlayImage;
				}

				views.setImageViewResource( R.id.play_button,
						playPauseImage );

				views.setOnClickPendingIntent( R.id.no_books_layout, pendingIntentShowApp );

				Book book = MediaPlayerService.getBook();

				// Falls back to the last played book, so the widget still shows a book after
				// playback has ended.
				if( null == book ) {
					book = MediaPlayerService.getPreviouslyPlayedBook();
				}

				if( book != null ) {

					// Records the drawn book for onReceive's same-book check.
					WidgetProvider.book = book;

					// Volley's ImageLoader may call onResponse at once with isImmediate true and
					// again when the image arrives; each call pushes the whole views object for
					// this widget id.
					ImageHelper.getClassicImageLoader().get(
							book.getCoverUrl(),
							new ImageLoader.ImageListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									try {
										views.setImageViewResource( R.id.img_cover,
												R.drawable.placeholder );
										appWidgetManager.updateAppWidget(
												appWidgetId, views );

									} catch( Exception e ) {
										e.printStackTrace();
									}
								}

								@Override
								public void onResponse(
										ImageLoader.ImageContainer response, boolean isImmediate) {
									try {
										views.setImageViewBitmap( R.id.img_cover,
												response.getBitmap() );
										appWidgetManager.updateAppWidget(
												appWidgetId, views );
									} catch( Exception e ) {
										e.printStackTrace();
									}
								}
							} );

					views.setTextViewText( R.id.title, book.getTitle() );
					views.setTextViewText( R.id.author, book.getAuthor() );

					views.setViewVisibility( R.id.no_books_layout, View.GONE );
					views.setViewVisibility( R.id.player, View.VISIBLE );

				} else {
					// With no book, only the empty layout shows, and tapping it opens the app
					// through the intent set above.
					views.setViewVisibility( R.id.no_books_layout, View.VISIBLE );
					views.setViewVisibility( R.id.player, View.GONE );
				}

				// Tell the AppWidgetManager to perform an update on the current
				// app widget
				if( views != null ) {
					// Pushes the views for this id right away, without waiting for the cover
					// request.
					appWidgetManager.updateAppWidget( appWidgetId, views );
				}

			}
		} catch( Exception e ) {

		}

	}

	/**
	 * Last state string drawn; onReceive compares incoming states against it to skip repeats.
	 */
	static String widgetState;
	static Book book;
	// The application context an instance was registered with, so later updates don't register
	// again.
	static Context registeredWith;

}
