// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.battles;

/** How many Pokémon each actor has out at once. */
public record BattleType(String name, int slotsPerActor) {
    public static final BattleType SINGLES = new BattleType("singles", 1);
    public static final BattleType DOUBLES = new BattleType("doubles", 2);
    public static final BattleType TRIPLES = new BattleType("triples", 3);
}
