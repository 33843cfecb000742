/*
 * Lists four packs, each with a fixed integer id from 0 to 3.
 */
package com.obnomex.shot.model;

public enum PackEnum {
	BOMBS_10(0), 
	BOMBS_20(1), 
	BOMBS_50(2), 
	MORE_WORDS(3);

	private int id;
	
	private PackEnum(int id) {
		this.id = id;
	}
	
	public int id() {
		return this.id;
	}
}
