// Stand-in for Brigadier's Suggestions, not the real one: the list of suggestions offered.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = list; }

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }
}
