/*
 * Lists each sound effect with a short name and its raw resource id, and finds a sound by either
 * key. A static block fills two reverse maps once when the enum loads; both lookups throw a
 * RuntimeException rather than return null for an unknown key. toString gives the short name, e.g.
 * findByName("coin") returns COIN, whose toString is "coin".
 */
package com.obnomex.shot.sound;

import android.util.SparseArray;

import com.obnomex.shot.R;

import java.util.HashMap;
import java.util.Map;

public enum Sound {
	BOMB("bomb", R.raw.bomb), 
	CLICK_BUY("button_buy_click", R.raw.button_buy_click), CLICK(
			"button_click", R.raw.button_click),

	COIN("coin", R.raw.coin), LOSE("lose", R.raw.lose), WIN(
			"win", R.raw.win), 
			COMMENT_SENT("sent",R.raw.comment_sent),
			
	RIGHT_LETTER_1("right_letter_01", R.raw.right_letter_01), RIGHT_LETTER_2(
			"right_letter_02", R.raw.right_letter_02), RIGHT_LETTER_3(
			"right_letter_03", R.raw.right_letter_03), RIGHT_LETTER_4(
			"right_letter_04", R.raw.right_letter_04), 
			
	WRONG_LETTER("wrong_letter", R.raw.wrong_letter);

	private String name;
	private int resource;

	/**
	 * Keyed by raw resource id; SparseArray maps int keys without boxing them.
	 */
	private static SparseArray<Sound> reverseLookup = new SparseArray<Sound>();
	private static Map<String, Sound> reverseNamesLookup = new HashMap<String, Sound>();

	static {
		// If two constants shared a key, the later one in declaration order would replace the
		// earlier in that map.
		for (Sound s : values()) {
			reverseLookup.put(s.resource, s);
			reverseNamesLookup.put(s.name, s);
		}
	}

	public static Sound findByResourceId(int resourceId) {
		Sound result = reverseLookup.get(resourceId);
		if (result == null) {
			throw new RuntimeException("Invalid resource id: " + resourceId);
		}
		return result;
	}

	public static Sound findByName(String name) {
		Sound result = reverseNamesLookup.get(name);
		if (result == null) {
			throw new RuntimeException("Invalid resource name: " + name);
		}
		return result;
	}

	private Sound(String name, int res) {
		this.resource = res;
		this.name = name;
	}

	public int resource() {
		return resource;
	}

	@Override
	public String toString() {
		return name;
	}
}
