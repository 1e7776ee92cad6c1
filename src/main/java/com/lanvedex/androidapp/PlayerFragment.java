/*
 * Abstract player fragment base: subclasses implement seek and seekTo, while play always reports
 * success and getCurrentPosition always returns zero.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;

public abstract class PlayerFragment extends AudiobooksFragment {
	private Book book;
	private boolean isSample = false;

	protected abstract void seek(int amount);
	
	public boolean play() {
		return true;
	}

	protected abstract void seekTo(int newPos);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public static int getCurrentPosition() {
		return 0;
	};

}
