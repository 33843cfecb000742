/*
 * Comparable items with a string value and a grouping character.
 */
package com.obnomex.util.widget;

public interface AlphabetIndexable extends Comparable<AlphabetIndexable> {

	public String getValue();
	
	public char getAlphabetIndexChar();
	
}
