/*
 * Holds the branding for each app variant as one enum constant: which logos, colours, backgrounds,
 * spinners and star images to use, plus layouts and a sign-up URL. Twenty constructor arguments
 * set most fields directly. The rest are derived from brandId inside the constructor, either by a
 * brandId==0 ternary or by the switch at the end. The ternaries split AUDIOBOOKS from the three
 * white-label brands, and the switch picks each brand's widget layouts, widget play and pause
 * images, sign-up URL and genre list layout.
 */
package com.lanvedex.androidapp;

public enum BrandsEnum {
	
	/**
	 * AUDIOBOOKS is the only constant with brandId 0, so it alone gets genre_item,
	 * genre_list_layout and the environment's sign-up URL. Its background arguments are colour
	 * resources, while the other brands pass drawables.
	 */
	AUDIOBOOKS( "Audiobooks", 				0,	
				"#EF7521", 			//Action bar color
				R.drawable.logo_large_white, 
				R.drawable.notification_icon, 
				R.drawable.empty_drawable, 
				R.color.ABCText,
				R.color.ABCFeaturedText,
				"",						//String prefix for strings.xml file
				R.color.NEWGrey1, 		//Main Background Color
				R.color.NEWMainOrange,  //Splash background
				R.color.NEWMainOrange,  //Sliding drawer selection image
				R.drawable.logo,		//Login screen logo
				R.color.NEWGrey1,		//Login background
				R.layout.horizontal_book_list_item, //Featured scroll view snipet layout
				R.drawable.rotational_spinner_orange,
				R.drawable.rotational_spinner_orange_small,
				R.drawable.orange_full_star,
				R.drawable.star_half_big,
				R.drawable.orange_empty_star
				),
	
	/**
	 * B_N (brandId 1) alone uses the dark widget play button and the black pause image in the
	 * switch below.
	 */
	B_N(	   "Audiobooks", 				1,	
				"#295a33", 			//Action bar color
				R.drawable.bn_logo, 
				R.drawable.bn_icon, 
				R.drawable.bn_actionbar_icon, 
				R.color.BNText,
				R.color.BNFeaturedText,
				"bn_",						//String prefix for strings.xml file
				R.drawable.bn_bg, 		//Main Background Color
				R.drawable.bn_bg,  		//Splash background
				R.drawable.bn_menu_background,  //Sliding drawer selection image
				R.drawable.bn_logo,		//Login screen logo
				R.drawable.bn_bg,		//Login background
				R.layout.horizontal_book_list_item_white,
				R.drawable.rotational_spinner_green,
				R.drawable.rotational_spinner_green_small,
				R.drawable.green_star_full,
				R.drawable.green_star_half,
				R.drawable.green_star_empty
				),
	
	KOBO(      "Audiobooks", 				2,	
				"#1daec7", 			//Action bar color
				R.drawable.kobo_logo_blue, 
				R.drawable.kobo_icon, 
				R.drawable.kobo_actionbar_icon, 
				R.color.KOBOText,
				R.color.KOBOFeaturedText,
				"kobo_",						//String prefix for strings.xml file
				R.drawable.kobo_bg, 		//Main Background Color
				R.drawable.kobo_bg,  		//Splash background
				R.drawable.kobo_menu_background,  //Sliding drawer selection image
				R.drawable.kobo_logo_blue,		//Login screen logo
				R.drawable.kobo_bg,		//Login background
				R.layout.horizontal_book_list_item_white,
				R.drawable.rotational_spinner_blue,
				R.drawable.rotational_spinner_blue_small,
				R.drawable.blue_star_full,
				R.drawable.blue_star_half,
				R.drawable.blue_star_empty
				),
				
