/*
 * Supplies a menu item with a sort sub menu. onCreateActionView returns no action view and
 * hasSubMenu reports true, so the menu asks onPrepareSubMenu for entries when it opens. Each entry
 * sends its clicks back to onMenuItemClick, which shows the chosen title as a short toast.
 */
package com.lanvedex.androidapp;

import android.content.Context;
import android.util.Log;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class SortActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    static final int LIST_LENGTH = 3;
    Context mContext;

    public SortActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public boolean hasSubMenu() {
        Log.d(getClass().getSimpleName(), "hasSubMenu");
        return true;
    }

    @Override
    public View onCreateActionView() {
        Log.d(getClass().getSimpleName(), "onCreateActionView");
        // The label is built but no action view is returned, so the sub menu is used instead.
        TextView label = new TextView(mContext);

        label.setText(AudiobooksApp.getStringFromIdentifier("pick"));
        return null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the click as handled.
        Toast.makeText(mContext, item.getTitle(), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Log.d(getClass().getSimpleName(), "onPerformDefaultAction");

        return super.onPerformDefaultAction();
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        Log.d(getClass().getSimpleName(), "onPrepareSubMenu");

        // Clearing first stops entries from piling up, since the same sub menu can be prepared
        // again each time the menu opens.
        subMenu.clear();
        String[] list = mContext.getResources().getStringArray(R.array.search_sort_values);
        for (int i = 0; i < list.length; i++) {
            // Each entry takes its array index as its order, so entries keep the array's order,
            // and all of them share this provider as their click listener.
            subMenu
                    .add(android.view.Menu.NONE, android.view.Menu.NONE, i, list[i])
                    .setOnMenuItemClickListener(this);
        }

    }

    }
