/*
 * Plays one word-guessing round: the word is trimmed, upper-cased and split into one-character
 * strings. Each guess reveals matching positions in a parallel array, which stays null wherever a
 * letter is unrevealed. Misses count toward a limit of three, and addTry raises that limit by one.
 */
package com.obnomex.shot.model;

import com.obnomex.shot.exception.InvalidWordException;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;

public class WordGuess {

	private String[] letters;
	private String[] shownLetters;
	private int CANT_TRIES = 3;
	private Collator collator;
	private int misses;

	public WordGuess(String word) {
		try {
			// Makes each accented upper-case vowel equal to its plain form, so guessing "E"
			// reveals "É". If the rules fail to parse, a default collator at primary strength is
			// used instead.
			collator = new RuleBasedCollator("< A=Ã=À=Â=Á=À=Ä < E=Ê=É=È=Ë < I=Í=Ì=Ï < O=Ó=Ò=Ô=Ö < U=Ú=Ù=Ü");
		} catch (ParseException e) {
			collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
		}
		this.misses = 0;
		if (word == null)
			throw new InvalidWordException(word);
		initLettersArrays(word.trim().toUpperCase());
	}
	
	public String[] getShownLetters() {
		return shownLetters;
	}

	public String[] getLetters(){
		return this.letters;
	}
	
	private void initLettersArrays(String word) {
		this.letters = new String[word.length()];
		for (int i = 0; i < this.letters.length; i++){
			this.letters[i] = String.valueOf(word.charAt(i));
		}
		shownLetters = new String[word.length()];
		
	}
	
	public int getMisses(){
		return this.misses;
	}

	/**
	 * A guess counts one miss only when it matches no position. Repeating an already revealed
	 * letter returns true again and costs nothing.
	 */
	public boolean guess(String character) {
		boolean result = false;
		for (int i = 0; i < letters.length; i++) {
			String letter = letters[i];
			if (collator.equals(letter, character)) {
				shownLetters[i] = letter;
				result = true;
			}
		}
		if (!result)
			this.misses++;
		return result;
	}

	/**
	 * Makes the shown array the same array as letters, so isWon becomes true and getShownLetters
	 * then returns letters itself.
	 */
	public void showHiddenLetters() {
		shownLetters = letters;
	}

	/**
	 * Unrevealed positions print as " _ ", so "CASA" after guessing "A" prints " _ A _ A".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (String letter : shownLetters) {
			if (letter == null) {
				buffer.append(" _ ");
			}
			else {
				buffer.append(letter);
			}
		}
		return buffer.toString();
	}

	public boolean isLost() {
		return this.misses >= CANT_TRIES;
	}
	
	/**
	 * An empty or all-space word has no positions and counts as won at once.
	 */
	public boolean isWon(){
		for (String letter : shownLetters) {
			if (letter == null) {
				return false;
			}
		}
		return true;
	}
	
	public void addTry() {
		CANT_TRIES++;
	}
}