	NOOK(      "Audiobooks", 				3,	
				"#596587",				//Action bar color
				R.drawable.nook_logo,
				R.drawable.nook_icon,
				R.drawable.nook_actionbar_icon,
				R.color.NOOKText,
				R.color.NOOKFeaturedText,
				"nook_",						//String prefix for strings.xml file
				R.drawable.nook_bg, 		//Main Background Color
				R.drawable.nook_bg,  		//Splash background
				R.drawable.nook_menu_background,  //Sliding drawer selection image
				R.drawable.nook_logo,		//Login screen logo
				R.drawable.nook_bg,		//Login background
				R.layout.horizontal_book_list_item_white,
				R.drawable.rotational_spinner_purple,
				R.drawable.rotational_spinner_purple_small,
				R.drawable.purple_star_full,
				R.drawable.purple_star_half,
				R.drawable.purple_star_empty
				);

	

	/**
	 * All four constants pass the same "Audiobooks" name, so this field does not tell brands
	 * apart; brandId does.
	 */
	final String 	name;
	/**
	 * Each constant has a distinct id from 0 to 3, and this id drives every derived field in the
	 * constructor.
	 */
	final int 		brandId;
	/**
	 * A hex colour string such as "#EF7521", rather than a resource id like most fields.
	 */
	final String 	actionBarColor;
	final int		logo;
	final int 		icon;
	final int 		actionBarIcon;
	final int 		textColor;
	final int 		featuredTextColor;
	/**
	 * Never taken from a constructor argument; it is set from brandId, and both branches give
	 * activity_settings_new.
	 */
	public final int  activitySettingsLayout;
	public final int  bookListItemLayout;
	/**
	 * Prefix for names in strings.xml: empty for AUDIOBOOKS and "bn_", "kobo_" or "nook_" for the
	 * others.
	 */
	final String    stringsPrefix;
	final int 		background;
	final int 		splashBackgroundImage;
	final int		slideDrawerSelectionImage;
	final int 		loginLogo;
	final int 		loginBackground;
	/**
	 * Derived from brandId: genre_item for brand 0 and genre_item_white_label for every other id.
	 */
	public final int 		genreItemLayout;
	final int 		horizontalBookListItemLayout;
	final int		fragmentBookListViewLayout;
	final int 		bigSpinnerImage;
	final int 		smallSpinnerImage;
	final int		genreListLayout;
	final int 		fragmentYourBooksLayout;
	final int 		fragmentPanelYourBooksLayout;
	final int 		starFullImage;
	final int 		starHalfImage;
	final int 		starEmptyImage;
	
	/**
	 * These four widget fields are assigned only in the switch, so each case must set all of them
	 * for the final fields to compile.
	 */
	final int  smallWidgetLayout;
	final int  largeWidgetLayout;
	final int  widgetPlayImage;
	final int  widgetPauseImage;
	
	
	/**
	 * Set in the switch: brands 0 and the default read it from the current environment, and the
	 * other three use a fixed address.
	 */
	final String   signUpUrl;
	
