/*
 * Numbers five push types from 1 to 5 and resolves an incoming id back to its type through a
 * static SparseArray built at class load.
 */
package com.obnomex.shot.model;

import android.util.SparseArray;

public enum PushType {
	WAKE_UP(1), 
	NEW_CHALLENGE(2), 
	CHALLENGE_SOLVED(3), 
	CHALLENGE_CLAIM(4),
	DAILY_RIDDLES(5);
	
	private static SparseArray<PushType> lookupMap = new SparseArray<PushType>();
	
	static {
		for (PushType type : PushType.values()) {
			lookupMap.put(type.id(), type);
		}
	}
	
	private int id;
	
	private PushType(int id) {
		this.id = id;
	}
	
	public int id() {
		return this.id;
	}
	
	/**
	 * Returns null for an id with no type, such as 0 or 6.
	 */
	public static PushType lookup(final int id) {
		return lookupMap.get(id);
	}

}
