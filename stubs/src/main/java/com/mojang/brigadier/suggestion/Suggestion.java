// Stand-in for Brigadier's Suggestion, not the real one: one suggested text and where it starts.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    @Override
    public String toString() { return text; }
}
