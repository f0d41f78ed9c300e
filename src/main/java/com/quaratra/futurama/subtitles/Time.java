package com.quaratra.futurama.subtitles;

/**
 * A caption time, kept in milliseconds.
 */
public class Time {
    private final int milliseconds;

    public Time(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    /** Parses SRT's "hh:mm:ss,mmm"; throws NumberFormatException on any other form. */
    public static Time fromSrt(String value) {
        String[] parts = value.trim().split("[:,]");
        if (parts.length != 4) {
            throw new NumberFormatException("not an SRT time: " + value);
        }
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(parts[2]);
        int millis = Integer.parseInt(parts[3]);
        return new Time(((hours * 60 + minutes) * 60 + seconds) * 1000 + millis);
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    /** Formats as SRT's "hh:mm:ss,mmm". */
    public String toSrt() {
        return String.format("%02d:%02d:%02d,%03d", milliseconds / 3600000, milliseconds / 60000 % 60,
                milliseconds / 1000 % 60, milliseconds % 1000);
    }
}
