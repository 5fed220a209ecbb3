/*
 * Builds the Battle Factory starter list from starter_pool.json in the platform config folder,
 * creating that file from the bundled rental pool resource when it does not exist. Bundled entries
 * may be full objects or string ids into the Pokémon pool; seeding resolves those ids through
 * BattleFactoryPokemonPool.load, so the config holds only full entries, each keeping its id. load
 * gives every entry the caller's level, listEntries uses level 50 for display, and the add and
 * remove methods edit the list and rewrite the whole file.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class BattleFactoryRentalPool {

    /**
     * One instance reads the bundled resource, the config and single JSON elements; saves are
     * indented and null fields are left out.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Read only while the starter config is missing; the config itself is saved under the
     * different name starter_pool.json.
     */
    private static final ResourceLocation POOL_ID = ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/rental_pool.json");

    private BattleFactoryRentalPool() {}

    /**
     * Stored entries hold no level, so every entry gets levelOverride. A missing or empty config
     * ends in the exception below, and one bad entry throws from toEntry and fails the whole load.
     */
    public static List<BattleFactoryRentalEntry> load(ResourceManager resourceManager, int levelOverride) {
        ensureConfigFile(resourceManager);

        StarterPoolFile configFile = loadConfigFile();
        if (configFile != null && configFile.entries != null && !configFile.entries.isEmpty()) {
            List<BattleFactoryRentalEntry> entries = new ArrayList<>();
            for (DirectEntryJson entry : configFile.entries) {
                entries.add(entry.toEntry(levelOverride));
            }
            return List.copyOf(entries);
        }
        throw new IllegalStateException("Battle Factory starter pool is empty: " + configPath());
    }

    /**
     * Entries are built at level 50 only to fill the view; index is the config position
     * removeConfigEntry takes, and the id falls back to starter_N when none is stored.
     */
    public static List<RentalEntryView> listEntries(ResourceManager resourceManager) {
        ensureConfigFile(resourceManager);
        List<RentalEntryView> result = new ArrayList<>();

        StarterPoolFile configFile = loadConfigFile();
        if (configFile != null && configFile.entries != null) {
            for (int i = 0; i < configFile.entries.size(); i++) {
                BattleFactoryRentalEntry entry = configFile.entries.get(i).toEntry(50);
                result.add(new RentalEntryView(true, i, starterDisplayId(configFile.entries.get(i), i), entry));
            }
        }

        return List.copyOf(result);
    }

    /**
     * Returns at once if the config exists, even when it is empty. Otherwise the bundled file is
     * read as raw JSON elements so string ids and objects can be told apart, each becomes a stored
     * entry in the same order, and the list is saved as the config.
     */
    private static void ensureConfigFile(ResourceManager resourceManager) {
        Path path = configPath();
        if (Files.isRegularFile(path)) {
            return;
        }

        Resource resource = resourceManager.getResource(POOL_ID)
                .orElseThrow(() -> new IllegalStateException("Missing rental pool resource: " + POOL_ID));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            RentalPoolFile file = GSON.fromJson(reader, RentalPoolFile.class);
            if (file == null || file.entries == null || file.entries.isEmpty()) {
                throw new IllegalStateException("Rental pool is empty: " + POOL_ID);
            }
            Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool = null;
            StarterPoolFile starterFile = new StarterPoolFile();
            starterFile.entries = new ArrayList<>();
            for (JsonElement entry : file.entries) {
                // String entries are ids in the pokemon pool, which is loaded only when needed
                if (entry != null && entry.isJsonPrimitive()) {
                    // Loaded at most once per seeding; this call also seeds the Pokémon pool
                    // config if that file is missing, and throws if the Pokémon pool is empty or
                    // has a duplicate id.
                    if (pokemonPool == null) {
                        pokemonPool = BattleFactoryPokemonPool.load(resourceManager);
                    }
                }
                // Object entries pass with pokemonPool still null; a string id always reaches here
                // with the pool loaded by the check above.
                starterFile.entries.add(toDirectEntry(entry, pokemonPool));
            }
            saveConfigFile(starterFile);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to initialize Battle Factory starter pool config from " + POOL_ID, e);
        }
    }

    /**
     * Resolves one bundled element straight into a rental at the given level: a string must name
     * an id in pokemonPool and goes through PoolEntry.toRentalEntry, which rejects a non-positive
     * level; an object is bound by Gson and built by DirectEntryJson.toEntry.
     */
    private static BattleFactoryRentalEntry toRentalEntry(
            JsonElement element,
            Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool,
            int levelOverride
    ) {
        if (element == null || element.isJsonNull()) {
            throw new JsonParseException("Battle Factory starter pool entry is null");
        }
        if (element.isJsonPrimitive()) {
            String entryId = element.getAsString();
            if (pokemonPool == null) {
                throw new JsonParseException("Legacy Battle Factory rental pool entry requires pokemon pool: " + entryId);
            }
            BattleFactoryPokemonPool.PoolEntry entry = pokemonPool.get(entryId);
            if (entry == null) {
                throw new JsonParseException("Unknown Battle Factory rental pool entry id: " + entryId);
            }
            return entry.toRentalEntry(levelOverride);
        }
        return GSON.fromJson(element, DirectEntryJson.class).toEntry(levelOverride);
    }

    /**
     * Same checks as toRentalEntry, but returns the storable form. For a string id the pool entry
     * is built at level 50 only to pass the positive-level check, as fromEntry stores no level,
     * and the string becomes the stored id; the pool entry's role, such as general, is kept.
     */
    private static DirectEntryJson toDirectEntry(
            JsonElement element,
            Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool
    ) {
        if (element == null || element.isJsonNull()) {
            throw new JsonParseException("Battle Factory starter pool entry is null");
        }
        if (element.isJsonPrimitive()) {
            String entryId = element.getAsString();
            if (pokemonPool == null) {
                throw new JsonParseException("Legacy Battle Factory rental pool entry requires pokemon pool: " + entryId);
            }
            BattleFactoryPokemonPool.PoolEntry entry = pokemonPool.get(entryId);
            if (entry == null) {
                throw new JsonParseException("Unknown Battle Factory rental pool entry id: " + entryId);
            }
            return DirectEntryJson.fromEntry(entry.toRentalEntry(50), entryId);
        }
        return GSON.fromJson(element, DirectEntryJson.class);
    }

    /**
     * An entry without id at index 0 shows as starter_1; stored ids are returned as they are.
     */
    private static String starterDisplayId(DirectEntryJson entry, int index) {
        if (entry.id != null && !entry.id.isBlank()) {
            return entry.id;
        }
        return "starter_" + (index + 1);
    }

    public static int addConfigEntry(ResourceManager resourceManager, BattleFactoryRentalEntry entry) {
        // No requested id, so the entry is stored without one.
        return addConfigEntry(resourceManager, entry, null);
    }

    /**
     * Unlike the pokemon pool, starter ids are not made unique, and a blank id is stored as
     * absent. The config is seeded first, so a new entry never replaces the bundled pool.
     */
    public static int addConfigEntry(ResourceManager resourceManager, BattleFactoryRentalEntry entry, String requestedId) {
        ensureConfigFile(resourceManager);
        StarterPoolFile file = loadConfigFile();
        if (file == null) {
            file = new StarterPoolFile();
        }
        if (file.entries == null) {
            file.entries = new ArrayList<>();
        }
        // sanitizeId turns a null or blank request into "", which fromEntry stores as no id; the
        // entry's level is not stored.
        file.entries.add(DirectEntryJson.fromEntry(entry, BattleFactoryPokemonPool.sanitizeId(requestedId)));
        saveConfigFile(file);
        // The size after the append is the new entry's 1-based position: with three entries stored
        // the result is 4.
        return file.entries.size();
    }

    /**
     * The index comes from listEntries; an out-of-range index, a missing file or no entry list
     * returns false without writing, and the config is not seeded first.
     */
    public static boolean removeConfigEntry(int configIndex) {
        StarterPoolFile file = loadConfigFile();
        if (file == null || file.entries == null || configIndex < 0 || configIndex >= file.entries.size()) {
            return false;
        }
        file.entries.remove(configIndex);
        saveConfigFile(file);
        return true;
    }

    /**
     * Null when the file is missing, and Gson gives null for an empty file too; callers handle
     * both like a file without entries.
     */
    private static StarterPoolFile loadConfigFile() {
        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, StarterPoolFile.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Battle Factory rental pool config: " + path, e);
        }
    }

    /**
     * Creates parent folders as needed and overwrites the file with the full list.
     */
    private static void saveConfigFile(StarterPoolFile file) {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save Battle Factory rental pool config: " + path, e);
        }
    }

    private static Path configPath() {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve("battle_factory")
                .resolve("starter_pool.json");
    }

    /**
     * id is the stored id or a starter_N label.
     */
    public record RentalEntryView(boolean configEntry, int index, String id, BattleFactoryRentalEntry entry) {}

    /**
     * Bundled format: entries stay raw so each can be a string id or an object.
     */
    private static final class RentalPoolFile {
        List<JsonElement> entries;
    }

    /**
     * Config format: every entry is a full object.
     */
    private static final class StarterPoolFile {
        List<DirectEntryJson> entries;
    }

    /**
     * Stored shape of a starter; it has no level field, so the level always comes from toEntry's
     * argument. teraType maps to tera_type.
     */
    private static final class DirectEntryJson {
        String species;
        String id;
        String role;
        String form;
        Set<String> aspects;
        List<String> moves;
        String ability;
        String item;
        String nature;
        Map<String, Integer> ivs;
        Map<String, Integer> evs;
        @SerializedName("tera_type")
        String teraType;

        /**
         * Only species is required; a missing role becomes rental and missing collections become
         * empty unmodifiable ones.
         */
        BattleFactoryRentalEntry toEntry(int levelOverride) {
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Battle Factory starter pool entry is missing species");
            }
            return new BattleFactoryRentalEntry(
                    ResourceLocation.parse(species),
                    levelOverride,
                    role == null ? "rental" : role,
                    form,
                    aspects == null ? java.util.Set.of() : java.util.Set.copyOf(aspects),
                    moves == null ? List.of() : List.copyOf(moves),
                    ability,
                    item,
                    nature,
                    ivs == null ? Map.of() : Map.copyOf(ivs),
                    evs == null ? Map.of() : Map.copyOf(evs),
                    teraType
            );
        }

        static DirectEntryJson fromEntry(BattleFactoryRentalEntry entry) {
            return fromEntry(entry, "");
        }

        /**
         * A null or blank id is stored as null so Gson omits the key; empty collections are nulled
         * the same way, and the IV and EV maps are copied into LinkedHashMaps.
         */
        static DirectEntryJson fromEntry(BattleFactoryRentalEntry entry, String id) {
            DirectEntryJson json = new DirectEntryJson();
            json.id = id == null || id.isBlank() ? null : id;
            json.species = entry.species().toString();
            json.role = entry.role();
            json.form = entry.form();
            json.aspects = entry.aspects().isEmpty() ? null : entry.aspects();
            json.moves = entry.moves().isEmpty() ? null : entry.moves();
            json.ability = entry.ability();
            json.item = entry.item();
            json.nature = entry.nature();
            json.ivs = entry.ivs().isEmpty() ? null : new LinkedHashMap<>(entry.ivs());
            json.evs = entry.evs().isEmpty() ? null : new LinkedHashMap<>(entry.evs());
            json.teraType = entry.teraType();
            return json;
        }
    }
}
