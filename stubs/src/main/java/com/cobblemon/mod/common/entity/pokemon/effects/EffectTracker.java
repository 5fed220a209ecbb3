// Stand-in for Cobblemon (Pokémon entity effects), not its API: only what the mod calls.
package com.cobblemon.mod.common.entity.pokemon.effects;

import java.util.ArrayList;
import java.util.List;

/** The visual effects active on a Pokémon entity (by name); wipe() ends them all. */
public class EffectTracker {
    private final List<String> active = new ArrayList<>();

    public void wipe() {
        this.active.clear();
    }
}
