/*
 * Holds one entry of the car browse menu, either a browsable category or a playable book, with its
 * name, icon, optional book and child data. The string auto ID is derived from the numeric ID and
 * the type.
 */
package com.lanvedex.androidapp;

import java.util.ArrayList;

import org.json.JSONObject;

public class AutoMenuItem {
	String autoID, name, iconURL;
	Integer type, actualID;
	ArrayList<AutoMenuItem> subItemsList = null;
	ArrayList<JSONObject> subItemsListJSON = null;
	JSONObject subCategoryJSON = null;
	Book book = null;

	/**
	 * These reuse the framework MediaItem flags, so a type value equals the flag a MediaItem
	 * needs.
	 */
	public static Integer TYPE_BROWSEABLE = android.media.browse.MediaBrowser.MediaItem.FLAG_BROWSABLE;
	public static Integer TYPE_PLAYABLE = android.media.browse.MediaBrowser.MediaItem.FLAG_PLAYABLE;

	public Integer getActualID() {
		return actualID;
	}

	public String getAutoID() {
		return autoID;
	}

	public Book getBook() {
		return book;
	}

	public String getIconURL() {
		return iconURL;
	}

	public String getName() {
		return name;
	}

	public JSONObject getSubCategoryJSON() {
		return subCategoryJSON;
	}

	public ArrayList<AutoMenuItem> getSubItemsList() {
		return subItemsList;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * setType must come before this call because the prefix depends on the type. With actualID 12,
	 * a browsable item gets "CAT_12" and anything else, including a null type, gets "BOOK_12".
	 */
	public void setActualID(Integer actualID) {
		this.actualID = actualID;
		if (type == TYPE_BROWSEABLE) {
			setAutoID("CAT_" + actualID);
		} else {
			setAutoID("BOOK_" + actualID);
		}

	}

	public void setAutoID(String autoID) {
		this.autoID = autoID;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubCategoryJSON(
			JSONObject subCategoryJSON) {
		this.subCategoryJSON = subCategoryJSON;
	}

	public void setSubItemsList(
			ArrayList<AutoMenuItem> subItemsList) {
		this.subItemsList = subItemsList;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	
}
