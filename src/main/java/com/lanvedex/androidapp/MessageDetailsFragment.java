/*
 * Shows one message full screen with its image, body, an action row and optional share buttons.
 * newInstance parcels the Message into the arguments, and onCreateView reads it back and passes it
 * to init. init binds every view and records that the message was read. It then broadcasts the
 * change to the drawer and cancels the matching system notification. Taps on the image or the
 * action row go through takeAction, which chooses a ParentActivity screen from the message's
 * action string.
 */
package com.lanvedex.androidapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class MessageDetailsFragment extends AudiobooksFragment {
	/**
	 * Once set, this is reused when the view is recreated, so the arguments are read only the
	 * first time.
	 */
	protected Message mMessage = null;
	View mView = null;
	static int fragmentContainerId = 0;
	
	NetworkImageView messageBookImage;
	ImageLoader.ImageListener imageListener;
	TextView description;
	TextView messageTitle;
	ImageView starIcon;

	ImageView actionIcon;
	TextView textViewTakeAction;
	
	RelativeLayout visitWebLink;


	RelativeLayout facebookButton;
	RelativeLayout archiveLayoutButton;
	RelativeLayout closeLayoutButton;
	RelativeLayout twitterButton;
	LinearLayout messageControlDock;
	
	public static MessageDetailsFragment newInstance(Message message) {
		MessageDetailsFragment fragment = new MessageDetailsFragment();
		Bundle args = new Bundle();
		// The key "message" must match the reads in onCreateView and the write in
		// onSaveInstanceState.
		args.putParcelable("message", message);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Builds a Volley listener that fades in a loaded bitmap. If the bitmap is null, it shows
	 * default_image_resource unless that is 0. Errors are ignored, so the view keeps whatever it
	 * showed before.
	 */
	public static ImageLoader.ImageListener getImageListener(final ImageView view, final int default_image_resource) {
		return new ImageLoader.ImageListener() {
			@Override
	        public void onErrorResponse(VolleyError error) {}
	
	        @Override
	        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
	        	if (response.getBitmap() != null) {
		        	view.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fadein));
		        	view.setImageBitmap(response.getBitmap());
		        	view.setVisibility ( View.VISIBLE );
	        	} else if(default_image_resource != 0) {
	        		view.setImageResource(default_image_resource);
	        	}
	        }
	    };
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mMessage == null) mMessage = (Message)this.getArguments().get("message");
		mView = inflater.inflate(R.layout.message_details, container, false);
		
		
	    // If either is missing, the bare inflated layout is returned with no data bound.
	    if(mView != null && mMessage != null) init(mMessage, mView);
		return mView;
	}
	
	private void init(final Message message, View base) {
		setTitle( message.getMessageTitle() );
		
		
		messageControlDock = (LinearLayout) base
				.findViewById(R.id.message_control_dock);
		
		archiveLayoutButton = (RelativeLayout) base
				.findViewById(R.id.archive_layout_button);
		
		// Archiving stores the flag for the current customer, then sends the user back to the
		// message centre.
		archiveLayoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHandler.getInstance().setMessageIsArchived(message.getMessageId(), AudiobooksApp.getAppInstance().getCustomerId());
				ParentActivity.getCurrentInstance().displayMessageCentre();
			}
		});
		
		// An already archived message gets its control dock collapsed to zero height and the
		// archive button hidden.
		if ( DatabaseHandler.getInstance().getMessageIsArchived(message.getMessageId(), AudiobooksApp.getAppInstance().getCustomerId()) ) {
			messageControlDock.getLayoutParams().height = 0;
			archiveLayoutButton.setVisibility(View.GONE);
		}
		
		closeLayoutButton = (RelativeLayout) base
				.findViewById(R.id.close_layout_button);
		
		closeLayoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		description = (TextView) base.findViewById(R.id.description);
		// Lets a long body scroll inside the TextView.
		description.setMovementMethod(new ScrollingMovementMethod());
		
		messageBookImage = (NetworkImageView) base
				.findViewById(R.id.message_book_image);
		// The safe getter means a host-less URL loads the placeholder image URL instead of
		// failing.
		messageBookImage.setImageUrl(message.getSafeSecondaryImageUrl(), ImageHelper.getClassicImageLoader());
		messageBookImage.setDefaultImageResId(R.drawable.placeholder_loading);
		// Tapping the image does the same as tapping the action row.
		messageBookImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeAction(message);			
			}			
		});
		imageListener = getImageListener( messageBookImage,R.drawable.placeholder_loading );
		
		starIcon = (ImageView) base.findViewById(R.id.star_icon);
		// The category icon is set up only when the two image URLs differ. If they are equal, for
		// example both "" because the payload had neither key, the star icon stays as the layout
		// defines it.
		if(!message.getImageUrl().equals(message.getSecondaryImageUrl())){
			NetworkImageView networkIcon = (NetworkImageView) base.findViewById(R.id.network_icon);
			
			// Any category other than the three checked keeps the account icon; "news" maps to the
			// emergency indicator.
			int categoryIcon = R.drawable.icon_messagetypeindicator_account; 
			if(message.getCategory().equals("account")){
				categoryIcon = R.drawable.icon_messagetypeindicator_account;
			}else if(message.getCategory().equals("promotional")){
				categoryIcon = R.drawable.icon_messagetypeindicator_promo;
			}else if(message.getCategory().equals("news")){
				categoryIcon = R.drawable.icon_messagetypeindicator_emergency;
			}
			
			networkIcon.setVisibility(View.VISIBLE);
			starIcon.setVisibility(View.GONE);
			networkIcon.setDefaultImageResId(categoryIcon);
			networkIcon.setErrorImageResId(categoryIcon);
			// With no host, nothing is fetched: both the network icon and the reshown star display
			// the category drawable.
			if(Uri.parse(message.getImageUrl()).getHost() != null) {
				networkIcon.setImageUrl(message.getImageUrl(), ImageHelper.getClassicImageLoader());
			} else {
				starIcon.setVisibility(View.VISIBLE);
				networkIcon.setImageResource(categoryIcon);
				starIcon.setImageResource(categoryIcon);
			}
		}
		
		
		actionIcon = (ImageView) base.findViewById(R.id.action_icon);
		textViewTakeAction = (TextView) base.findViewById(R.id.take_action_text);
				
		// Each known action gets its own icon. Its label is actionPageTitle when set, otherwise
		// "show" plus a per-action default. Any other action leaves the layout's icon and text
		// untouched.
		if(message.getAction().equals("bookdetailspage")) {
			actionIcon.setImageResource(R.drawable.icon_book_black); 
			if (message.getAciontPageTitle().isEmpty()) {
				textViewTakeAction.setText(this.getString(R.string.show) +" "+this.getString(R.string.action_page_title_book_details));
			} else {
				textViewTakeAction.setText(message.getAciontPageTitle());
			}

		} else if(message.getAction().equals("booklist")) {
			actionIcon.setImageResource(R.drawable.icon_browse_black); 
			if (message.getAciontPageTitle().isEmpty()) {
				textViewTakeAction.setText(this.getString(R.string.show) +" "+this.getString(R.string.action_page_title_book_list));
			} else {
				textViewTakeAction.setText(message.getAciontPageTitle());
			}
		} else if (message.getAction().equals("externalurl")) {
			actionIcon.setImageResource(R.drawable.icon_weblink_black); 
			if (message.getAciontPageTitle().isEmpty()) {
				textViewTakeAction.setText(this.getString(R.string.show) +" "+this.getString(R.string.action_page_title_weblink));
			} else {
				textViewTakeAction.setText(message.getAciontPageTitle());
			}
		} else if (message.getAction().equals("genrelist")) {
			actionIcon.setImageResource(R.drawable.icon_browse_black);
			if (message.getAciontPageTitle().isEmpty()) {
				textViewTakeAction.setText(this.getString(R.string.show) +" "+this.getString(R.string.action_page_title_genrelist));
			} else {
				textViewTakeAction.setText(message.getAciontPageTitle());
			}
		} else if(message.getAction().equals("search")) {
			actionIcon.setImageResource(R.drawable.icon_browse_black); 
			if (message.getAciontPageTitle().isEmpty()) {
				textViewTakeAction.setText(this.getString(R.string.show) +" "+this.getString(R.string.action_page_title_search));
			} else {
				textViewTakeAction.setText(message.getAciontPageTitle());
			}
		}
		
		visitWebLink = (RelativeLayout) base.findViewById(R.id.visit_web_link);
	
		
		visitWebLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takeAction(message);				
			}			
		});
		
		// Must run after setOnClickListener, which makes the view clickable again. A "text"
		// message has no target, so the row is disabled and its label and icon hidden.
		if (message.getAction().equals("text")) {
			visitWebLink.setClickable(false);
			textViewTakeAction.setVisibility(View.GONE);
			actionIcon.setVisibility(View.GONE);
		}
		
		// The long body wins whenever the payload supplied a non-empty "body".
		if(message.getIsLongMessage()) description.setText(message.getLongMessage());
		else description.setText(message.getShortMessage());
		messageTitle = (TextView) base.findViewById(R.id.message_title);
		messageTitle.setText(message.getMessageTitle());


		final View facebookButton = base.findViewById(R.id.facebook_button);
		final View twitterButton = base.findViewById(R.id.twitter_button);
		final View googlePlusButton = base.findViewById(R.id.google_plus_button);
		
		
		// A share button appears only when its text is longer than five characters; a text of
		// exactly five characters hides it.
		if (message.getFacebookMessage().length() > 5) {
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else
			facebookButton.setVisibility(View.GONE);

		if (message.getPlusMessage().length() > 5) {
			googlePlusButton.setVisibility(View.VISIBLE);
			googlePlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Shares the bitmap currently displayed. If the drawable is not a
					// BitmapDrawable, the cast throws and a null image is passed on.
					Bitmap buttonImage = null;
					if (messageBookImage != null) {
						try {
							buttonImage = ((BitmapDrawable) messageBookImage.getDrawable()).getBitmap();
						} catch (Exception e) {
						}
					}

					ParentActivity.getCurrentInstance().shareOnGooglePlus(  message.getSecondaryImageUrl(), message.getPlusMessage(), message.getExternalUrl(), buttonImage);
				}
			});
		} else
			googlePlusButton.setVisibility(View.GONE);

		if (message.getTwitterMessage().length() > 5) {
			twitterButton.setVisibility(View.VISIBLE);
			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else
			twitterButton.setVisibility(View.GONE);

		
		
		// Viewing the message marks it read for the current customer. The broadcast lets the
		// drawer refresh its unread count.
		DatabaseHandler.getInstance().setMessageIsRead(message.getMessageId(), AudiobooksApp.getAppInstance().getCustomerId());

		LocalBroadcastManager.getInstance(AudiobooksApp.getAppInstance()).sendBroadcast(new Intent("DRAWER_UPDATE_UNREAD_MESSAGES"));


		// Once the database confirms the read flag, the system notification whose id equals this
		// message's id is cancelled.
		if ( DatabaseHandler.getInstance().getMessageIsRead(message.getMessageId(), AudiobooksApp.getAppInstance().getCustomerId()) && 
				Context.NOTIFICATION_SERVICE != null ) {
			final NotificationManager manager = (NotificationManager) AudiobooksApp.getAppInstance()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(message.getId());
		}
	}
	
	/**
	 * Falls back to the view inflated here whenever the base fragment reports none.
	 */
	@Override
	public View getView () {
		if ( super.getView() == null ) return mView;
		return super.getView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the message under the same key the arguments use.
		outState.putParcelable("message", mMessage);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the message title each time the fragment resumes.
		if(mMessage != null) setTitle(mMessage.getMessageTitle(), null);
	}
	
	
	/**
	 * Dispatches on the action string. For "bookdetailspage" and "genrelist" the parameter must
	 * parse as an integer, or Integer.parseInt throws, for example on "". "text" and unknown
	 * actions do nothing.
	 */
	private void takeAction(Message message) {
		if (message.getAction().equals("search")) {
			ParentActivity.getCurrentInstance().showSearchResults(
					message.getAciontPageTitle(),
					message.getActionParameterString());
		} else if (message.getAction().equals("externalurl")) {
			ParentActivity.getCurrentInstance().showLandingPage(
					message.getActionParameterString());
		} else if (message.getAction().equals("bookdetailspage")) {
			ParentActivity.getCurrentInstance().showBookDetailsPage(
					Integer.parseInt(message.getActionParameterString()));
		} else if (message.getAction().equals("genrelist")) {

			ParentActivity.getCurrentInstance().showGenreList(
					Integer.parseInt(message.getActionParameterString()));
		} else if (message.getAction().equals("booklist")) {
			ParentActivity.getCurrentInstance().showBookListView(
					message.getAciontPageTitle(),
					message.getActionParameterString());
		}
		
	}
}
