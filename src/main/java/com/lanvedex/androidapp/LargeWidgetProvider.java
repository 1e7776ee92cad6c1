/*
 * Draws the large home-screen player widget from the media player service's current book, or its
 * previously played book, and keeps it in step with player state broadcasts. onReceive filters
 * incoming intents: update requests and REMOVED_BOOK always redraw, while player broadcasts redraw
 * only when the state text differs from the last one recorded and the book changed, no book was
 * drawn yet, or the state is not a preparation step. updateWidget registers the provider for those
 * broadcasts once per application context, then builds RemoteViews for every widget id with button
 * intents, play or pause image, title, author and an asynchronously loaded cover. The static
 * widgetState and book fields hold what was last drawn and are shared by every provider instance.
 */
package com.lanvedex.androidapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.lanvedex.androidapp.MediaPlayerService.MediaPlayerState;

public class LargeWidgetProvider extends AppWidgetProvider {
	/**
	 * Layout and provider class used by updateWidget to inflate views and to look up this
	 * provider's widget ids.
	 */
	int layoutId = AudiobooksApp.CURRENT_BRAND.largeWidgetLayout;
	Class widgetProvider = LargeWidgetProvider.class;
	/**
	 * Static so every instance compares against the same last drawn state; onReceive writes
	 * widgetState and updateWidget writes book.
	 */
	static String widgetState;
	static Book book;
	// The application context an instance was registered with, so later updates don't register again.
	static Context registeredWith;

	@Override
	public void onReceive(Context context, Intent intent) {
		// These redraw without changing widgetState, so the next player broadcast is still
		// compared with the last state seen.
		if(intent.getAction().equals("REMOVED_BOOK") || intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            updateWidget(context);
            super.onReceive(context, intent);
            return;
        }
		
		
		// Player broadcasts are ignored while the service has no book, or when the intent carries
		// no state extra.
		Book currentBook = MediaPlayerService.getBook();
		if(currentBook == null) return;
		MediaPlayerState state = null;
		if(intent.getExtras() != null) state = (MediaPlayerState) intent.getExtras().getSerializable("com.lanvedex.androidapp.extra_state");
		if(state == null) return;
		String newState = state.toString();
		// States are compared by their toString text, so two broadcasts with the same state redraw
		// only once.
		if(newState.equals(widgetState))
			return;
		
		// Nothing drawn yet: any new state, even a preparation step, is recorded and redrawn.
		if(book == null) {
			widgetState = newState;
			updateWidget(context);
			super.onReceive(context, intent);
			return;
		}
		
		// A different book in the service always redraws, whatever the state.
		if(book.getBookId() != currentBook.getBookId()) {
			widgetState = newState;
			updateWidget(context);
			super.onReceive(context, intent);
			return;
		}
		
		// Same book: preparation steps don't change what the widget shows
		if(newState.equals("PREPARED") || newState.equals("PREPARING")) {
			return;
		}
		
		// Only reached for non-preparation states of the same book, so a skipped PREPARING or
		// PREPARED leaves the older state recorded.
		widgetState = newState;
		
		updateWidget(context);
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context);
	}
	
	/**
	 * Any exception ends the whole update silently, so widgets after the failing id keep their old
	 * views.
	 */
	public void updateWidget(final Context context) {
		try {
			final AppWidgetManager appWidgetManager;
			appWidgetManager = AppWidgetManager.getInstance(context);
			
			// The first instance to update is registered for player broadcasts and REMOVED_BOOK,
			// which are handled by onReceive above.
			if(registeredWith != context.getApplicationContext()) {
				registeredWith = context.getApplicationContext();
				context.getApplicationContext().registerReceiver(this, new IntentFilter("com.lanvedex.androidapp.MediaPlayerService_ACTION"));
				context.getApplicationContext().registerReceiver(this, new IntentFilter("REMOVED_BOOK"));
			}
			
			// Ids come from the class in widgetProvider, so only widgets of this provider are
			// redrawn.
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(AudiobooksApp.getAppInstance().getApplicationContext(), widgetProvider));
			for(final int appWidgetId : ids) {
				Intent activityIntent = SplashActivity.getActivityIntentForWidget(null);
				Intent backIntent = new Intent(context, MediaPlayerService.class);
				backIntent.setAction("com.lanvedex.androidapp0.MediaPlayerService_SKIP_BACK");			
				Intent skipIntent = new Intent(context, MediaPlayerService.class);
				skipIntent.setAction("com.lanvedex.androidapp.MediaPlayerService_SKIP_FORWARD");			
				Intent playIntent = new Intent(context, MediaPlayerService.class);
				playIntent.setAction("com.lanvedex.androidapp.MediaPlayerService_PLAY");
		
				// All three service intents use request code 0 but differ by action, so they
				// remain separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing one
				// instead of making a new one.
				PendingIntent backPendingIntent = PendingIntent.getService(context, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent skipPendingIntent = PendingIntent.getService(context, 0, skipIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent playPendingIntent = PendingIntent.getService(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The small widget holds the same activity PendingIntent, so it is updated in place
                // rather than cancelled.
                PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                
                views.setOnClickPendingIntent(R.id.back_button, backPendingIntent);
                views.setOnClickPendingIntent(R.id.skip_button, skipPendingIntent);
                views.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
                views.setOnClickPendingIntent(R.id.widgetContainer, activityPendingIntent);
                
                int id;
                // The play button shows the pause image while the service reports playing and the
                // play image otherwise, as read at redraw time.
                if(MediaPlayerService.isPlaying())
                	id = AudiobooksApp.CURRENT_BRAND.widgetPauseImage;
                else
                	id = AudiobooksApp.CURRENT_BRAND.widgetPlayImage;
                views.setImageViewResource(R.id.play_button, id);
                
                views.setOnClickPendingIntent(R.id.no_books_layout, activityPendingIntent);
                Book bookToWorkWith;
                // Falling back to the previously played book keeps the last book on screen after
                // playback ends; only when both are null is the no-books layout shown.
                Book currentBook = MediaPlayerService.getBook();
                if(currentBook != null) {
                	bookToWorkWith = currentBook;
                } else {
                	bookToWorkWith = MediaPlayerService.getPreviouslyPlayedBook();
                }
                if(bookToWorkWith != null) {
                	book = bookToWorkWith;
                	// The listener captures this same views object, so when the cover arrives or
                	// fails it pushes the views again with the image or placeholder, along with
                	// the text and visibility set below.
                	ImageHelper.getClassicImageLoader().get(bookToWorkWith.getCoverUrl(), new ImageListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							try {
								views.setImageViewResource(R.id.img_cover, R.drawable.placeholder);
								appWidgetManager.updateAppWidget(appWidgetId, views);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
			
						@Override
						public void onResponse(ImageContainer icon, boolean cached) {
							try{
								views.setImageViewBitmap(R.id.img_cover, icon.getBitmap());
								appWidgetManager.updateAppWidget(appWidgetId, views);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
                	
                	views.setTextViewText(R.id.title, bookToWorkWith.getTitle());
                	views.setTextViewText(R.id.author, bookToWorkWith.getAuthor());
                	views.setViewVisibility(R.id.no_books_layout, View.GONE);
                	views.setViewVisibility(R.id.player, View.VISIBLE);
                } else {
                	views.setViewVisibility(R.id.no_books_layout, View.VISIBLE);
                	views.setViewVisibility(R.id.player, View.GONE);
                }
                // Pushes the text and visibility right away; the cover is applied by the
                // listener's own update.
                if(views != null)
					appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		} catch (Exception e) {
        	return;
		}
	}
}
