package org.prinotor.yanelboost.exceptions;

/**
 * Thrown when a log entry can not be turned into a valid BoostMessage.
 */
public class InvalidLogEntryException extends Exception {

    /**
     * Fixed serial version; change it only when the serialized form is meant to become
     * incompatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the log entry
     */
    public InvalidLogEntryException(String message) {
        super(message);
    }
}
