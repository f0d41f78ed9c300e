// Stand-in for the cocos2d-x engine's text rendering helper (the engine is not here): makes a
// Paint for a font and size and wraps text to a width.
package org.cocos2dx.lib;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class Cocos2dxBitmap {
    private static final int HORIZONTAL_ALIGN_RIGHT = 2;
    private static final int HORIZONTAL_ALIGN_CENTER = 3;

    public static Paint newPaint(String fontName, int fontSize, int horizontalAlignment) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        if (horizontalAlignment == HORIZONTAL_ALIGN_CENTER) {
            paint.setTextAlign(Paint.Align.CENTER);
        } else if (horizontalAlignment == HORIZONTAL_ALIGN_RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(Paint.Align.LEFT);
        }
        return paint;
    }

    /** Splits on line breaks, then wraps each line at word boundaries to maxWidth (0: no limit);
     * a word wider than maxWidth is broken by characters. The callers pass maxHeight 0: no limit. */
    public static String[] splitString(String text, int maxWidth, int maxHeight, Paint paint) {
        // maxHeight is ignored here, while the real cocos2d-x helper drops lines beyond it.
        ArrayList<String> lines = new ArrayList<String>();
        for (String line : text.split("\\n", -1)) {
            if (maxWidth <= 0 || paint.measureText(line) <= maxWidth) {
                lines.add(line);
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (String word : line.split(" ")) {
                String candidate = current.length() == 0 ? word : current + " " + word;
                if (paint.measureText(candidate) <= maxWidth) {
                    current.setLength(0);
                    current.append(candidate);
                    continue;
                }
                if (current.length() > 0) {
                    lines.add(current.toString());
                    current.setLength(0);
                }
                while (word.length() > 1 && paint.measureText(word) > maxWidth) {
                    int end = paint.breakText(word, true, maxWidth, null);
                    end = Math.max(1, end);
                    lines.add(word.substring(0, end));
                    word = word.substring(end);
                }
                current.append(word);
            }
            lines.add(current.toString());
        }
        return lines.toArray(new String[lines.size()]);
    }
}
