// Stand-in for Minecraft's TextRenderer: records what is drawn in a frame, so the game can print it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private final List<String> drawn = new ArrayList<>();

    public int method_1729(class_4587 matrices, String text, float x, float y, int color) {
        record(String.format("text %d,%d #%06x %s", (int) x, (int) y, color & 0xFFFFFF, text));
        return (int) x + getWidth(text);
    }

    int getWidth(String text) {
        return text.length() * 6;
    }

    synchronized void record(String line) {
        drawn.add(line);
    }

    synchronized List<String> takeDrawn() {
        List<String> frame = new ArrayList<>(drawn);
        drawn.clear();
        return frame;
    }
}
