package com.alrito.common.exceptions;

/**
 * Unchecked, so that default methods can throw it without a throws clause.
 */
public class NaMaServiceExcepption extends RuntimeException {

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public NaMaServiceExcepption(Throwable cause) {
        super(cause);
    }
}
