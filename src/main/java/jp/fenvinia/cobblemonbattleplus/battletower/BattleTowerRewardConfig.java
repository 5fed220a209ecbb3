/*
 * Loads the Battle Tower reward settings from a JSON file in the platform config folder and writes
 * them back on every load. The first load creates the file with defaults. An empty or malformed
 * file is replaced with defaults, and a valid one is rewritten in its cleaned form, so the file
 * always ends up in the shape the code reads. Callers get a fresh RewardValues each time rather
 * than a cached copy.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleTowerRewardConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleTowerRewardConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class is initialized, using the config folder the platform reports at
     * that time.
     */
    private static final Path CONFIG_PATH = Platform.getConfigFolder()
            .resolve("cobblemonbattleplus")
            .resolve("battle_tower_rewards.json");

    private BattleTowerRewardConfig() {
    }

    /**
     * Returns defaults and writes them when the file is missing or holds no JSON, where Gson
     * returns null. Content Gson rejects is logged and replaced with defaults, but an I/O failure
     * while reading is thrown as an IllegalStateException.
     */
    public static RewardValues load() {
        RewardValues defaults = RewardValues.defaults();
        if (!Files.exists(CONFIG_PATH)) {
            save(defaults);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            RewardValues loaded = GSON.fromJson(reader, RewardValues.class);
            if (loaded == null) {
                save(defaults);
                return defaults;
            }

            // Saving the cleaned values rewrites the file, so a negative reward in it becomes 0 on
            // disk as well.
            RewardValues sanitized = loaded.sanitized();
            save(sanitized);
            return sanitized;
        } catch (JsonParseException | IllegalStateException exception) {
            LOGGER.warn("Invalid Battle Tower reward config at {}, rewriting defaults", CONFIG_PATH, exception);
            save(defaults);
            return defaults;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Tower reward config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * Creates the config folder if it is missing, then truncates and overwrites the whole file.
     */
    private static void save(RewardValues values) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(values, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Tower reward config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * Because this class has a no-argument constructor, Gson runs the field initializers first. A
     * key missing from the file therefore keeps its default (1, 2, 10 and an empty command list)
     * instead of dropping to 0 or null.
     */
    public static final class RewardValues {
        int normalBattlePointReward = 1;
        int bossBattlePointReward = 2;
        int normalClearBattlePointReward = 10;
        List<String> normalClearCommands = new ArrayList<>();

        public static RewardValues defaults() {
            return new RewardValues();
        }

        /**
         * Point rewards are clamped to zero or above, so a negative reward never takes points
         * away. A null command list becomes empty, null entries are dropped, and the list is
         * copied so it cannot be changed later.
         */
        public RewardValues sanitized() {
            RewardValues values = new RewardValues();
            values.normalBattlePointReward = Math.max(0, this.normalBattlePointReward);
            values.bossBattlePointReward = Math.max(0, this.bossBattlePointReward);
            values.normalClearBattlePointReward = Math.max(0, this.normalClearBattlePointReward);
            values.normalClearCommands = this.normalClearCommands == null ? List.of() : this.normalClearCommands.stream().filter(Objects::nonNull).toList();
            return values;
        }

        public int normalBattlePointReward() {
            return this.normalBattlePointReward;
        }

        public int bossBattlePointReward() {
            return this.bossBattlePointReward;
        }

        public int normalClearBattlePointReward() {
            return this.normalClearBattlePointReward;
        }

        public List<String> normalClearCommands() {
            return this.normalClearCommands;
        }
    }
}
