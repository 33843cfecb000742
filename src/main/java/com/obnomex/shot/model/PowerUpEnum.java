/*
 * Lists three power-ups, each with a fixed integer id from 1 to 3.
 */
package com.obnomex.shot.model;

public enum PowerUpEnum {
	BOMB(1),
	RETRY(2),
	RANDOM_WORDS(3);
	
	private int id;

	private PowerUpEnum(int id) {
		this.id = id;
	}
	
	public int id() {
		return this.id;
	}
}
