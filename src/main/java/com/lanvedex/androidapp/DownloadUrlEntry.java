/*
 * Record that pairs a Book with a URL and stamps it with the creation time, read back through
 * getters.
 */
package com.lanvedex.androidapp;

public class DownloadUrlEntry {
	Book mBook = null;
	String mUrl = null;
	boolean mIsStreamUrl = false;
	long mEntryTime = 0;
	
	public DownloadUrlEntry(Book book, String url, boolean isStreamUrl) {
		super();
		mBook = book;
		mUrl = url;
		// Wall-clock milliseconds, so a caller can compare entries by age.
		mEntryTime = System.currentTimeMillis();
		mIsStreamUrl = true;
	}

	public Book getBook() {
		return mBook;
	}

	public String getUrl() {
		return mUrl;
	}

	public long getTime() {
		return mEntryTime;
	}
}
