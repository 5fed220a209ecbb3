// Stand-in for Cobblemon (stats), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.pokemon.stats;

import java.util.List;

public enum Stats implements Stat {
    HP("hp", Type.PERMANENT),
    ATTACK("attack", Type.PERMANENT),
    DEFENCE("defence", Type.PERMANENT),
    SPECIAL_ATTACK("special_attack", Type.PERMANENT),
    SPECIAL_DEFENCE("special_defence", Type.PERMANENT),
    SPEED("speed", Type.PERMANENT),
    ACCURACY("accuracy", Type.BATTLE_ONLY),
    EVASION("evasion", Type.BATTLE_ONLY);

    /** Kotlin-companion-like holder: the mod reaches getStat reflectively through this field. */
    public static final Companion Companion = new Companion();

    private final String identifier;
    private final Type type;

    Stats(String identifier, Type type) {
        this.identifier = identifier;
        this.type = type;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public Type getType() {
        return type;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The six stats a Pokemon keeps (IVs, EVs, base stats). */
        public List<Stats> getPERMANENT() {
            return List.of(HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED);
        }

        /** Looks a stat up by its identifier ("hp", "special_attack", ...); null when unknown. */
        public Stats getStat(String identifier) {
            String key = identifier == null ? "" : identifier.trim().toLowerCase();
            for (Stats stat : values()) {
                if (stat.identifier.equals(key)) {
                    return stat;
                }
            }
            return null;
        }
    }
}
