/*
 * Immutable value records for one arena slot: battle, waiting room and failure spawns, optional
 * arena and waiting room boxes, and whether the slot came from quick startup.
 */
package jp.fenvinia.cobblemonbattleplus.battle.arena;

import net.minecraft.resources.ResourceLocation;

public record BattleArenaSlot(
        String id,
        SpawnPoint playerSpawn,
        SpawnPoint opponentSpawn,
        SpawnPoint waitingRoomSpawn,
        AreaBox arenaArea,
        AreaBox waitingRoomArea,
        SpawnPoint failureSpawn,
        boolean quickStartup
) {
    public static final double DEFAULT_ARENA_RADIUS = 32.0;
    public static final double DEFAULT_WAITING_ROOM_RADIUS = 16.0;

    public record SpawnPoint(ResourceLocation dimension, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * BattleArenaSupport.isWithinArea treats both min and max as inclusive.
     */
    public record AreaBox(
            ResourceLocation dimension,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
    }
}
