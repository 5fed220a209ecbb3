/*
 * Chooses how player levels are treated in a battle, parsed from text, and tells whether player
 * levels get adjusted.
 */
package jp.fenvinia.cobblemonbattleplus.battle;

public enum BattleLevelMode {
    NORMAL,
    FLAT,
    FLAT_PLUS;

    public static BattleLevelMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return NORMAL;
        }
        // Matching ignores case after trimming, several aliases map to FLAT_PLUS, and unknown text
        // throws rather than falling back.
        return switch (value.trim().toUpperCase()) {
            case "NORMAL" -> NORMAL;
            case "FLAT" -> FLAT;
            case "FLAT_PLUS", "FLATPLUS", "PIXELMON", "SCALING_FLAT" -> FLAT_PLUS;
            default -> throw new IllegalArgumentException("Unknown battle level mode: " + value);
        };
    }

    public boolean adjustsPlayerLevels() {
        return this == FLAT || this == FLAT_PLUS;
    }
}
