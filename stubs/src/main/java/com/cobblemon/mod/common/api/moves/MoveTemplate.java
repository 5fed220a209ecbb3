// Stand-in for Cobblemon (moves), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.moves;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MoveTemplate {
    private final String name;
    private final String displayName;
    private final int pp;

    public MoveTemplate(String name, String displayName, int pp) {
        this.name = name;
        this.displayName = displayName;
        this.pp = pp;
    }

    /** Lowercase id, for example "closecombat". */
    public String getName() {
        return name;
    }

    /**
     * A literal here; Cobblemon gives a translatable move name.
     */
    public MutableComponent getDisplayName() {
        return Component.literal(displayName);
    }

    public int getPp() {
        return pp;
    }

    /** A fresh move with full PP. */
    public Move create() {
        return new Move(this, pp);
    }

    @Override
    public String toString() {
        return name;
    }
}
