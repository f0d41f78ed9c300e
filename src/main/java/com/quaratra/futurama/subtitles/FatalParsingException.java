package com.quaratra.futurama.subtitles;

/**
 * Thrown when a subtitle file cannot be parsed at all.
 */
public class FatalParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public FatalParsingException(String message) {
        super(message);
    }
}
