// Stand-in for Brigadier (a list of completions), not its API: only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /**
     * Plain strings here; Brigadier lists Suggestion objects with ranges.
     */
    public List<String> getList() {
        return list;
    }
}
