/*
 * Fills the layout's four button rows with the first options and creates more buttons in code
 * below them for any further options. Each button reports its option to the listener and then
 * dismisses the dialog. Callers go through the static creators, because the constructor is
 * private.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog on the styled_dialog layout with one button per option. A chosen option is reported to
 * the DialogListener with its label and its 0-based index, and then the dialog closes. The
 * create methods show the dialog themselves.
 */
public class ImprovedStyleDialog extends Dialog {

    public interface DialogListener {
        /**
         * dialogTag receives the option's label, and both int arguments receive its index.
         */
        boolean onDialogAction(CharSequence dialogTag, int optionSelected, int allOptionsSelected);
    }

    private DialogListener listener;
    /**
     * The click handlers read this to find a label by its index.
     */
    private CharSequence[] options;

    // Passed by every caller; the code does not tell what it selects, so it is only kept.
    private int mode;

    private ImprovedStyleDialog(Activity activity, String title, String message, CharSequence[] theOptions, int theMode, DialogListener theListener) {
        super(activity, R.style.Theme_Dialog);
        options = theOptions;
        mode = theMode;
        listener = theListener;

        setContentView(R.layout.styled_dialog);
        // Full width, with the height fitted to the content, as in StyledDialog.
        getWindow().setLayout(-1, -2);
        // Replaces the window's default background so that only the layout's own background shows.
        getWindow().setBackgroundDrawableResource(R.drawable.empty_drawable);

        TextView txtTitle = (TextView) findViewById(R.id.dialog_title);
        TextView txtMessage = (TextView) findViewById(R.id.dialog_message);
        // A title that is null, empty or only whitespace hides the title row.
        if (title == null || title.trim().equals("")) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }
        txtMessage.setText(message);

        Button[] buttons = {(Button) findViewById(R.id.button_1), (Button) findViewById(R.id.button_2),
                (Button) findViewById(R.id.button_3), (Button) findViewById(R.id.button_4)};
        // Each fixed button sits in the row layout at the same index.
        LinearLayout[] layouts = {(LinearLayout) findViewById(R.id.layout_button_1), (LinearLayout) findViewById(R.id.layout_button_2),
                (LinearLayout) findViewById(R.id.layout_button_3), (LinearLayout) findViewById(R.id.layout_button_4)};

        for (int i = 0; i < buttons.length; i++) {
            // Example with three options: rows 0 to 2 are shown and bound, and row 3 is hidden.
            if (i < options.length) {
                layouts[i].setVisibility(View.VISIBLE);
                buttons[i].setVisibility(View.VISIBLE);
                setOption(buttons[i], i);
            } else {
                layouts[i].setVisibility(View.GONE);
            }
        }

        // Options past the fourth get buttons of their own below the fourth row.
        ViewGroup buttonParent = (ViewGroup) layouts[3].getParent();
        // Runs only when there are more than four options.
        for (int i = buttons.length; i < options.length; i++) {
            Button button = new Button(activity);
            // Copies the fourth button's colours and text size; getTextSize is in pixels, hence
            // COMPLEX_UNIT_PX.
            button.setTextColor(buttons[3].getTextColors());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttons[3].getTextSize());
            setOption(button, i);
            // Inserts the buttons after the fourth row in option order: with that row at index 5,
            // option 4 goes to index 6 and option 5 to index 7.
            buttonParent.addView(button, buttonParent.indexOfChild(layouts[3]) + i - buttons.length + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void setOption(Button button, final int index) {
        button.setText(options[index]);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener, the click still closes the dialog.
                if (listener != null) {
                    listener.onDialogAction(options[index], index, index);
                }
                dismiss();
            }
        });
    }

    public static ImprovedStyleDialog createMultipleChoiceDialog(Activity activity, String title, String message, CharSequence[] options, int mode, DialogListener listener) {
        ImprovedStyleDialog dialog = new ImprovedStyleDialog(activity, title, message, options, mode, listener);
        // The dialog is shown before it is returned, so the caller receives a visible dialog.
        dialog.show();
        return dialog;
    }

    public static ImprovedStyleDialog createMultipleChoiceDialog(Activity activity, int titleResource, int messageResource, CharSequence[] options, int mode, DialogListener listener) {
        // Resolves both strings first; an unknown resource id throws from getString.
        return createMultipleChoiceDialog(activity, activity.getString(titleResource), activity.getString(messageResource), options, mode, listener);
    }

    /**
     * One-button message dialog with the shared OK label.
     */
    public static void createAlertDialog(Activity activity, String title, String message) {
        DialogCreator.createDismissableDialog(activity, title, message);
    }
}
