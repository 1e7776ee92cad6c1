/*
 * Builds and shows StyledDialog windows for an Activity in three shapes: a two-button choice, a
 * one-button dismissable notice, and a list of items. Overloads that take int resource ids turn
 * each id into a string with the activity and pass them on to the String overloads. Only the
 * String overloads create the StyledDialog and call show(). The default dismissable button label
 * comes from R.string.ok on the application instance, with a null responder and an empty tag.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.app.Dialog;

public class DialogCreator{

    public static Dialog createChoiceDialog(final Activity activity, final int titleResource, final int messageResource, final int posResource,
                                            final int negResource, final DialogResponder responder, final String tag) {
        return createChoiceDialog(activity, activity.getString(titleResource), activity.getString(messageResource),
                activity.getString(posResource), activity.getString(negResource), responder, tag);
    }

    public static Dialog createChoiceDialog(final Activity activity, final String title, final String message, final String positive,
                                            final String negative, final DialogResponder responder, final String tag) {
        // Any exception from creating or showing the dialog is swallowed and null is returned, so
        // callers must null-check the result; the dismissable and multiple-choice variants have no
        // such guard and let exceptions propagate.
        try {
            final Dialog dialog = new StyledDialog(activity, title, message, positive, negative, responder, tag);
            dialog.show();
            return dialog;
        }
        catch (final Exception e) {
        }
        return null;
    }
    
    public static void createDismissableDialog(final Activity activity, final int titleResource, final int messageResource){
        createDismissableDialog(activity,
                activity.getString(titleResource),
                activity.getString(messageResource),
                AudiobooksApp.getAppInstance().getString(R.string.ok),
                null,
                "");
    }

    public static void createDismissableDialog(final Activity activity, final int titleResource, final int messageResource,
                                               final int posResource, final DialogResponder responder, final String tag) {
        createDismissableDialog(activity, activity.getString(titleResource), activity.getString(messageResource), activity.getString(posResource),
                responder, tag);
    }

    public static void createDismissableDialog(final Activity activity, final String title, final String message){
        createDismissableDialog(activity,
                title,
                message,
                AudiobooksApp.getAppInstance().getString(R.string.ok),
                null,
                "");
    }
    
    public static void createDismissableDialog(final Activity activity, final String title, final String message, final String positive,
                                               final DialogResponder responder, final String tag) {
        // The shown dialog is not returned, so the caller keeps no handle to dismiss it.
        new StyledDialog(activity, title, message, positive, responder, tag).show();
    }

    public static void createMultipleChoiceDialog(final Activity activity, final String title, final String message, final CharSequence[] items, final String tag, final DialogResponder responder) {
        // The argument order here is tag then responder, the reverse of the other factory methods.
        new StyledDialog(activity, title, message, items, tag, responder).show();
    }
}
