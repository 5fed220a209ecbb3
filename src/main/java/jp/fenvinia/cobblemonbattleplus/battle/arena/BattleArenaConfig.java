/*
 * Stores arena slot layouts and per-facility failure spawns in one pretty-printed JSON file under
 * the platform config folder, and converts between that JSON shape and BattleArenaSlot records.
 * Every public method is synchronized on the class and rereads the whole file through loadConfig,
 * so nothing is cached between calls. Mutating methods edit the loaded tree and write all of it
 * back with saveConfig before returning. Slots are grouped by facility id and matched by slot id
 * ignoring case, and mutateSlot creates a facility list or slot on demand so setters can build a
 * slot one field at a time.
 */
package jp.fenvinia.cobblemonbattleplus.battle.arena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class BattleArenaConfig {
    /**
     * Gson writes the package-private fields of the nested Json classes under their own names, so
     * renaming one of those fields changes the file format and drops that value from existing
     * files on the next read.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, to cobblemonbattleplus/battle_arenas.json inside the
     * platform config folder.
     */
    private static final Path CONFIG_PATH = Platform.getConfigFolder().resolve("cobblemonbattleplus").resolve("battle_arenas.json");

    private BattleArenaConfig() {
    }

    /**
     * Returns an immutable list in file order, or an empty list for an unknown facility. Entries
     * that are null or lack an id or either battle spawn are skipped silently instead of failing
     * the whole facility.
     */
    public static synchronized List<BattleArenaSlot> loadFacilitySlots(String facilityId) {
        ConfigJson config = loadConfig();
        List<ArenaSlotJson> slots = config.facilities.get(facilityId);
        if (slots == null) {
            return List.of();
        }

        List<BattleArenaSlot> result = new ArrayList<>();
        for (ArenaSlotJson slot : slots) {
            // Same test as ArenaSlotJson.isComplete; toSlot dereferences both battle spawns, so an
            // entry missing either one would throw there.
            if (slot == null || slot.id == null || slot.id.isBlank() || slot.playerSpawn == null || slot.opponentSpawn == null) {
                continue;
            }

            result.add(slot.toSlot());
        }
        return List.copyOf(result);
    }

    /**
     * Returns the first complete entry whose id matches ignoring case, or null when the facility
     * or a complete match is absent. slotId must not be null because the comparison is called on
     * it.
     */
    public static synchronized BattleArenaSlot loadFacilitySlot(String facilityId, String slotId) {
        ConfigJson config = loadConfig();
        List<ArenaSlotJson> slots = config.facilities.get(facilityId);
        if (slots == null) {
            return null;
        }

        return slots.stream()
                .filter(slot -> slot != null && slotId.equalsIgnoreCase(slot.id))
                .filter(ArenaSlotJson::isComplete)
                .map(ArenaSlotJson::toSlot)
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike loadFacilitySlot this also counts incomplete entries, so it can return true while
     * loadFacilitySlot returns null for the same id.
     */
    public static synchronized boolean hasSlot(String facilityId, String slotId) {
        ConfigJson config = loadConfig();
        List<ArenaSlotJson> slots = config.facilities.get(facilityId);
        return slots != null && slots.stream().anyMatch(slot -> slot != null && slotId.equalsIgnoreCase(slot.id));
    }

    /**
     * Creates the slot or overwrites every stored field of an existing one with the record's
     * values; null spawns or areas in the record become null fields, and a null player or opponent
     * spawn leaves the slot skipped by the loaders.
     */
    public static synchronized void registerQuickStartupSlot(String facilityId, BattleArenaSlot slot) {
        ConfigJson config = loadConfig();
        ArenaSlotJson target = mutateSlot(config, facilityId, slot.id());
        target.playerSpawn = SpawnPointJson.fromSpawnPoint(slot.playerSpawn());
        target.opponentSpawn = SpawnPointJson.fromSpawnPoint(slot.opponentSpawn());
        target.waitingRoomSpawn = SpawnPointJson.fromSpawnPoint(slot.waitingRoomSpawn());
        // decisionSpawn is read only as a fallback when waitingRoomSpawn is null, so it is cleared
        // to stop an older value from resurfacing when the record has no waiting room spawn.
        target.decisionSpawn = null;
        target.arenaArea = AreaBoxJson.fromAreaBox(slot.arenaArea());
        target.waitingRoomArea = AreaBoxJson.fromAreaBox(slot.waitingRoomArea());
        target.failureSpawn = SpawnPointJson.fromSpawnPoint(slot.failureSpawn());
        // The flag is what lets removeQuickStartupSlot delete this entry while leaving slots set
        // up one field at a time untouched.
        target.quickStartup = true;
        saveConfig(config);
    }

    /**
     * Removes only entries flagged quickStartup; an entry with the same id that lacks the flag is
     * kept and the result is false. The file is rewritten only when something was removed, and an
     * emptied facility key is dropped.
     */
    public static synchronized boolean removeQuickStartupSlot(String facilityId, String slotId) {
        ConfigJson config = loadConfig();
        List<ArenaSlotJson> slots = config.facilities.get(facilityId);
        if (slots == null) {
            return false;
        }

        boolean removed = slots.removeIf(slot -> slot != null && slot.quickStartup && slotId.equalsIgnoreCase(slot.id));
        if (removed) {
            if (slots.isEmpty()) {
                config.facilities.remove(facilityId);
            }
            saveConfig(config);
        }
        return removed;
    }

    /**
     * Facility-wide spawn kept apart from the per-slot failureSpawn; returns null when none has
     * been set.
     */
    public static synchronized BattleArenaSlot.SpawnPoint loadFailureSpawn(String facilityId) {
        ConfigJson config = loadConfig();
        SpawnPointJson spawn = config.failureSpawns.get(facilityId);
        return spawn == null ? null : spawn.toSpawnPoint();
    }

    /**
     * Records the player's exact position, dimension and rotation, creating the slot with only its
     * id first if it does not exist yet.
     */
    public static synchronized void setPlayerSpawn(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).playerSpawn = SpawnPointJson.fromPlayer(player);
        saveConfig(config);
    }

    public static synchronized void setOpponentSpawn(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).opponentSpawn = SpawnPointJson.fromPlayer(player);
        saveConfig(config);
    }

    public static synchronized void setWaitingRoomSpawn(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).waitingRoomSpawn = SpawnPointJson.fromPlayer(player);
        saveConfig(config);
    }

    /**
     * Replaces any earlier failure spawn for the facility and leaves every slot unchanged.
     */
    public static synchronized void setFailureSpawn(String facilityId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        config.failureSpawns.put(facilityId, SpawnPointJson.fromPlayer(player));
        saveConfig(config);
    }

    /**
     * Stores the whole-block coordinates the player stands in rather than the exact position; the
     * other corner of the area is kept.
     */
    public static synchronized void setArenaAreaPos1(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        // mutateSlot runs twice but both calls return the same object, because the first call adds
        // a missing slot to the list and the second then finds it.
        mutateSlot(config, facilityId, slotId).arenaArea = setAreaPos1(mutateSlot(config, facilityId, slotId).arenaArea, player);
        saveConfig(config);
    }

    /**
     * The dimension comes from the given level, not from the player who runs the command.
     */
    public static synchronized void setArenaAreaPos1(String facilityId, String slotId, ServerLevel level, BlockPos blockPos) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).arenaArea = setAreaPos1(mutateSlot(config, facilityId, slotId).arenaArea, level, blockPos);
        saveConfig(config);
    }

    public static synchronized void setArenaAreaPos2(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).arenaArea = setAreaPos2(mutateSlot(config, facilityId, slotId).arenaArea, player);
        saveConfig(config);
    }

    public static synchronized void setArenaAreaPos2(String facilityId, String slotId, ServerLevel level, BlockPos blockPos) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).arenaArea = setAreaPos2(mutateSlot(config, facilityId, slotId).arenaArea, level, blockPos);
        saveConfig(config);
    }

    public static synchronized void setWaitingRoomAreaPos1(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).waitingRoomArea = setAreaPos1(mutateSlot(config, facilityId, slotId).waitingRoomArea, player);
        saveConfig(config);
    }

    public static synchronized void setWaitingRoomAreaPos1(String facilityId, String slotId, ServerLevel level, BlockPos blockPos) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).waitingRoomArea = setAreaPos1(mutateSlot(config, facilityId, slotId).waitingRoomArea, level, blockPos);
        saveConfig(config);
    }

    public static synchronized void setWaitingRoomAreaPos2(String facilityId, String slotId, ServerPlayer player) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).waitingRoomArea = setAreaPos2(mutateSlot(config, facilityId, slotId).waitingRoomArea, player);
        saveConfig(config);
    }

    public static synchronized void setWaitingRoomAreaPos2(String facilityId, String slotId, ServerLevel level, BlockPos blockPos) {
        ConfigJson config = loadConfig();
        mutateSlot(config, facilityId, slotId).waitingRoomArea = setAreaPos2(mutateSlot(config, facilityId, slotId).waitingRoomArea, level, blockPos);
        saveConfig(config);
    }

    /**
     * Removes every entry matching the id ignoring case, quick-startup or not, so duplicates
     * differing only in case all go.
     */
    public static synchronized boolean removeSlot(String facilityId, String slotId) {
        ConfigJson config = loadConfig();
        List<ArenaSlotJson> slots = config.facilities.get(facilityId);
        if (slots == null) {
            return false;
        }

        boolean removed = slots.removeIf(slot -> slot != null && slotId.equalsIgnoreCase(slot.id));
        if (removed) {
            if (slots.isEmpty()) {
                config.facilities.remove(facilityId);
            }
            saveConfig(config);
        }
        return removed;
    }

    /**
     * Get-or-create for a slot; a new one holds only its id in the caller's casing, so it stays
     * incomplete until both battle spawns are set. The change is in memory only until the caller
     * saves.
     */
    private static ArenaSlotJson mutateSlot(ConfigJson config, String facilityId, String slotId) {
        List<ArenaSlotJson> slots = config.facilities.computeIfAbsent(facilityId, ignored -> new ArrayList<>());
        return slots.stream()
                .filter(existing -> existing != null && slotId.equalsIgnoreCase(existing.id))
                .findFirst()
                .orElseGet(() -> {
                    ArenaSlotJson created = new ArenaSlotJson();
                    created.id = slotId;
                    slots.add(created);
                    return created;
                });
    }

    /**
     * Replaces only pos1 and keeps pos2; an area holding only one corner converts to null in
     * toAreaBox until both are set.
     */
    private static AreaBoxJson setAreaPos1(AreaBoxJson area, ServerPlayer player) {
        AreaBoxJson result = area == null ? new AreaBoxJson() : area;
        result.pos1 = AreaPointJson.fromPlayerBlock(player);
        return result;
    }

    private static AreaBoxJson setAreaPos1(AreaBoxJson area, ServerLevel level, BlockPos blockPos) {
        AreaBoxJson result = area == null ? new AreaBoxJson() : area;
        result.pos1 = AreaPointJson.fromBlock(level, blockPos);
        return result;
    }

    private static AreaBoxJson setAreaPos2(AreaBoxJson area, ServerPlayer player) {
        AreaBoxJson result = area == null ? new AreaBoxJson() : area;
        result.pos2 = AreaPointJson.fromPlayerBlock(player);
        return result;
    }

    private static AreaBoxJson setAreaPos2(AreaBoxJson area, ServerLevel level, BlockPos blockPos) {
        AreaBoxJson result = area == null ? new AreaBoxJson() : area;
        result.pos2 = AreaPointJson.fromBlock(level, blockPos);
        return result;
    }

    /**
     * A missing file is written out with empty defaults, so even read-only callers create it. JSON
     * that parses to null or lacks facilities is overwritten with empty defaults, which also drops
     * any failureSpawns it held. Gson's own parse errors are unchecked and are not caught here.
     */
    private static ConfigJson loadConfig() {
        ConfigJson defaults = new ConfigJson();
        if (!Files.exists(CONFIG_PATH)) {
            saveConfig(defaults);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            ConfigJson loaded = GSON.fromJson(reader, ConfigJson.class);
            if (loaded == null || loaded.facilities == null) {
                saveConfig(defaults);
                return defaults;
            }
            if (loaded.failureSpawns == null) {
                // Repaired only in memory; the key appears in the file on the next save.
                loaded.failureSpawns = new LinkedHashMap<>();
            }
            return loaded;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read battle arena config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * Creates the folder if needed; newBufferedWriter truncates the existing file before Gson
     * writes the full tree. I/O errors surface as IllegalStateException, as in loadConfig.
     */
    private static void saveConfig(ConfigJson config) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save battle arena config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * facilities maps a facility id to its slot list in file order; failureSpawns maps a facility
     * id to its facility-wide failure spawn.
     */
    private static final class ConfigJson {
        Map<String, List<ArenaSlotJson>> facilities = new LinkedHashMap<>();
        Map<String, SpawnPointJson> failureSpawns = new LinkedHashMap<>();
    }

    /**
     * One slot as stored on disk; any field may be null because it is filled one command at a
     * time.
     */
    private static final class ArenaSlotJson {
        String id;
        SpawnPointJson playerSpawn;
        SpawnPointJson opponentSpawn;
        SpawnPointJson waitingRoomSpawn;
        SpawnPointJson decisionSpawn;
        AreaBoxJson arenaArea;
        AreaBoxJson waitingRoomArea;
        SpawnPointJson failureSpawn;
        boolean quickStartup;

        /**
         * Same completeness rule loadFacilitySlots applies inline; areas, waiting room and failure
         * spawns are optional.
         */
        boolean isComplete() {
            return id != null && !id.isBlank() && playerSpawn != null && opponentSpawn != null;
        }

        BattleArenaSlot toSlot() {
            // waitingRoomSpawn wins when set; only when it is null does decisionSpawn stand in,
            // and when both are null the slot has no waiting room spawn.
            SpawnPointJson resolvedWaitingRoomSpawn = waitingRoomSpawn == null ? decisionSpawn : waitingRoomSpawn;

            return new BattleArenaSlot(
                    id,
                    playerSpawn.toSpawnPoint(),
                    opponentSpawn.toSpawnPoint(),
                    resolvedWaitingRoomSpawn == null ? null : resolvedWaitingRoomSpawn.toSpawnPoint(),
                    arenaArea == null ? null : arenaArea.toAreaBox(),
                    waitingRoomArea == null ? null : waitingRoomArea.toAreaBox(),
                    failureSpawn == null ? null : failureSpawn.toSpawnPoint(),
                    quickStartup
            );
        }
    }

    private static final class AreaBoxJson {
        AreaPointJson pos1;
        AreaPointJson pos2;

        /**
         * Turns two block corners in any order into a box covering both blocks in full; the max
         * side gets +1 so the far block's width is included. Example: pos1 (10, 64, -5) and pos2
         * (7, 66, -3) give min (7, 64, -5) and max (11, 67, -2). Returns null when a corner is
         * missing or the corners lie in different dimensions.
         */
        BattleArenaSlot.AreaBox toAreaBox() {
            if (pos1 == null || pos2 == null) {
                return null;
            }
            if (!pos1.dimension.equals(pos2.dimension)) {
                return null;
            }

            var dimension = ResourceLocation.parse(pos1.dimension);
            return new BattleArenaSlot.AreaBox(
                    dimension,
                    Math.min(pos1.x, pos2.x),
                    Math.min(pos1.y, pos2.y),
                    Math.min(pos1.z, pos2.z),
                    Math.max(pos1.x, pos2.x) + 1.0,
                    Math.max(pos1.y, pos2.y) + 1.0,
                    Math.max(pos1.z, pos2.z) + 1.0
            );
        }

        /**
         * Inverse of toAreaBox: subtracting 1 from each max turns it back into the far block
         * corner, so max 11 is stored as 10 and reads back as 11.
         */
        static AreaBoxJson fromAreaBox(BattleArenaSlot.AreaBox area) {
            if (area == null) {
                return null;
            }

            AreaBoxJson json = new AreaBoxJson();
            json.pos1 = AreaPointJson.fromCoordinates(area.dimension(), area.minX(), area.minY(), area.minZ());
            json.pos2 = AreaPointJson.fromCoordinates(area.dimension(), area.maxX() - 1.0, area.maxY() - 1.0, area.maxZ() - 1.0);
            return json;
        }
    }

    private static final class AreaPointJson {
        String dimension;
        double x;
        double y;
        double z;

        /**
         * Uses the block the player occupies and the dimension of the player's current level.
         */
        static AreaPointJson fromPlayerBlock(ServerPlayer player) {
            var blockPos = player.blockPosition();
            return fromBlock(player.serverLevel(), blockPos);
        }

        static AreaPointJson fromBlock(ServerLevel level, BlockPos blockPos) {
            AreaPointJson json = new AreaPointJson();
            json.dimension = level.dimension().location().toString();
            json.x = blockPos.getX();
            json.y = blockPos.getY();
            json.z = blockPos.getZ();
            return json;
        }

        static AreaPointJson fromCoordinates(ResourceLocation dimension, double x, double y, double z) {
            AreaPointJson json = new AreaPointJson();
            json.dimension = dimension.toString();
            json.x = x;
            json.y = y;
            json.z = z;
            return json;
        }
    }

    private static final class SpawnPointJson {
        String dimension;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;

        /**
         * Keeps the exact double coordinates; yaw is the Y rotation and pitch the X rotation.
         */
        static SpawnPointJson fromPlayer(ServerPlayer player) {
            SpawnPointJson json = new SpawnPointJson();
            json.dimension = player.serverLevel().dimension().location().toString();
            json.x = player.getX();
            json.y = player.getY();
            json.z = player.getZ();
            json.yaw = player.getYRot();
            json.pitch = player.getXRot();
            return json;
        }

        BattleArenaSlot.SpawnPoint toSpawnPoint() {
            return new BattleArenaSlot.SpawnPoint(
                    ResourceLocation.parse(dimension),
                    x,
                    y,
                    z,
                    yaw,
                    pitch
            );
        }

        static SpawnPointJson fromSpawnPoint(BattleArenaSlot.SpawnPoint spawn) {
            if (spawn == null) {
                return null;
            }

            SpawnPointJson json = new SpawnPointJson();
            json.dimension = spawn.dimension().toString();
            json.x = spawn.x();
            json.y = spawn.y();
            json.z = spawn.z();
            json.yaw = spawn.yaw();
            json.pitch = spawn.pitch();
            return json;
        }
    }
}
