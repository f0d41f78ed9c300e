package com.quaratra.futurama.subtitles;

import java.util.TreeMap;

/**
 * The captions of one subtitle file, ordered by start time in milliseconds, and the warnings
 * written while parsing it.
 */
public class TimedTextObject {
    public String fileName;
    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
    public String warnings = "";
}
