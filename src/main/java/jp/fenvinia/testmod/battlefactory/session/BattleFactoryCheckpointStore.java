/*
 * Saves and restores one Battle Factory checkpoint per player, holding the battle level, streak
 * and rented party of a BattleFactorySession, as a JSON file under the save directory's data
 * folder. Writing goes from the session to CheckpointJson and then through Gson; reading goes
 * through Gson to CheckpointJson and then to StoredCheckpoint, with RentalEntryJson converting
 * each rental entry both ways. The file is the only state: every method rebuilds the same path
 * from the player, and clear deletes it so a later load returns empty.
 */
package jp.fenvinia.testmod.battlefactory.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;

public final class BattleFactoryCheckpointStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns empty when there is no file or the file is empty; any file that parses gives a
     * checkpoint, even one without a party.
     */
    public Optional<StoredCheckpoint> load(class_3222 player) {
        Path path = checkpointPath(player);
        if (!Files.exists(path)) {
            return Optional.empty();
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            CheckpointJson checkpointJson = GSON.fromJson(reader, CheckpointJson.class);
            if (checkpointJson == null) {
                return Optional.empty();
            }

            return Optional.of(checkpointJson.toCheckpoint());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Factory checkpoint for " + player.method_5667(), exception);
        }
    }

    /**
     * Only checks that the file exists and does not read it.
     */
    public boolean hasCheckpoint(class_3222 player) {
        return Files.exists(checkpointPath(player));
    }

    /**
     * Overwrites any earlier checkpoint for the player. Only battleLevel, streak and rentedParty
     * are written; the rest of the session is not kept.
     */
    public void save(class_3222 player, BattleFactorySession session) {
        Path path = checkpointPath(player);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(CheckpointJson.fromSession(session), writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Factory checkpoint for " + player.method_5667(), exception);
        }
    }

    /**
     * Returns quietly when there is no file to delete.
     */
    public void clear(class_3222 player) {
        Path path = checkpointPath(player);
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete Battle Factory checkpoint for " + player.method_5667(), exception);
        }
    }

    private Path checkpointPath(class_3222 player) {
        Path root = player.method_5682().method_27050(class_5218.field_24188);
        return root
                .resolve("data")
                .resolve("cobblemonbattleplus")
                .resolve("battle_factory_checkpoints")
                .resolve(player.method_5667() + ".json");
    }

    /**
     * Result of load, whose rentedParty is the unmodifiable list built by toCheckpoint.
     */
    public record StoredCheckpoint(int battleLevel, int streak, List<BattleFactoryRentalEntry> rentedParty) {
    }

    private static final class CheckpointJson {
        int battleLevel;
        int streak;
        List<RentalEntryJson> rentedParty;

        static CheckpointJson fromSession(BattleFactorySession session) {
            CheckpointJson json = new CheckpointJson();
            json.battleLevel = session.battleLevel();
            json.streak = session.streak();
            json.rentedParty = session.rentedParty().stream().map(RentalEntryJson::fromEntry).toList();
            return json;
        }

        /**
         * A missing rentedParty key gives an empty list, and the checkpoint holds an unmodifiable
         * copy of the entries.
         */
        StoredCheckpoint toCheckpoint() {
            List<BattleFactoryRentalEntry> entries = new ArrayList<>();
            if (this.rentedParty != null) {
                for (RentalEntryJson entry : this.rentedParty) {
                    entries.add(entry.toEntry());
                }
            }
            return new StoredCheckpoint(this.battleLevel, this.streak, List.copyOf(entries));
        }
    }

    private static final class RentalEntryJson {
        String species;
        int level;
        String role;
        List<String> moves;
        String ability;
        String item;
        String nature;
        Map<String, Integer> ivs;
        Map<String, Integer> evs;
        String teraType;

        /**
         * Empty moves, ivs and evs are stored as null, which Gson leaves out of the output;
         * toEntry turns null back into an empty list or map, so an empty collection survives the
         * round trip.
         */
        static RentalEntryJson fromEntry(BattleFactoryRentalEntry entry) {
            RentalEntryJson json = new RentalEntryJson();
            // The species is written as its toString() text and parsed back with
            // class_2960.method_60654 in toEntry.
            json.species = entry.species().toString();
            json.level = entry.level();
            json.role = entry.role();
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
            return new BattleFactoryRentalEntry(
                    class_2960.method_60654(this.species),
                    this.level,
                    this.role,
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
