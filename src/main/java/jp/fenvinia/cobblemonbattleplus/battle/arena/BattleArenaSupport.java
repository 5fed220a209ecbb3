/*
 * Applies arena slot data to the live server: teleporting players to a slot's player spawn or to
 * any spawn point, testing whether a player stands inside an area box, building a cube box around
 * a spawn, and choosing where an opponent appears. Dimension ids resolve to loaded levels through
 * the player's server, and an unknown dimension raises IllegalStateException with the facility
 * name in the message.
 */
package jp.fenvinia.cobblemonbattleplus.battle.arena;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class BattleArenaSupport {
    private BattleArenaSupport() {
    }

    /**
     * facilityName is used only in the error message.
     */
    public static void teleportPlayerToArena(ServerPlayer player, BattleArenaSlot arenaSlot, String facilityName) {
        BattleArenaSlot.SpawnPoint spawn = arenaSlot.playerSpawn();
        ServerLevel level = player.serverLevel().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, spawn.dimension()));

        if (level == null) {
            throw new IllegalStateException("Unknown " + facilityName + " arena dimension: " + spawn.dimension());
        }

        player.teleportTo(level, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
    }

    public static void teleportPlayerToSpawn(ServerPlayer player, BattleArenaSlot.SpawnPoint spawn, String facilityName) {
        ServerLevel level = player.serverLevel().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, spawn.dimension()));

        if (level == null) {
            throw new IllegalStateException("Unknown " + facilityName + " dimension: " + spawn.dimension());
        }

        player.teleportTo(level, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
    }

    /**
     * The dimensions must match first; every bound is inclusive, so a player on the exact max edge
     * still counts as inside.
     */
    public static boolean isWithinArea(ServerPlayer player, BattleArenaSlot.AreaBox area) {
        if (!player.serverLevel().dimension().location().equals(area.dimension())) {
            return false;
        }

        return player.getX() >= area.minX()
                && player.getX() <= area.maxX()
                && player.getY() >= area.minY()
                && player.getY() <= area.maxY()
                && player.getZ() >= area.minZ()
                && player.getZ() <= area.maxZ();
    }

    /**
     * Builds a cube with side twice the radius around the spawn. Example: center (0, 64, 0) with
     * radius 16 gives (-16, 48, -16) to (16, 80, 16).
     */
    public static BattleArenaSlot.AreaBox fallbackArea(BattleArenaSlot.SpawnPoint center, double radius) {
        return new BattleArenaSlot.AreaBox(
                center.dimension(),
                center.x() - radius,
                center.y() - radius,
                center.z() - radius,
                center.x() + radius,
                center.y() + radius,
                center.z() + radius
        );
    }

    /**
     * With no slot, the opponent stands 2 blocks off on both X and Z, facing the player with level
     * pitch; otherwise the slot's stored opponent position and rotation are used, and its
     * dimension is not carried over.
     */
    public static OpponentSpawn resolveOpponentSpawn(ServerPlayer player, BattleArenaSlot arenaSlot) {
        if (arenaSlot == null) {
            double spawnX = player.getX() + 2.0;
            double spawnY = player.getY();
            double spawnZ = player.getZ() + 2.0;
            return new OpponentSpawn(spawnX, spawnY, spawnZ, yawTowardPlayer(spawnX, spawnZ, player), 0.0F);
        }

        BattleArenaSlot.SpawnPoint spawn = arenaSlot.opponentSpawn();
        return new OpponentSpawn(spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
    }

    /**
     * Subtracting 90 turns the atan2 angle into Minecraft yaw, where 0 faces +Z. Example: the NPC
     * 2 blocks past the player on X and Z gives delta (-2, -2), atan2 of -135 degrees, and yaw
     * -225, the same heading as 135, facing -X and -Z.
     */
    private static float yawTowardPlayer(double npcX, double npcZ, Entity player) {
        double deltaX = player.getX() - npcX;
        double deltaZ = player.getZ() - npcZ;
        return (float) (Math.toDegrees(Math.atan2(deltaZ, deltaX)) - 90.0D);
    }

    public record OpponentSpawn(double x, double y, double z, float yaw, float pitch) {
    }
}
