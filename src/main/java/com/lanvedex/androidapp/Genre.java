/*
 * Keeps an in-memory registry of genres. Each constructed Genre registers itself by id in a static
 * map and appends itself to a static list, and parents link children through addChildGenre.
 */
package com.lanvedex.androidapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class Genre {

	/**
	 * A later Genre with the same id replaces the earlier one in this map, while genreVector keeps
	 * both.
	 */
	private static HashMap<Integer, Genre> map = new HashMap<Integer, Genre>();
	int id;
	String name;
	String imageUrl;
	ArrayList<Genre> listChildGenres;
	private int parentGenreId;
	
	public static Genre getRandomGenre(){
		int index = (int)(Math.random() * genreVector.size());
		if ( index > 0) { index = 0; }
		if (genreVector.size() == 0) return null;
		return genreVector.elementAt(0);
		
	}
	
	static Vector<Genre> genreVector = new Vector<Genre>();

	public Genre(int id, String name, String imageUrl) {
		// -1 means no parent until some genre's addChildGenre sets it.
		this.parentGenreId = -1;
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
			
		listChildGenres = new ArrayList<Genre>();
		map.put(id, this);
		genreVector.add(this);
	}
	public static Genre getGenreAtId(int id){
		return map.get(id);
	}
	public void addChildGenre(Genre child){
		listChildGenres.add(child);
		// The child is not removed from an earlier parent's list. Added under two parents, it
		// appears in both lists, while its parent id holds the last one.
		child.parentGenreId = this.id;
	}
	public ArrayList<Genre> getChildGenres() {
		return listChildGenres;
	}

	public int getId() {
		return id;
	}
	public String getImageUrl() {
		return imageUrl;
	}

	public String getName() {
		return name;
	}
	
	public int getParentGenreId() {
		return parentGenreId;
	}
	
	public int size(){
		return listChildGenres.size();
	}
	
	@Override
	public String toString() {
		return this.name;
	}

}
