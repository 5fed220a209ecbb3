/*
 * Loads Battle Factory point rewards from a pretty-printed JSON file under the Fabric config
 * directory and turns them into per-battle point amounts. load() writes defaults when the file is
 * missing or empty; otherwise it clamps every loaded value to zero or above and writes the clamped
 * result back. RewardValues holds the seven amounts, and rewardFor picks one by tier and boss
 * flag, then adds the final-clear bonus.
 */
package jp.fenvinia.testmod.battlefactory.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class BattlePointConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("cobblemonbattleplus")
            .resolve("battle_factory_rewards.json");

    private BattlePointConfig() {
    }

    /**
     * Every successful call ends with a write, so the config directory must be writable even when
     * the file already exists; read and write failures surface as IllegalStateException.
     */
    public static RewardValues load() {
        RewardValues defaults = RewardValues.defaults();
        if (!Files.exists(CONFIG_PATH)) {
            save(defaults);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // Gson builds RewardValues through its no-argument constructor, so keys missing from
            // the file keep their field defaults; for example, a file holding only tier1Boss still
            // yields tier2Boss 5.
            RewardValues loaded = GSON.fromJson(reader, RewardValues.class);
            // Gson returns null for an empty file, and that case is handled like a missing file.
            if (loaded == null) {
                save(defaults);
                return defaults;
            }

            RewardValues sanitized = loaded.sanitized();
            save(sanitized);
            return sanitized;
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

    public static final class RewardValues {
        int tier1Normal = 1;
        int tier1Boss = 3;
        int tier2Normal = 2;
        int tier2Boss = 5;
        int tier3Normal = 3;
        int tier3Boss = 7;
        int finalClearBonus = 10;

        public static RewardValues defaults() {
            return new RewardValues();
        }

        /**
         * Builds a fresh object instead of changing this one and raises each negative amount to 0;
         * for example, tier2Boss -4 becomes 0 while 5 stays 5.
         */
        public RewardValues sanitized() {
            RewardValues values = new RewardValues();
            values.tier1Normal = Math.max(0, this.tier1Normal);
            values.tier1Boss = Math.max(0, this.tier1Boss);
            values.tier2Normal = Math.max(0, this.tier2Normal);
            values.tier2Boss = Math.max(0, this.tier2Boss);
            values.tier3Normal = Math.max(0, this.tier3Normal);
            values.tier3Boss = Math.max(0, this.tier3Boss);
            values.finalClearBonus = Math.max(0, this.finalClearBonus);
            return values;
        }

        /**
         * Tiers outside 1 to 3 throw. Otherwise the boss flag picks the boss or normal amount, and
         * finalClear adds the bonus: with defaults, tier 2 with boss and final clear gives 5 + 10
         * = 15.
         */
        public int rewardFor(int tier, boolean bossBattle, boolean finalClear) {
            int reward = switch (tier) {
                case 1 -> bossBattle ? this.tier1Boss : this.tier1Normal;
                case 2 -> bossBattle ? this.tier2Boss : this.tier2Normal;
                case 3 -> bossBattle ? this.tier3Boss : this.tier3Normal;
                default -> throw new IllegalArgumentException("Unknown Battle Factory tier: " + tier);
            };
            if (finalClear) {
                reward += this.finalClearBonus;
            }
            return reward;
        }
    }
}
