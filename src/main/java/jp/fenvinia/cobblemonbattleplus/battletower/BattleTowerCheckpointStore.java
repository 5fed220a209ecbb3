/*
 * Saves one Battle Tower checkpoint per player as pretty-printed JSON under the world's data
 * folder, in a file named by the player's UUID. save reduces a session to its mode name, battle
 * level, streak and selected-party snapshot as SNBT text, and load turns that back into a
 * StoredCheckpoint with a parsed CompoundTag. A checkpoint whose content cannot be parsed is
 * deleted and treated as absent, while read, write and delete failures in load, save and clear are
 * rethrown as IllegalStateException.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleTowerCheckpointStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleTowerCheckpointStore.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns empty for a missing file or a file holding only JSON null. An unknown or blank mode
     * (IllegalArgumentException) or bad SNBT (IllegalStateException) causes the file to be deleted
     * before returning empty.
     */
    public Optional<StoredCheckpoint> load(ServerPlayer player) {
        Path path = checkpointPath(player);
        if (!Files.exists(path)) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            CheckpointJson json = GSON.fromJson(reader, CheckpointJson.class);
            if (json == null) {
                return Optional.empty();
            }
            return Optional.of(json.toCheckpoint());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException exception) {
            LOGGER.warn("Ignoring invalid Battle Tower checkpoint for {} at {}", player.getUUID(), path, exception);
            clearInvalidCheckpoint(path, player);
            return Optional.empty();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Tower checkpoint for " + player.getUUID(), exception);
        }
    }

    /**
     * Only checks that the file exists, so a file that load would reject still counts until load
     * deletes it.
     */
    public boolean hasCheckpoint(ServerPlayer player) {
        return Files.exists(checkpointPath(player));
    }

    /**
     * Creates the directory tree if needed and overwrites any earlier checkpoint for the player.
     */
    public void save(ServerPlayer player, BattleTowerSession session) {
        Path path = checkpointPath(player);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(CheckpointJson.fromSession(session), writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Tower checkpoint for " + player.getUUID(), exception);
        }
    }

    /**
     * Does nothing if no checkpoint file exists.
     */
    public void clear(ServerPlayer player) {
        try {
            Files.deleteIfExists(checkpointPath(player));
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete Battle Tower checkpoint for " + player.getUUID(), exception);
        }
    }

    private Path checkpointPath(ServerPlayer player) {
        Path root = player.getServer().getWorldPath(LevelResource.ROOT);
        return root.resolve("data")
                .resolve("cobblemonbattleplus")
                .resolve("battle_tower_checkpoints")
                .resolve(player.getUUID() + ".json");
    }

    /**
     * A failed delete is only logged, so load still returns empty, and the same invalid file is
     * tried again on the next load.
     */
    private void clearInvalidCheckpoint(Path path, ServerPlayer player) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException deleteException) {
            LOGGER.warn("Failed to delete invalid Battle Tower checkpoint for {} at {}", player.getUUID(), path, deleteException);
        }
    }

    public record StoredCheckpoint(BattleTowerMode mode, int battleLevel, int streak, CompoundTag selectedPartySnapshot) {
    }

    /**
     * Gson fills these fields by reflection; a missing battleLevel or streak reads as 0, and a
     * missing mode reaches fromString as null and is rejected.
     */
    private static final class CheckpointJson {
        String mode;
        int battleLevel;
        int streak;
        String selectedPartySnapshot;

        static CheckpointJson fromSession(BattleTowerSession session) {
            CheckpointJson json = new CheckpointJson();
            json.mode = session.mode().name();
            json.battleLevel = session.battleLevel();
            json.streak = session.streak();
            // The tag is stored as its SNBT text, which TagParser.parseTag reads back in
            // toCheckpoint.
            json.selectedPartySnapshot = session.selectedPartySnapshot().toString();
            return json;
        }

        StoredCheckpoint toCheckpoint() {
            try {
                return new StoredCheckpoint(
                        BattleTowerMode.fromString(mode),
                        battleLevel,
                        streak,
                        TagParser.parseTag(selectedPartySnapshot));
            } catch (CommandSyntaxException exception) {
                throw new IllegalStateException("Failed to parse Battle Tower checkpoint snapshot", exception);
            }
        }
    }
}
