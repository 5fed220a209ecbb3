// Stand-in for Cobblemon (stats), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
    /** Table/NBT id such as "special_attack". */
    String getIdentifier();

    Type getType();

    enum Type {
        PERMANENT,
        BATTLE_ONLY
    }
}
