package com.quaratra.futurama.subtitles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * SubRip (.srt): entries of an index line, a "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and one or more
 * text lines, separated by blank lines. A malformed entry is skipped with a warning.
 */
public class FormatSRT implements TimedTextFileFormat {

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
        if (is == null) {
            throw new FatalParsingException("no subtitle stream");
        }
        TimedTextObject tto = new TimedTextObject();
        tto.fileName = fileName;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        List<String> entry = new ArrayList<String>();
        int lineNumber = 0;
        String line;
        boolean more = true;
        while (more) {
            line = reader.readLine();
            more = line != null;
            lineNumber++;
            if (line != null && lineNumber == 1 && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line != null && !line.trim().isEmpty()) {
                entry.add(line.trim());
            } else if (!entry.isEmpty()) {
                addEntry(tto, entry, lineNumber - entry.size());
                entry.clear();
            }
        }
        return tto;
    }

    private void addEntry(TimedTextObject tto, List<String> entry, int firstLine) {
        try {
            Integer.parseInt(entry.get(0));
        } catch (NumberFormatException e) {
            tto.warnings += "Line " + firstLine + ": expected a caption number, found \"" + entry.get(0) + "\"; entry skipped\n";
            return;
        }
        String[] times = entry.size() > 1 ? entry.get(1).split("-->") : new String[0];
        Caption caption = new Caption();
        try {
            caption.start = Time.fromSrt(times[0]);
            caption.end = Time.fromSrt(times[1]);
        } catch (RuntimeException e) {
            tto.warnings += "Line " + (firstLine + 1) + ": expected \"hh:mm:ss,mmm --> hh:mm:ss,mmm\"; entry skipped\n";
            return;
        }
        if (entry.size() < 3) {
            tto.warnings += "Line " + firstLine + ": caption has no text; entry skipped\n";
            return;
        }
        StringBuilder content = new StringBuilder(entry.get(2));
        for (int i = 3; i < entry.size(); i++) {
            content.append("<br />").append(entry.get(i));
        }
        caption.content = content.toString();
        int key = caption.start.getMilliseconds();
        while (tto.captions.containsKey(key)) {
            key++;
        }
        tto.captions.put(key, caption);
    }

    /** Writes the captions back as SRT lines. */
    @Override
    public Object toFile(TimedTextObject tto) {
        List<String> lines = new ArrayList<String>();
        int index = 1;
        for (Caption caption : tto.captions.values()) {
            lines.add(Integer.toString(index++));
            lines.add(caption.start.toSrt() + " --> " + caption.end.toSrt());
            for (String text : caption.content.split("<br />")) {
                lines.add(text);
            }
            lines.add("");
        }
        return lines.toArray(new String[lines.size()]);
    }
}
