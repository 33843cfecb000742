/*
 * Runs one hangman round on a board of letter buttons. The constructor normalizes the word and
 * fills a list of randomLetters slots so that each character of the word takes its own random
 * slot. It fills the remaining slots with distinct letters absent from the word and records their
 * positions as wrong letters. tryGuess disables the chosen letter and forwards it to WordGuess,
 * which keeps the misses and the win or loss state.
 */
package com.obnomex.shot.model;

import com.obnomex.shot.exception.InvalidWordException;
import com.obnomex.shot.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public class HangmanGame {

	/**
	 * Fixed-size list from Arrays.asList, so init copies it before removing letters.
	 */
	private final static List<Character> VALID_CHARACTERS = Arrays
			.asList(new Character[] { 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I',
					'O', 'P', 'L', 'K', 'J', 'H', 'G', 'F', 'D', 'S', 'A', 'Z',
					'X', 'C', 'V', 'B', 'N', 'M' });

	private String word;

	private Random random;

	private WordGuess wordGuess;

	private int randomLetters;

	private List<Integer> wrongLettersIndexes;

	private ArrayList<Letter> letters;

	public HangmanGame(String word, int randomLetters) {
		this.word = validateWord(word);
		random = new Random();
		wordGuess = new WordGuess(word);
		this.randomLetters = randomLetters;
		wrongLettersIndexes = new ArrayList<Integer>();
		// Slots start as null so init can tell which ones are still empty.
		letters = new ArrayList<Letter>(randomLetters);
		for (int i = 0; i < randomLetters; i++) {
			letters.add(null);
		}

		init();
	}

	/**
	 * Disables up to cant randomly chosen wrong letters and returns their positions. Each position
	 * is removed from the candidate list, so it is never returned twice, and fewer come back once
	 * none remain.
	 */
	public List<Integer> removeWrongLetters(int cant) {
		List<Integer> removedPositions = new ArrayList<Integer>();
		while (removedPositions.size() < cant && !wrongLettersIndexes.isEmpty()) {

			int pos = random.nextInt(wrongLettersIndexes.size());
			int wrongLetterIndex = wrongLettersIndexes.remove(pos);
			letters.get(wrongLetterIndex).setEnabled(false);
			removedPositions.add(wrongLetterIndex);
		}
		return removedPositions;
	}

	private String validateWord(String word) {
		if (word == null) {
			throw new InvalidWordException(word);
		}

		String result = word.trim().toUpperCase();
		result = StringUtils.normalizeWord(result);

		return result;
	}

	public void showHiddenLetters() {
		wordGuess.showHiddenLetters();
	}

	public void init() {
		List<Character> validLetters = new ArrayList<Character>(
				VALID_CHARACTERS);

		// Each occurrence gets its own slot, so randomLetters must be at least the word length, or
		// the search for an empty slot never ends. remove(Object) takes the letter out of the pool
		// once, and later repeats are no-ops.
		for (Character correctLetter : word.toCharArray()) {
			int randomPos = random.nextInt(randomLetters);
			while (letters.get(randomPos) != null) {
				randomPos = random.nextInt(randomLetters);
			}
			letters.set(randomPos, new Letter(correctLetter));
			validLetters.remove(correctLetter);
		}

		ListIterator<Letter> listIterator = letters.listIterator();
		while (listIterator.hasNext()) {
			Letter letter = listIterator.next();
			if (letter == null) {
				wrongLettersIndexes.add(listIterator.previousIndex());
				// Here remove(int) takes a letter by index; the pool must still hold letters,
				// since nextInt(0) throws.
				int nextInt = random.nextInt(validLetters.size());
				Character wrongLetter = validLetters.remove(nextInt);
				listIterator.set(new Letter(wrongLetter));
			}
		}
	}

	public int getRandomLetters() {
		return randomLetters;
	}

	public String getGuessedWord() {
		return wordGuess.toString();
	}

	public Letter getLetter(int position) {
		return letters.get(position);
	}

	public boolean tryGuess(int position) {
		Letter letter = letters.get(position);
		letter.setEnabled(false);
		return wordGuess.guess(letter.getLetterString());
	}

	public int getMisses() {
		return wordGuess.getMisses();
	}

	public boolean isLost() {
		return wordGuess.isLost();
	}

	public boolean isWon() {
		return wordGuess.isWon();
	}

	public WordGuess getWordGuess() {
		return wordGuess;
	}

	public void addTry() {
		wordGuess.addTry();
	}
}
