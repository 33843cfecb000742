/*
 * Checked exception for failed backend calls, optionally wrapping the underlying cause.
 */
package com.obnomex.shot.exception;

public class BackendServiceException extends Exception {

    private static final long serialVersionUID = -3239933699738161529L;

    public BackendServiceException(String msg) {
        super(msg);
    }

    public BackendServiceException(String msg, Throwable e) {
        super(msg, e);
    }
}
