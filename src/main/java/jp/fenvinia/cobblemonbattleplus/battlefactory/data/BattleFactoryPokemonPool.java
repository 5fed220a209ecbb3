/*
 * Keeps the Battle Factory Pokémon pool as a JSON file in the platform config folder, copying the
 * bundled pool resource there the first time a method that takes a ResourceManager finds no file.
 * Entries are read from and written to that config file: load checks every entry into an
 * unmodifiable map keyed by id, listEntries returns entries with their list positions, and the add
 * and remove methods edit the list and rewrite the whole file. PokemonPoolEntryJson is the Gson
 * shape of one stored entry; its toEntry checks it and fills defaults into a PoolEntry, which has
 * no level until toRentalEntry supplies one.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

public final class BattleFactoryPokemonPool {

    /**
     * Pretty printing makes each save an indented, multi-line file; Gson leaves null fields out by
     * default, so unset entry values are not written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Read only while the config file does not exist yet.
     */
    private static final ResourceLocation POOL_ID = ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/pokemon_pool.json");

    private BattleFactoryPokemonPool() {}

    /**
     * Seeds the config if needed, then resolves each stored entry; a duplicate id, a missing id or
     * species, or an empty result throws, so callers get either a checked pool or an exception.
     */
    public static Map<String, PoolEntry> load(ResourceManager resourceManager) {
        ensureConfigFile(resourceManager);
        Map<String, PoolEntry> entries = new LinkedHashMap<>();

        PokemonPoolFile configFile = loadConfigFile();
        if (configFile != null && configFile.entries != null) {
            appendEntries(entries, configFile.entries, "config");
        }

        if (entries.isEmpty()) {
            throw new IllegalStateException("Battle Factory pokemon pool is empty: " + POOL_ID);
        }
        // Map.copyOf gives an unmodifiable map and does not promise the file order.
        return Map.copyOf(entries);
    }

    /**
     * Each view's index is the entry's position in the config list, the value removeConfigEntry
     * takes. Duplicate ids are not rejected here, but an entry without id or species still throws
     * from toEntry and ends the whole listing.
     */
    public static List<PoolEntryView> listEntries(ResourceManager resourceManager) {
        ensureConfigFile(resourceManager);
        List<PoolEntryView> result = new ArrayList<>();
        PokemonPoolFile configFile = loadConfigFile();
        if (configFile != null && configFile.entries != null) {
            for (int i = 0; i < configFile.entries.size(); i++) {
                result.add(new PoolEntryView(true, i, configFile.entries.get(i).toEntry()));
            }
        }
        return List.copyOf(result);
    }

    public static PoolEntry addConfigEntry(ResourceManager resourceManager, BattleFactoryRentalEntry rentalEntry) {
        return addConfigEntry(resourceManager, rentalEntry, null);
    }

    public static PoolEntry addConfigEntry(ResourceManager resourceManager, BattleFactoryRentalEntry rentalEntry, String requestedId) {
        // Seeded first, so a new entry never replaces the bundled pool.
        ensureConfigFile(resourceManager);
        PokemonPoolFile file = loadConfigFile();
        if (file == null) {
            file = new PokemonPoolFile();
        }
        if (file.entries == null) {
            file.entries = new ArrayList<>();
        }

        // Only non-blank ids already in the file count as taken.
        java.util.Set<String> existingIds = file.entries.stream()
                .map(entry -> entry.id)
                .filter(id -> id != null && !id.isBlank())
                .collect(java.util.stream.Collectors.toSet());

        String baseId = sanitizeId(requestedId);
        if (baseId.isBlank()) {
            // A species path such as foo/bar.baz becomes foo_bar_baz: the dot falls outside the
            // kept characters, then the slash is swapped for an underscore.
            baseId = rentalEntry.species().getPath()
                    .replaceAll("[^a-z0-9_/-]", "_")
                    .replace('/', '_');
        }
        String id = baseId;
        int suffix = 1;
        // Example: with foo and foo_1 taken, base foo moves to foo_1, still taken, then to foo_2,
        // which is used.
        while (existingIds.contains(id)) {
            id = baseId + "_" + suffix++;
        }

        PokemonPoolEntryJson json = PokemonPoolEntryJson.fromEntry(id, rentalEntry);
        file.entries.add(json);
        // The file was re-read above, so the new entry is appended after all entries it holds now.
        saveConfigFile(file);
        return json.toEntry();
    }

    /**
     * Null or blank gives "", which callers treat as no id. Otherwise it trims, lowercases, turns
     * any character outside a-z, 0-9, _, ., / and - into _, then turns / and . into _ too; "
     * Foo.Bar/1 " becomes foo_bar_1.
     */
    public static String sanitizeId(String requestedId) {
        if (requestedId == null || requestedId.isBlank()) {
            return "";
        }
        return requestedId.trim()
                .toLowerCase()
                .replaceAll("[^a-z0-9_./-]", "_")
                .replace('/', '_')
                .replace('.', '_');
    }

    /**
     * The index is a position from listEntries; an out-of-range index, a missing file or a file
     * without entries returns false and writes nothing. The config is not seeded here.
     */
    public static boolean removeConfigEntry(int configIndex) {
        PokemonPoolFile file = loadConfigFile();
        if (file == null || file.entries == null || configIndex < 0 || configIndex >= file.entries.size()) {
            return false;
        }
        file.entries.remove(configIndex);
        saveConfigFile(file);
        return true;
    }

    /**
     * An existing config file wins even when it is empty or invalid; only a missing file is
     * seeded. The bundled resource must exist and hold at least one entry, or this throws and no
     * config is created. Seeding parses and re-serializes the resource, so JSON keys that
     * PokemonPoolFile does not map are not copied.
     */
    private static void ensureConfigFile(ResourceManager resourceManager) {
        Path path = configPath();
        if (Files.isRegularFile(path)) {
            return;
        }

        Resource resource = resourceManager.getResource(POOL_ID)
                .orElseThrow(() -> new IllegalStateException("Missing Battle Factory pokemon pool resource: " + POOL_ID));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            PokemonPoolFile file = GSON.fromJson(reader, PokemonPoolFile.class);
            if (file == null || file.entries == null || file.entries.isEmpty()) {
                throw new IllegalStateException("Battle Factory pokemon pool is empty: " + POOL_ID);
            }
            saveConfigFile(file);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to initialize Battle Factory pokemon pool config from " + POOL_ID, e);
        }
    }

    /**
     * putIfAbsent returns the earlier entry for a repeated id, which becomes a parse error naming
     * the source; errors from toEntry pass through unchanged.
     */
    private static void appendEntries(Map<String, PoolEntry> entries, List<PokemonPoolEntryJson> source, String sourceName) {
        for (PokemonPoolEntryJson entry : source) {
            PoolEntry resolved = entry.toEntry();
            PoolEntry previous = entries.putIfAbsent(resolved.id(), resolved);
            if (previous != null) {
                throw new JsonParseException("Duplicate Battle Factory pokemon pool id in " + sourceName + ": " + resolved.id());
            }
        }
    }

    /**
     * Null when the file is missing; Gson also yields null for an empty file, and malformed JSON
     * surfaces as Gson's own runtime exception.
     */
    private static PokemonPoolFile loadConfigFile() {
        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, PokemonPoolFile.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Battle Factory pokemon pool config: " + path, e);
        }
    }

    /**
     * Creates the parent folders when needed and truncates any existing file before writing the
     * full list passed in.
     */
    private static void saveConfigFile(PokemonPoolFile file) {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save Battle Factory pokemon pool config: " + path, e);
        }
    }

    private static Path configPath() {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve("battle_factory")
                .resolve("pokemon_pool.json");
    }

    /**
     * As built by toEntry, role is never null and the collections are unmodifiable copies; it
     * carries no level.
     */
    public record PoolEntry(
            String id,
            ResourceLocation species,
            String role,
            String form,
            java.util.Set<String> aspects,
            List<String> moves,
            String ability,
            String item,
            String nature,
            Map<String, Integer> ivs,
            Map<String, Integer> evs,
            String teraType
    ) {

        /**
         * The level lives only in the rental entry: 50 gives a rental at level 50, while 0 or a
         * negative value throws before one is built.
         */
        public BattleFactoryRentalEntry toRentalEntry(int levelOverride) {
            if (levelOverride <= 0) {
                throw new IllegalArgumentException("Battle Factory level override must be positive");
            }
            return new BattleFactoryRentalEntry(species, levelOverride, role, form, aspects, moves, ability, item, nature, ivs, evs, teraType);
        }
    }

    /**
     * configEntry is true for every view listEntries builds.
     */
    public record PoolEntryView(boolean configEntry, int index, PoolEntry entry) {}

    private static final class PokemonPoolFile {
        List<PokemonPoolEntryJson> entries;
    }

    /**
     * Fields map to JSON keys of the same name, except teraType, stored as tera_type.
     */
    private static final class PokemonPoolEntryJson {
        String id;
        String species;
        @SerializedName("role")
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
         * Requires id and species; a species without a namespace is parsed into the minecraft
         * namespace, so foo becomes minecraft:foo. A missing role becomes general and missing
         * collections become empty ones.
         */
        PoolEntry toEntry() {
            if (id == null || id.isBlank()) {
                throw new JsonParseException("Battle Factory pokemon pool entry is missing id");
            }
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Battle Factory pokemon pool entry is missing species for id " + id);
            }
            return new PoolEntry(
                    id,
                    ResourceLocation.parse(species),
                    role == null ? "general" : role,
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

        /**
         * Storage form of a rental entry: the level is dropped, and empty collections become null
         * so Gson leaves those keys out of the saved file.
         */
        static PokemonPoolEntryJson fromEntry(String id, BattleFactoryRentalEntry entry) {
            PokemonPoolEntryJson json = new PokemonPoolEntryJson();
            json.id = id;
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
