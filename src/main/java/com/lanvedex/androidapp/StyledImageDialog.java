package com.lanvedex.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A StyledImageDialog shows the covers of two books, each of which can be
 * clicked to pick it.
 *
 * Aside from the images, the functionality is the same as a StyledDialog.
 *
 */
public class StyledImageDialog extends Dialog {
	private Activity activity;
	private DialogResponder responder;
	private Button btn1, btn2, btn3;

	private ImageView imgBook1, imgBook2;

	private String title = "", message = "";

	// variable to indicate which Dialog evoked the dialogresponder.
	// For cases where they both do the same thing, you can just check the instanceof for "responder"
	private String tag;

	private TextView txtTitle, txtMessage;

	private Book book1 = null, book2 = null;

	public StyledImageDialog(Context context) {
		super(context, R.style.Theme_Dialog);

	}

	public StyledImageDialog(Context context, int theme) {
		super(context, R.style.Theme_Dialog);
	}

	/**
	 * Title and message are only stored here and are applied in onStart.
	 */
	public StyledImageDialog(Activity theactivity, String theTitle, String theMessage, Book thebook1, Book thebook2, DialogResponder theResponder, String theTag) {
		super(theactivity, R.style.Theme_Dialog);
		activity = theactivity;
		responder = theResponder;
		tag = theTag;
		book1 = thebook1;
		book2 = thebook2;
		title = theTitle;
		message = theMessage;
		initComponents();
	}

	protected StyledImageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.Theme_Dialog);

	}

	private void initComponents() {
		setContentView(R.layout.styled_image_dialog);
		// Full width with the height fitted to the content, as in StyledDialog.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// initialize all UI components
		btn1 = (Button) findViewById(R.id.button_1);
		btn2 = (Button) findViewById(R.id.button_2);
		btn3 = (Button) findViewById(R.id.button_3);

		txtTitle = (TextView) findViewById(R.id.dialog_title);
		txtMessage = (TextView) findViewById(R.id.dialog_message);

		imgBook1 = (ImageView) findViewById(R.id.img_book_1);
		imgBook2 = (ImageView) findViewById(R.id.img_book_2);
		// set click listeners for the buttons. Close when clicked

		View.OnClickListener listener1 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (responder != null) {
					responder.onPositiveEvent(tag);
				}
				dismiss();
			}
		};

		View.OnClickListener listener2 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (responder != null) {
					responder.onNeutralEvent(tag);
				}

				dismiss();
			}
		};

		// Tapping a cover does the same as its button: book 1 is the positive choice, book 2 the
		// neutral one.
		imgBook1.setOnClickListener(listener1);
		btn1.setOnClickListener(listener1);

		imgBook2.setOnClickListener(listener2);
		btn2.setOnClickListener(listener2);

		// Button 3 is the negative choice.
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (responder != null) {
					responder.onNegativeEvent(tag);
				}

				dismiss();
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Covers, title and message are applied only when both books are set. Otherwise the layout
		// keeps its own content.
		if (book1 != null && book2 != null) {
			AudiobooksApp app = (AudiobooksApp) activity.getApplication();
			book1.dropCoverIntoImageView(getContext(), imgBook1);
			book2.dropCoverIntoImageView(getContext(), imgBook2);
			txtTitle = (TextView) findViewById(R.id.dialog_title);
			txtMessage = (TextView) findViewById(R.id.dialog_message);

			// The title must not be null. A blank or whitespace-only title hides the title view.
			if (title.trim().equals("")) {
				txtTitle.setVisibility(View.GONE);
			} else {
				txtTitle.setText(title);
			}
			txtMessage.setText(message);

		}

	}

}
