/*
 * Defines the two run lengths. Each mode holds a top floor, a list of boss floors, and a level
 * curve of (floor, level) points. baseLevel interpolates along the curve, enemyCount gives the
 * party size for a floor, and fromString looks up a mode by id or constant name, ignoring case.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue;

import java.util.List;

public enum BattleRogueMode {
    ROGUE_30F(
            "rogue_30f",
            30,
            List.of(10, 20, 30),
            new int[][] {{1, 5}, {5, 9}, {10, 15}, {15, 22}, {20, 30}, {25, 40}, {30, 50}}
    ),
    ROGUE_99F(
            "rogue_99f",
            99,
            List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 99),
            new int[][] {{1, 5}, {10, 14}, {20, 24}, {30, 34}, {40, 44}, {50, 54}, {60, 64}, {70, 74}, {80, 84}, {90, 94}, {99, 100}}
    );

    private final String id;
    private final int maxFloor;
    private final List<Integer> bossFloors;
    /**
     * Each row is {floor, level}, sorted by ascending floor and starting at floor 1; baseLevel
     * relies on that order.
     */
    private final int[][] levelCurve;

    BattleRogueMode(String id, int maxFloor, List<Integer> bossFloors, int[][] levelCurve) {
        this.id = id;
        this.maxFloor = maxFloor;
        this.bossFloors = bossFloors;
        this.levelCurve = levelCurve;
    }

    public String id() {
        return id;
    }

    public int maxFloor() {
        return maxFloor;
    }

    public boolean isBossFloor(int floor) {
        return bossFloors.contains(floor);
    }

    /**
     * The floor is clamped to 1..maxFloor, and a floor between two points is interpolated linearly
     * and rounded. For example, floor 15 of ROGUE_99F lies halfway between {10,14} and {20,24},
     * giving 19. A floor past the last point takes the last level.
     */
    public int baseLevel(int floor) {
        int clampedFloor = Math.max(1, Math.min(maxFloor, floor));
        for (int index = 0; index < levelCurve.length; index++) {
            int[] point = levelCurve[index];
            if (point[0] == clampedFloor) {
                return point[1];
            }
            if (point[0] > clampedFloor) {
                int[] previous = levelCurve[Math.max(0, index - 1)];
                double progress = (double) (clampedFloor - previous[0]) / (double) (point[0] - previous[0]);
                return (int) Math.round(previous[1] + ((point[1] - previous[1]) * progress));
            }
        }
        return levelCurve[levelCurve.length - 1][1];
    }

    public int enemyCount(int floor) {
        if (isBossFloor(floor)) {
            // On boss floors, the final floor fields 4 Pokemon when the top floor is 30 and 6
            // otherwise. Other boss floors field 2 + floor/20, so floor 10 gets 2 and floor 40
            // gets 4.
            return floor == maxFloor ? Math.min(6, maxFloor == 30 ? 4 : 6) : Math.min(6, 2 + (floor / 20));
        }
        if (maxFloor == 30) {
            if (floor <= 5) {
                return 1;
            }
            if (floor <= 9) {
                return 2;
            }
            if (floor <= 19) {
                return 3;
            }
            return 4;
        }
        if (floor <= 20) {
            return floor <= 10 ? 1 : 2;
        }
        if (floor <= 40) {
            return 3;
        }
        if (floor <= 60) {
            return 4;
        }
        if (floor <= 80) {
            return 5;
        }
        return 6;
    }

    /**
     * Throws IllegalArgumentException for unknown text; a null value also falls through to the
     * throw, because equalsIgnoreCase returns false for null.
     */
    public static BattleRogueMode fromString(String value) {
        for (BattleRogueMode mode : values()) {
            if (mode.id.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown Battle Rogue mode: " + value);
    }
}
