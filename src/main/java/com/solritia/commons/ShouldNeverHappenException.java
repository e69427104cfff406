/*
 * Unchecked exception; the constructor taking only an exception reuses that cause's message as its
 * own message.
 */
package com.solritia.commons;

public class ShouldNeverHappenException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ShouldNeverHappenException() {
    }

    public ShouldNeverHappenException(Exception e) {
        this(e.getMessage(), e);
    }

    public ShouldNeverHappenException(String message) {
        super(message);
    }

    public ShouldNeverHappenException(String message, Exception e) {
        super(message, e);
    }
}
