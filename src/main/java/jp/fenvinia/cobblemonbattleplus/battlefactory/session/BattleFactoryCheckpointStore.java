/*
 * Stores a per-player Battle Factory checkpoint as pretty-printed JSON under the world's data
 * directory. It keeps only a session's battle level, streak and rented party. save flattens a
 * BattleFactorySession into private Gson-shaped classes, and load reads them back into an
 * immutable StoredCheckpoint; CheckpointJson and RentalEntryJson do the conversion in both
 * directions. Every public method builds the same path from the player's UUID, so hasCheckpoint,
 * load, save and clear all act on one file per player. A malformed file is logged and deleted
 * during load, while I/O failures surface as IllegalStateException.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleFactoryCheckpointStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleFactoryCheckpointStore.class);
    /**
     * Gson omits null fields here because serializeNulls is not set, which is how the empty
     * collections that RentalEntryJson nulls out end up absent from the file.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    public Optional<StoredCheckpoint> load(ServerPlayer player) {
        Path checkpointPath = this.checkpointPath(player);
        // A missing file means there is no checkpoint, not an error; checking first keeps the
        // common case out of the IOException branch.
        if (!Files.exists(checkpointPath)) {
            return Optional.empty();
        }

        try (Reader reader = Files.newBufferedReader(checkpointPath, StandardCharsets.UTF_8)) {
            CheckpointJson checkpointJson = GSON.fromJson(reader, CheckpointJson.class);
            // Gson returns null when the reader is already at end of input, so an empty file gives
            // no checkpoint; unlike a malformed file, it is left on disk.
            if (checkpointJson == null) {
                return Optional.empty();
            }
            return Optional.of(checkpointJson.toCheckpoint());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException exception) {
            LOGGER.warn("Ignoring invalid Battle Factory checkpoint for {} at {}", player.getUUID(), checkpointPath, exception);
            this.clearInvalidCheckpoint(checkpointPath, player);
            return Optional.empty();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Factory checkpoint for " + player.getUUID(), exception);
        }
    }

    /**
     * Only tests that the file exists without parsing it, so this can be true while load returns
     * empty for an empty or malformed file.
     */
    public boolean hasCheckpoint(ServerPlayer player) {
        return Files.exists(this.checkpointPath(player));
    }

    public void save(ServerPlayer player, BattleFactorySession session) {
        Path checkpointPath = this.checkpointPath(player);
        try {
            // The checkpoint directories are created on demand, because newBufferedWriter needs
            // the parent to exist.
            Files.createDirectories(checkpointPath.getParent());
            // The default open options create the file or truncate an existing one, so each save
            // fully replaces the previous checkpoint.
            try (Writer writer = Files.newBufferedWriter(checkpointPath, StandardCharsets.UTF_8)) {
                GSON.toJson(CheckpointJson.fromSession(session), writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Factory checkpoint for " + player.getUUID(), exception);
        }
    }

    /**
     * Deleting a missing file is not an error, so clear can be called whether or not a checkpoint
     * was ever saved.
     */
    public void clear(ServerPlayer player) {
        Path checkpointPath = this.checkpointPath(player);
        try {
            Files.deleteIfExists(checkpointPath);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete Battle Factory checkpoint for " + player.getUUID(), exception);
        }
    }

    private Path checkpointPath(ServerPlayer player) {
        // A player with UUID u maps to
        // <world>/data/cobblemonbattleplus/battle_factory_checkpoints/u.json.
        Path worldPath = player.getServer().getWorldPath(LevelResource.ROOT);
        return worldPath.resolve("data")
            .resolve("cobblemonbattleplus")
            .resolve("battle_factory_checkpoints")
            .resolve(player.getUUID() + ".json");
    }

    /**
     * Unlike clear, a failed delete here is only logged, so load can still return empty while it
     * recovers from a bad file.
     */
    private void clearInvalidCheckpoint(Path checkpointPath, ServerPlayer player) {
        try {
            Files.deleteIfExists(checkpointPath);
        } catch (IOException deleteException) {
            LOGGER.warn("Failed to delete invalid Battle Factory checkpoint for {} at {}", player.getUUID(), checkpointPath, deleteException);
        }
    }

    /**
     * Result of load; rentedParty is built with List.copyOf, so callers cannot modify it.
     */
    public record StoredCheckpoint(
        int battleLevel,
        int streak,
        List<BattleFactoryRentalEntry> rentedParty
    ) {
    }

    /**
     * Field-only mirror of the saved JSON for Gson; battleLevel and streak stay 0 when missing
     * from the file, and rentedParty stays null.
     */
    private static final class CheckpointJson {
        int battleLevel;
        int streak;
        List<RentalEntryJson> rentedParty;

        static CheckpointJson fromSession(BattleFactorySession session) {
            CheckpointJson json = new CheckpointJson();
            json.battleLevel = session.battleLevel();
            json.streak = session.streak();
            json.rentedParty = session.rentedParty().stream()
                .map(RentalEntryJson::fromEntry)
                .toList();
            return json;
        }

        StoredCheckpoint toCheckpoint() {
            List<BattleFactoryRentalEntry> parsedRentedParty = new ArrayList<>();
            // A missing rentedParty field restores as an empty party instead of throwing.
            if (this.rentedParty != null) {
                for (RentalEntryJson entryJson : this.rentedParty) {
                    parsedRentedParty.add(entryJson.toEntry());
                }
            }
            return new StoredCheckpoint(
                this.battleLevel,
                this.streak,
                List.copyOf(parsedRentedParty)
            );
        }
    }

    /**
     * One rented entry as stored on disk: species is held as text, and the collections are null
     * instead of empty when there is nothing to store.
     */
    private static final class RentalEntryJson {
        String species;
        int level;
        String role;
        String form;
        Set<String> aspects;
        List<String> moves;
        String ability;
        String item;
        String nature;
        Map<String, Integer> ivs;
        Map<String, Integer> evs;
        String teraType;

        static RentalEntryJson fromEntry(BattleFactoryRentalEntry entry) {
            RentalEntryJson json = new RentalEntryJson();
            json.species = entry.species().toString();
            json.level = entry.level();
            json.role = entry.role();
            json.form = entry.form();
            // Empty collections become null so Gson leaves them out, and toEntry turns each null
            // back into an empty collection. For example, an entry with no moves is saved without
            // a moves field and reloads with List.of().
            json.aspects = entry.aspects().isEmpty() ? null : Set.copyOf(entry.aspects());
            json.moves = entry.moves().isEmpty() ? null : List.copyOf(entry.moves());
            json.ability = entry.ability();
            json.item = entry.item();
            json.nature = entry.nature();
            json.ivs = entry.ivs().isEmpty() ? null : Map.copyOf(entry.ivs());
            json.evs = entry.evs().isEmpty() ? null : Map.copyOf(entry.evs());
            json.teraType = entry.teraType();
            return json;
        }

        BattleFactoryRentalEntry toEntry() {
            // Rebuilds the entry in constructor order; the species text goes back through
            // ResourceLocation.parse, and omitted collections become empty immutable ones.
            return new BattleFactoryRentalEntry(
                ResourceLocation.parse(this.species),
                this.level,
                this.role,
                this.form,
                this.aspects == null ? Set.of() : Set.copyOf(this.aspects),
                this.moves == null ? List.of() : List.copyOf(this.moves),
                this.ability,
                this.item,
                this.nature,
                this.ivs == null ? Map.of() : Map.copyOf(this.ivs),
                this.evs == null ? Map.of() : Map.copyOf(this.evs),
                this.teraType
            );
        }
    }
}
