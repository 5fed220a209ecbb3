/*
 * Loads Battle Factory point reward amounts and clear commands from a pretty-printed JSON file in
 * the platform config folder, writing one with defaults if it is missing. Every load parses the
 * file, sanitizes the values and writes the sanitized copy back, so the file on disk is normalised
 * each time. Unparseable content is logged and replaced by defaults. I/O errors are rethrown as
 * IllegalStateException. RewardValues is the Gson-mapped shape and also answers per-battle reward
 * lookups.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.reward;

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

public final class BattlePointConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattlePointConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = Platform.getConfigFolder()
            .resolve("cobblemonbattleplus")
            .resolve("battle_factory_rewards.json");

    private BattlePointConfig() {
    }

    public static RewardValues load() {
        RewardValues defaults = RewardValues.defaults();
        // The defaults are written out so the file exists from the next load onward.
        if (!Files.exists(CONFIG_PATH)) {
            save(defaults);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            RewardValues loaded = GSON.fromJson(reader, RewardValues.class);
            // Gson yields null for an empty file, which is treated like a missing one.
            if (loaded == null) {
                save(defaults);
                return defaults;
            }
            RewardValues sanitized = loaded.sanitized();
            // Keys absent from the file keep their field initialiser defaults during parsing, so
            // writing the sanitized copy back also adds any missing keys.
            save(sanitized);
            return sanitized;
        } catch (JsonParseException | IllegalStateException exception) {
            LOGGER.warn("Invalid Battle Factory reward config at {}, rewriting defaults", CONFIG_PATH, exception);
            save(defaults);
            return defaults;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Factory reward config: " + CONFIG_PATH, exception);
        }
    }

    private static void save(RewardValues values) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(values, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Factory reward config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * Field names are the JSON keys. Gson fills these package-private fields reflectively through
     * the implicit no-argument constructor, so the initialisers supply the defaults.
     */
    public static final class RewardValues {
        /**
         * Each of the three tiers has a normal-battle amount and a boss-battle amount.
         */
        int tier1Normal = 1;
        int tier1Boss = 3;
        int tier2Normal = 2;
        int tier2Boss = 5;
        int tier3Normal = 3;
        int tier3Boss = 7;
        /**
         * Added on top of the tier amount only when rewardFor is asked about a final clear.
         */
        int finalClearBonus = 10;
        List<String> clearCommands = new ArrayList<>();

        public static RewardValues defaults() {
            return new RewardValues();
        }

        /**
         * Negative rewards are clamped to 0, a null command list becomes empty and null entries
         * are dropped, so the copy returned never holds null commands.
         */
        public RewardValues sanitized() {
            RewardValues values = new RewardValues();
            values.tier1Normal = Math.max(0, tier1Normal);
            values.tier1Boss = Math.max(0, tier1Boss);
            values.tier2Normal = Math.max(0, tier2Normal);
            values.tier2Boss = Math.max(0, tier2Boss);
            values.tier3Normal = Math.max(0, tier3Normal);
            values.tier3Boss = Math.max(0, tier3Boss);
            values.finalClearBonus = Math.max(0, finalClearBonus);
            // Both branches produce an unmodifiable list, so clearCommands cannot be changed after
            // sanitizing.
            values.clearCommands = clearCommands == null ? List.of() : clearCommands.stream().filter(Objects::nonNull).toList();
            return values;
        }

        /**
         * With the default values, tier 2 boss on a final clear gives 5 + 10 = 15, and tier 1
         * normal gives 1. Any tier outside 1 to 3 throws instead of returning 0.
         */
        public int rewardFor(int tier, boolean bossBattle, boolean finalClear) {
            int reward = switch (tier) {
                case 1 -> bossBattle ? tier1Boss : tier1Normal;
                case 2 -> bossBattle ? tier2Boss : tier2Normal;
                case 3 -> bossBattle ? tier3Boss : tier3Normal;
                default -> throw new IllegalArgumentException("Unknown Battle Factory tier: " + tier);
            };
            if (finalClear) {
                reward += finalClearBonus;
            }
            return reward;
        }

        /**
         * Returns the held list itself, which after load is the unmodifiable sanitized list.
         */
        public List<String> clearCommands() {
            return clearCommands;
        }
    }
}
