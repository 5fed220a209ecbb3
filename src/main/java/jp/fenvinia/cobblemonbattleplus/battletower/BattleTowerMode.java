/*
 * Lists the two Battle Tower modes and parses a mode name as stored in checkpoints.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

public enum BattleTowerMode {
    NORMAL,
    UNLIMITED;

    /**
     * Trims and uppercases the input, so " unlimited " gives UNLIMITED; a null, blank or unknown
     * value throws IllegalArgumentException.
     */
    public static BattleTowerMode fromString(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Battle Tower mode is required");
        }
        return switch (value.trim().toUpperCase()) {
            case "NORMAL" -> NORMAL;
            case "UNLIMITED" -> UNLIMITED;
            default -> throw new IllegalArgumentException("Unknown Battle Tower mode: " + value);
        };
    }
}
