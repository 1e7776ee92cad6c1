/*
 * Builds a themed dialog with a title, a message and four buttons, each in its own container, then
 * hides the unused ones depending on which constructor is used. initComponents must run before any
 * text is set: it inflates the layout, looks up every view and wires each button to one
 * DialogResponder callback that passes the tag and then dismisses. Visibility is tracked in a
 * local flag that starts true and is cleared by dismiss, while show catches failures to show. Only
 * the list constructor shows the dialog itself; the others leave that to the caller.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a title, a message and up to four buttons. Each button reports to the
 * DialogResponder with the tag and then closes the dialog.
 */
public class StyledDialog extends Dialog {
    private Activity activity;
    /**
     * May be null; each click checks it before calling back, and the dialog closes either way.
     */
    private DialogResponder responder;
    private Button btn1, btn2, btn3, btn4;
    private LinearLayout layoutBtn1, layoutBtn2, layoutBtn3, layoutBtn4;
    private TextView txtTitle, txtMessage;

    // Is this window showing?
    private boolean isShowing = true;

    // tag variable to indicate which Dialog evoked the dialogresponder.
    // For cases where they all do the same thing, you can just check the instanceof for "responder"
    private String tag;

    /**
     * The constructors that take only a context apply Theme_Dialog but do not inflate the layout
     * or set up any views.
     */
    public StyledDialog(Context context) {
        super(context, R.style.Theme_Dialog);
    }

    public StyledDialog(Context context, int theme) {
        super(context, R.style.Theme_Dialog);
    }

    public StyledDialog(Activity theactivity, String title, String message, String first_button_text, DialogResponder theResponder, String theTag) {
        super(theactivity, R.style.Theme_Dialog);
        activity = theactivity;
        responder = theResponder;
        tag = theTag;
        initComponents();
        // A title that is empty or only whitespace hides the title view; a null title throws here
        // because trim is called on it.
        if (title.trim().equals("")) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }
        txtMessage.setText(message);
        btn1.setText(first_button_text);
        // With one button, containers 2 and 3 are hidden and container 4 keeps whatever visibility
        // the layout gives it.
        layoutBtn2.setVisibility(View.GONE);
        layoutBtn3.setVisibility(View.GONE);
    }

    public StyledDialog(Activity theactivity, String title, String message, String first_button_text, String second_button_text, DialogResponder theResponder, String theTag) {
        super(theactivity, R.style.Theme_Dialog);
        activity = theactivity;
        responder = theResponder;
        tag = theTag;
        initComponents();
        if (title.trim().equals("")) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }
        txtMessage.setText(message);
        btn1.setText(first_button_text);
        btn2.setText(second_button_text);
        // With two buttons, the first maps to onPositiveEvent and the second to onNegativeEvent.
        layoutBtn3.setVisibility(View.GONE);
    }

    public StyledDialog(Activity theactivity, String title, String message, CharSequence[] strList, String theTag, DialogResponder theResponder) {
        super(theactivity, R.style.Theme_Dialog);
        activity = theactivity;
        responder = theResponder;
        tag = theTag;
        initComponents();
        if (title.trim().equals("")) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }
        txtMessage.setText(message);

        // The list length sets the button count: 4 shows container 4 and fills all buttons, 3
        // fills buttons 1 to 3, 2 hides button 3 itself, and 1 hides containers 2 and 3. An empty
        // list hides all three numbered containers.
        if (strList.length == 4) {
            btn4.setText(strList[3]);
            btn3.setText(strList[2]);
            btn2.setText(strList[1]);
            btn1.setText(strList[0]);

            layoutBtn4.setVisibility(View.VISIBLE);
        } else if (strList.length == 3) {

            btn3.setText(strList[2]);
            btn2.setText(strList[1]);
            btn1.setText(strList[0]);
        } else if (strList.length == 2) {

            btn3.setVisibility(View.GONE);
            btn2.setText(strList[1]);
            btn1.setText(strList[0]);
        } else if (strList.length == 1) {
            layoutBtn3.setVisibility(View.GONE);
            layoutBtn2.setVisibility(View.GONE);
            btn1.setText(strList[0]);
        } else {
            layoutBtn3.setVisibility(View.GONE);
            layoutBtn2.setVisibility(View.GONE);
            layoutBtn1.setVisibility(View.GONE);

        }

        // Unlike the other constructors, this one shows the dialog right away.
        show();
    }

    protected StyledDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.Theme_Dialog);
    }

    private void initComponents() {
        setContentView(R.layout.styled_dialog);
        // Full width, with the height fitted to the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Replaces the window's default background, so only what the layout draws is visible.
        getWindow().setBackgroundDrawableResource(R.drawable.empty_drawable);
        // initialize all UI components
        btn1 = (Button) findViewById(R.id.button_1);
        btn2 = (Button) findViewById(R.id.button_2);
        btn3 = (Button) findViewById(R.id.button_3);
        btn4 = (Button) findViewById(R.id.button_4);

        layoutBtn1 = (LinearLayout) findViewById(R.id.layout_button_1);
        layoutBtn2 = (LinearLayout) findViewById(R.id.layout_button_2);
        layoutBtn3 = (LinearLayout) findViewById(R.id.layout_button_3);
        layoutBtn4 = (LinearLayout) findViewById(R.id.layout_button_4);

        txtTitle = (TextView) findViewById(R.id.dialog_title);
        txtMessage = (TextView) findViewById(R.id.dialog_message);

        // set click listeners for the buttons. Close when clicked
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The responder is told before dismiss runs, so it still sees the dialog marked as
                // showing.
                if (responder != null) {
                    responder.onPositiveEvent(tag);
                }
                dismiss();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (responder != null) {
                    responder.onNegativeEvent(tag);
                }
                dismiss();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (responder != null) {
                    responder.onNeutralEvent(tag);
                }
                dismiss();
            }
        });

        // Button 4 has no event of its own in DialogResponder, so it reports a dismissal.
        btn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (responder != null) {
                    responder.onDismiss(tag);
                }
                dismiss();
            }
        });
    }

    // Never forget to set isShowing to false when you dismiss the dialog
    @Override
    public void dismiss() {
        // The local flag is cleared after the platform dismiss, and show never sets it back to
        // true.
        super.dismiss();
        isShowing = false;
    }

    @Override
    public boolean isShowing() {
        // Reports the local flag rather than the window's state: true from construction until the
        // first dismiss, even if show has not been called.
        return isShowing;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            // The window may already be gone; log instead of crashing
            L.e("tried to show a dialog while window not there: " + e.getMessage());
        }
    }
}
