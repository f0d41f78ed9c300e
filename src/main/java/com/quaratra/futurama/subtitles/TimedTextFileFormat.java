/*
 * A contract for caption file formats: parseFile reads a named stream into a TimedTextObject, and
 * toFile converts one back.
 */
package com.quaratra.futurama.subtitles;

import java.io.IOException;
import java.io.InputStream;

public interface TimedTextFileFormat {
    TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException;
    Object toFile(TimedTextObject captions);
}