	BrandsEnum(String name,
			   int 	  brandId,  
			   String actionBarColor,
			   int 	  logo,
			   int	  icon,
			   int	  actionBarIcon,
			   int	  textColor,
			   int	  featuredTextColor,
			   String stringsPrefix,
			   int background,
			   int splashBackgroundImage,
			   int slideDrawerSelectionImage,
			   int		loginLogo,
			   int 		loginBackground,
			   int 		horizontalBookListItemLayout,
			   int 		bigSpinnerImage,
			   int 		smallSpinnerImage,
			   int  	starFullImage,
			   int  	starHalfImage,
			   int	    starEmptyImage) {
		
		this.name 			 			= name;
		this.brandId 		 			= brandId;
		this.actionBarColor 			= actionBarColor;
		this.logo			 			= logo;
		this.icon						= icon;
		this.actionBarIcon				= actionBarIcon;
		this.textColor					= textColor;
		this.featuredTextColor			= featuredTextColor;
		this.stringsPrefix				= stringsPrefix;
		this.background 				= background;
		this.splashBackgroundImage 		= splashBackgroundImage;
		this.slideDrawerSelectionImage 	= slideDrawerSelectionImage;
		this.loginLogo 					= loginLogo;
		this.loginBackground 			= loginBackground;
		this.horizontalBookListItemLayout = horizontalBookListItemLayout;
		
		// Both branches name the same layout, so every brand gets fragment_book_list_view; the
		// same holds for the settings, book list item and your-books layouts below.
		this.fragmentBookListViewLayout = brandId==0 ? R.layout.fragment_book_list_view : R.layout.fragment_book_list_view;
		// The only layout ternary whose two branches differ.
		this.genreItemLayout = 			  brandId==0 ? R.layout.genre_item		  	   : R.layout.genre_item_white_label;									
		this.activitySettingsLayout	    = brandId==0 ? R.layout.activity_settings_new		: R.layout.activity_settings_new;
		this.bookListItemLayout 		= brandId==0 ? R.layout.book_list_item_new			: R.layout.book_list_item_new;
		this.bigSpinnerImage 			= bigSpinnerImage;
		this.smallSpinnerImage 			= smallSpinnerImage;
		this.fragmentYourBooksLayout 	= brandId ==0 ? R.layout.fragment_your_books 		: R.layout.fragment_your_books;
		this.fragmentPanelYourBooksLayout = brandId==0 ? R.layout.fragment_panel_your_books	: R.layout.fragment_panel_your_books;
		this.starFullImage				= starFullImage;
		this.starHalfImage				= starHalfImage;
		this.starEmptyImage				= starEmptyImage;
		
		
		// Java requires each final field to be assigned exactly once, so every case, including the
		// default, assigns all six remaining fields before break.
		switch(brandId)
		{
			case 0://AUDIOBOOKS
				smallWidgetLayout = R.layout.widget_player;
				largeWidgetLayout = R.layout.widget_player_large;
				widgetPlayImage   = R.drawable.button_play_widget_light_1;
				widgetPauseImage  = R.drawable.pause;
				
				
				// Read while the enum constant is being built, so CURRENT_ENVIRONMENT must already
				// hold its value when BrandsEnum is first initialised.
				signUpUrl = AudiobooksApp.CURRENT_ENVIRONMENT.urlSignup;
				genreListLayout = R.layout.genre_list_layout;
				break;
				
			case 1://B_N
				smallWidgetLayout = R.layout.widget_player_bn;
				largeWidgetLayout = R.layout.widget_player_large_bn;
				widgetPlayImage   = R.drawable.button_play_widget_dark;
				widgetPauseImage  = R.drawable.pause_black;
				
				signUpUrl = "https://www.bookstore.example/partner-a/signup";
				genreListLayout = R.layout.genre_list_layout_white_label;
				break;
			case 2://KOBO
				smallWidgetLayout = R.layout.widget_player_kobo;
				largeWidgetLayout = R.layout.widget_player_large_kobo;
				widgetPlayImage   = R.drawable.button_play_widget_light_1;
				widgetPauseImage  = R.drawable.pause;
				
				signUpUrl = "https://www.bookstore.example/partner-b/signup";
				genreListLayout = R.layout.genre_list_layout_white_label;
				break;
			case 3://NOOK
				smallWidgetLayout = R.layout.widget_player_nook;
				largeWidgetLayout = R.layout.widget_player_large_nook;
				widgetPlayImage   = R.drawable.button_play_widget_light_1;
				widgetPauseImage  = R.drawable.pause;
				
				signUpUrl = "https://www.bookstore.example/partner-c/signup";
				genreListLayout = R.layout.genre_list_layout_white_label;
				break;
			// None of the four constants reaches this branch, since they pass ids 0 to 3; it
			// repeats the brand 0 values.
			default:
				smallWidgetLayout = R.layout.widget_player;
				largeWidgetLayout = R.layout.widget_player_large;
				widgetPlayImage   = R.drawable.button_play_widget_light_1;
				widgetPauseImage  = R.drawable.pause;
				
				signUpUrl = AudiobooksApp.CURRENT_ENVIRONMENT.urlSignup;
				genreListLayout = R.layout.genre_list_layout;
				break;
		}
	}
}
