/*
 * Unchecked exception carrying a rejected word. Only toString includes the word; getMessage stays
 * null, because no message is passed to the superclass.
 */
package com.obnomex.shot.exception;

public class InvalidWordException extends RuntimeException {

    private static final long serialVersionUID = -4700842033668460837L;
    private String word;

    public InvalidWordException(String word) {
        this.word = word;
    }

    @Override
    public String toString() {
        return "Word :" + word + " is not valid";
    }
}
