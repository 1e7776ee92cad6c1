/*
 * One callback for each button kind and one for dismissal, each given the tag of the dialog it
 * came from.
 */
package com.lanvedex.androidapp;

/**
 * Receives the button choices of StyledDialog and StyledImageDialog, with the dialog's tag.
 */
public interface DialogResponder {
    void onPositiveEvent(String tag);
    void onNegativeEvent(String tag);
    void onNeutralEvent(String tag);
    void onDismiss(String tag);
}
