/*
 * Loads the Battle Tower pokemon pool, a list of named species builds, from a JSON file in the
 * platform config folder. On first use that file is seeded by parsing the bundled resource with
 * Gson and writing it back pretty-printed, so from then on the config file is what gets read and
 * edited. load reads the config, validates each raw entry into a PoolEntry and returns an
 * unmodifiable map keyed by entry id. PoolEntry.toRentalEntry then turns a stored build into a
 * BattleFactoryRentalEntry at a level the caller picks. ensureConfigFile has to run before
 * loadConfigFile, because loadConfigFile returns null when no file exists.
 */
package jp.fenvinia.cobblemonbattleplus.battletower.data;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class BattleTowerPokemonPool {
    /**
     * Pretty printing keeps the seeded config file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The bundled resource is consulted only when the config file does not exist yet.
     */
    private static final ResourceLocation POOL_ID =
            ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_tower/pokemon_pool.json");

    /**
     * A validated build with no level of its own. Entries built by toEntry hold immutable
     * collections and a role that defaults to "general".
     */
    public record PoolEntry(
            String id,
            ResourceLocation species,
            String role,
            String form,
            Set<String> aspects,
            List<String> moves,
            String ability,
            String item,
            String nature,
            Map<String, Integer> ivs,
            Map<String, Integer> evs,
            String teraType
    ) {
        /**
         * Copies every field unchanged and uses levelOverride as the level, so one build can serve
         * any tier. For example, 50 yields a level-50 entry, while 0 or a negative value is
         * rejected.
         */
        public BattleFactoryRentalEntry toRentalEntry(int levelOverride) {
            if (levelOverride <= 0) {
                throw new IllegalArgumentException("Battle Tower level override must be positive");
            }
            return new BattleFactoryRentalEntry(
                    species,
                    levelOverride,
                    role,
                    form,
                    aspects,
                    moves,
                    ability,
                    item,
                    nature,
                    ivs,
                    evs,
                    teraType
            );
        }
    }

    private BattleTowerPokemonPool() {
    }

    /**
     * Reads the file from disk on every call, with nothing cached. A missing, empty or entry-less
     * config is an error rather than an empty map. Map.copyOf gives no iteration-order guarantee,
     * so callers should look entries up by id.
     */
    public static Map<String, PoolEntry> load(ResourceManager resourceManager) {
        ensureConfigFile(resourceManager);
        PokemonPoolFile file = loadConfigFile();
        if (file == null || file.entries == null || file.entries.isEmpty()) {
            throw new IllegalStateException("Battle Tower pokemon pool config is empty: " + configPath());
        }

        Map<String, PoolEntry> entries = new LinkedHashMap<>();
        for (PokemonPoolEntryJson entry : file.entries) {
            PoolEntry resolved = entry.toEntry();
            // putIfAbsent returns the earlier entry when an id repeats. Two entries with the same
            // id therefore abort the whole load instead of the later one silently replacing the
            // first.
            PoolEntry previous = entries.putIfAbsent(resolved.id(), resolved);
            if (previous != null) {
                throw new JsonParseException("Duplicate Battle Tower pokemon pool id: " + resolved.id());
            }
        }
        return Map.copyOf(entries);
    }

    /**
     * An existing regular file is never overwritten, even when it is empty or malformed. Only a
     * missing file triggers copying from the resource.
     */
    private static void ensureConfigFile(ResourceManager resourceManager) {
        Path path = configPath();
        if (Files.isRegularFile(path)) {
            return;
        }

        Resource resource = resourceManager.getResource(POOL_ID)
                .orElseThrow(() -> new IllegalStateException("Missing Battle Tower pokemon pool resource: " + POOL_ID));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            PokemonPoolFile file = GSON.fromJson(reader, PokemonPoolFile.class);
            // Validating before saving keeps an empty resource from being written out as the
            // config.
            if (file == null || file.entries == null || file.entries.isEmpty()) {
                throw new IllegalStateException("Battle Tower pokemon pool is empty: " + POOL_ID);
            }
            // The file is written from the parsed object, so JSON fields that PokemonPoolFile does
            // not declare are not carried into the config copy.
            saveConfigFile(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to initialize Battle Tower pokemon pool config from " + POOL_ID, exception);
        }
    }

    /**
     * Returns null when the file is missing. Gson also returns null for an empty document, which
     * load reports as an empty config.
     */
    private static PokemonPoolFile loadConfigFile() {
        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, PokemonPoolFile.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Tower pokemon pool config: " + path, exception);
        }
    }

    private static void saveConfigFile(PokemonPoolFile file) {
        Path path = configPath();
        try {
            // Creates the config subfolders on first run so the writer can open the file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Tower pokemon pool config: " + path, exception);
        }
    }

    /**
     * Resolves the path again on each call, as <config
     * folder>/cobblemonbattleplus/battle_tower/pokemon_pool.json.
     */
    private static Path configPath() {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve("battle_tower")
                .resolve("pokemon_pool.json");
    }

    /**
     * JSON shape: an object with an "entries" array.
     */
    private static final class PokemonPoolFile {
        List<PokemonPoolEntryJson> entries;
    }

    /**
     * Raw entry as Gson fills it by reflection. Any field may be null, and the tera type is read
     * from the "tera_type" key.
     */
    private static final class PokemonPoolEntryJson {
        String id;
        String species;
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
         * id and species are required, and a blank value counts as missing. ResourceLocation.parse
         * gives a species without a namespace the "minecraft" namespace. Absent collections become
         * empty immutable ones, while form, ability, item, nature and teraType stay null.
         */
        PoolEntry toEntry() {
            if (id == null || id.isBlank()) {
                throw new JsonParseException("Battle Tower pokemon pool entry is missing id");
            }
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Battle Tower pokemon pool entry is missing species for id " + id);
            }
            return new PoolEntry(
                    id,
                    ResourceLocation.parse(species),
                    role == null ? "general" : role,
                    form,
                    aspects == null ? Set.of() : Set.copyOf(aspects),
                    moves == null ? List.of() : List.copyOf(moves),
                    ability,
                    item,
                    nature,
                    ivs == null ? Map.of() : Map.copyOf(ivs),
                    evs == null ? Map.of() : Map.copyOf(evs),
                    teraType
            );
        }
    }
}
