/*
 * Looks up views inside a shown dialog by their platform resource names and recolours the title
 * divider and the title text.
 */
package com.lanvedex.androidapp;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Colours parts of a platform dialog that has been shown. The views are found by their platform
 * ids; where the platform has no such view, nothing changes.
 */
public class DialogBuilder {

    public static void setDividerColor(Dialog dialog, int color) {
        View divider = findPlatformView(dialog, "titleDivider");
        if (divider != null) divider.setBackgroundColor(color);
    }

    public static void setTitleColor(Dialog dialog, int color) {
        View title = findPlatformView(dialog, "alertTitle");
        // The instanceof check also rules out null.
        if (title instanceof TextView) ((TextView) title).setTextColor(color);
    }

    private static View findPlatformView(Dialog dialog, String name) {
        // getIdentifier returns 0 when the platform defines no id of that name, so the lookup is
        // skipped.
        int id = dialog.getContext().getResources().getIdentifier(name, "id", "android");
        return id == 0 ? null : dialog.findViewById(id);
    }
}
