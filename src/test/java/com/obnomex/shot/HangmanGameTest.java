/*
 * Tests HangmanGame's rules directly, without the Android host. Each test builds a game from a
 * word with a 16-tile board, reads the tiles through board, and plays them by index. wrongTiles
 * lists the indexes whose letter is absent from the word. Guessed words are compared as rendered
 * strings, where each hidden letter reads as a space, an underscore and a space.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.shot.model.HangmanGame;
import com.obnomex.shot.utils.StringUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules of a game: the board, guesses, misses and tries, and the bomb. */
public class HangmanGameTest {

    @Test
    public void accentedWordIsGuessedThroughItsPlainLetters() {
        // Accents are stripped, but case is kept, as the lowercase café shows.
        assertEquals("CAFE ACAI AEIOU cafe", StringUtils.normalizeWord("CAFÉ ACAÍ ÁÊÌÓÜ café"));

        HangmanGame game = new HangmanGame("café", 16);
        // one tile per letter of the word, without its accent, then distinct letters not in it
        List<String> board = board(game);
        // Sixteen distinct strings on sixteen tiles means no letter repeats, since the word itself
        // has none.
        assertEquals(16, new HashSet<String>(board).size());
        assertTrue(board.containsAll(List.of("C", "A", "F", "E")));
        assertFalse(board.contains("É"));

        // Guessing the plain E reveals the word's É, so the accent survives on the shown word.
        assertTrue(game.tryGuess(board.indexOf("E")));
        // The three blanks each render as space, underscore, space, giving three such groups
        // followed by É.
        assertEquals(" _  _  _ É", game.getGuessedWord());
        for (String letter : new String[] { "C", "A", "F" }) {
            assertTrue(game.tryGuess(board.indexOf(letter)));
        }
        assertTrue(game.isWon());
        assertEquals("CAFÉ", game.getGuessedWord());
        assertEquals(0, game.getMisses());
    }

    @Test
    public void threeMissesLoseUnlessATryIsAdded() {
        HangmanGame game = new HangmanGame("CASA", 16);
        List<String> board = board(game);
        // a repeated letter has a tile per occurrence; either one shows both
        int firstA = board.indexOf("A"), secondA = board.lastIndexOf("A");
        assertTrue(firstA != secondA);
        assertTrue(game.tryGuess(firstA));
        // Both As show after one tile: blank, A, blank, A, with each blank rendered as space,
        // underscore, space.
        assertEquals(" _ A _ A", game.getGuessedWord());
        // The second A tile still counts as a hit and adds no miss.
        assertTrue(game.tryGuess(secondA));
        assertEquals(0, game.getMisses());

        List<Integer> wrong = wrongTiles(board, "CASA");
        for (int i = 0; i < 3; i++) {
            assertFalse(game.tryGuess(wrong.get(i)));
        }
        assertTrue(game.isLost());
        // addTry raises the limit by one, so the fourth miss below loses the game again.
        game.addTry();
        assertFalse(game.isLost());
        assertTrue(game.tryGuess(board.indexOf("C")));
        assertFalse(game.tryGuess(wrong.get(3)));
        assertEquals(4, game.getMisses());
        assertTrue(game.isLost());
        // S is still hidden, so the game is not won even after C.
        assertFalse(game.isWon());
        game.showHiddenLetters();
        assertEquals("CASA", game.getGuessedWord());
    }

    @Test
    public void bombRemovesOnlyWrongLettersUntilNoneAreLeft() {
        HangmanGame game = new HangmanGame("GUITAR", 16);
        List<String> board = board(game);
        Set<Integer> removed = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            // Three bombs of three remove nine distinct tiles. GUITAR fills 6 of 16 tiles, leaving
            // 10 wrong, so the next bomb finds 1 and the one after finds none.
            removed.addAll(game.removeWrongLetters(3));
        }
        assertEquals(9, removed.size());
        assertTrue(wrongTiles(board, "GUITAR").containsAll(removed));
        for (int pos : removed) {
            assertFalse(game.getLetter(pos).isEnabled());
        }
        assertEquals(1, game.removeWrongLetters(3).size());
        assertTrue(game.removeWrongLetters(3).isEmpty());
        // Removing tiles with the bomb never counts as a miss.
        assertEquals(0, game.getMisses());
    }

    private static List<String> board(HangmanGame game) {
        List<String> board = new ArrayList<String>();
        // getRandomLetters gives the board's tile count.
        for (int i = 0; i < game.getRandomLetters(); i++) {
            board.add(game.getLetter(i).getLetterString());
        }
        return board;
    }

    private static List<Integer> wrongTiles(List<String> board, String word) {
        List<Integer> wrong = new ArrayList<Integer>();
        for (int i = 0; i < board.size(); i++) {
            // Each tile is matched by substring against the word as passed, so words given here
            // are plain, without accents.
            if (!word.contains(board.get(i))) {
                wrong.add(i);
            }
        }
        return wrong;
    }
}
