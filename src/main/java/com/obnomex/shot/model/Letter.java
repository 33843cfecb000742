/*
 * Holds one character and an enabled flag that starts true, and exposes the character either as a
 * char or as a one-character string.
 */
package com.obnomex.shot.model;

public class Letter {

	private char letter;
	private boolean enabled;
	
	public Letter(char l) {
		letter = l;
		enabled = true;
	}
	
	public char getLetter() {
		return letter;
	}
	
	public String getLetterString() {
		return String.valueOf(letter);
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
