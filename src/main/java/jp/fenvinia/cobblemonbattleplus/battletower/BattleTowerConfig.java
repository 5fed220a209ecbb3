/*
 * Reads Battle Tower settings from battle_tower.json in the platform config folder and keeps them
 * in a static cache. load reads the file on first use, and reload always reads it again and
 * replaces the cache. A missing file is created with default values, and missing or non-positive
 * numbers fall back to those defaults.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

public final class BattleTowerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays null until the first load or reload call.
     */
    private static ConfigValues cachedValues;

    private BattleTowerConfig() {
    }

    public static ConfigValues load() {
        if (cachedValues == null) {
            cachedValues = loadFromDisk();
        }
        return cachedValues;
    }

    /**
     * Callers that already hold the older ConfigValues keep seeing the old values.
     */
    public static ConfigValues reload() {
        cachedValues = loadFromDisk();
        return cachedValues;
    }

    private static ConfigValues loadFromDisk() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                ConfigJson defaults = ConfigJson.defaults();
                try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    GSON.toJson(defaults, writer);
                }
                return defaults.toValues();
            }
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                ConfigJson loaded = GSON.fromJson(reader, ConfigJson.class);
                // An empty file parses to null and is treated as all defaults, but the defaults
                // are not written back to the file.
                if (loaded == null) {
                    loaded = ConfigJson.defaults();
                }
                return loaded.toValues();
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load Battle Tower config", exception);
        }
    }

    private static Path configPath() {
        return Platform.getConfigFolder().resolve("cobblemonbattleplus").resolve("battle_tower.json");
    }

    public record ConfigValues(Set<ResourceLocation> bannedSpecies, int bossInterval, int normalMaxBattles) {
    }

    private static final class ConfigJson {
        List<String> bannedSpecies;
        Integer bossInterval;
        Integer normalMaxBattles;

        static ConfigJson defaults() {
            ConfigJson json = new ConfigJson();
            json.bannedSpecies = List.of();
            json.bossInterval = 10;
            json.normalMaxBattles = 50;
            return json;
        }

        ConfigValues toValues() {
            // Each banned species string goes through ResourceLocation.parse, and a malformed id
            // makes parse throw, which is not caught here. Numbers fall back when missing or not
            // positive; for example, a bossInterval of 0 or -3 becomes 10.
            List<String> speciesValues = bannedSpecies == null ? List.of() : bannedSpecies;
            return new ConfigValues(
                    speciesValues.stream().map(ResourceLocation::parse).collect(Collectors.toUnmodifiableSet()),
                    bossInterval != null && bossInterval > 0 ? bossInterval : 10,
                    normalMaxBattles != null && normalMaxBattles > 0 ? normalMaxBattles : 50);
        }
    }
}
