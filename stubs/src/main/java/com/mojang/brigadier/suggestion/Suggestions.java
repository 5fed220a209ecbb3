// Stand-in for Brigadier (a list of completions), not its API: only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    /** Where in the input the suggested texts would replace the typed text. */
    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }
}
