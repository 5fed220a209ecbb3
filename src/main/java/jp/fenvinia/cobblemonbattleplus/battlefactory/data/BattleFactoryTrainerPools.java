/*
 * Keeps per-tier Battle Factory trainer parties in a JSON config file under the platform config
 * folder. When load, the add methods, the listing or the reference check first needs a tier, that
 * file is seeded from the bundled resource for the same tier. load reads the config, back-fills an
 * absent mob or boss list from the resource, and turns each party into rental entries, either from
 * inline entry objects or from ids looked up in the pokemon pool. Every method here reads the
 * whole config file and writes the whole file back through the same Gson instance, so one change
 * shows up on the next read.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class BattleFactoryTrainerPools {
    /**
     * Pretty printing writes indented, multi-line JSON; the same instance reads both the config
     * files and the bundled resources.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private BattleFactoryTrainerPools() {
    }

    /**
     * Steps run in a fixed order: seed the config if absent, read it, back-fill absent lists, then
     * resolve parties. For tier 2 this reads
     * config/cobblemonbattleplus/battle_factory/trainer_pools/tier_2.json and falls back to the
     * resource battle_factory/trainer_pools/tier_2.json.
     */
    public static TrainerPools load(ResourceManager resourceManager, int levelOverride, int tier) {
        ResourceLocation poolId = ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/trainer_pools/tier_" + tier + ".json");
        ensureConfigFile(resourceManager, tier, poolId);
        TrainerPoolsFile file = loadConfigFile(tier);
        // A file that exists but is empty reads back as null from Gson, so seeding alone does not
        // guarantee a usable object.
        if (file == null) {
            throw new IllegalStateException("Trainer pools config is empty: " + configPath(tier));
        }
        // This must follow the null check, because back-filling dereferences file and may save it
        // again.
        fillMissingPoolsFromResource(resourceManager, poolId, file);
        Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool = BattleFactoryPokemonPool.load(resourceManager);
        // A missing or empty list resolves to an empty pool. Any bad party, such as an unknown id
        // or a wrong member count, throws JsonParseException out of load.
        return new TrainerPools(toParties(file.mobPool, pokemonPool, levelOverride), toParties(file.bossPool, pokemonPool, levelOverride));
    }

    /**
     * The returned value is the target list's size after the append, so it is also the 1-based
     * position of the new party. All validation happens before anything is written to disk.
     */
    public static int addConfigParty(ResourceManager resourceManager, int tier, boolean bossPool, List<BattleFactoryRentalEntry> party) {
        if (party == null || party.isEmpty()) {
            throw new IllegalArgumentException("Party is empty");
        }
        if (party.size() != 3) {
            throw new IllegalArgumentException("Battle Factory trainer party must contain exactly 3 Pokemon");
        }
        // Seeded first, so a new party never replaces the bundled pools.
        ensureConfigFile(resourceManager, tier, ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/trainer_pools/tier_" + tier + ".json"));
        TrainerPoolsFile file = loadConfigFile(tier);
        if (file == null) {
            // An empty config file reads as null, so the save below then writes a file holding
            // only this one party.
            file = new TrainerPoolsFile();
        }
        List<TrainerPartyJson> target = bossPool ? file.bossPool() : file.mobPool();
        // The members are stored inline under party_entries, so this party does not depend on ids
        // in the pokemon pool.
        target.add(TrainerPartyJson.fromEntries(party));
        saveConfigFile(tier, file);
        // Example: if the seeded boss pool held 4 parties, adding one returns 5.
        return target.size();
    }

    public static int addConfigPartyIds(ResourceManager resourceManager, int tier, boolean bossPool, List<String> partyIds) {
        if (partyIds == null || partyIds.isEmpty()) {
            throw new IllegalArgumentException("Party is empty");
        }
        if (partyIds.size() != 3) {
            throw new IllegalArgumentException("Battle Factory trainer party must contain exactly 3 Pokemon");
        }
        // Seeded first, so a new party never replaces the bundled pools.
        ensureConfigFile(resourceManager, tier, ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/trainer_pools/tier_" + tier + ".json"));
        TrainerPoolsFile file = loadConfigFile(tier);
        if (file == null) {
            file = new TrainerPoolsFile();
        }
        List<TrainerPartyJson> target = bossPool ? file.bossPool() : file.mobPool();
        // The ids are not checked against the pokemon pool here. An unknown id only fails later,
        // when toParty resolves it during load or listing.
        target.add(TrainerPartyJson.fromIds(partyIds));
        saveConfigFile(tier, file);
        return target.size();
    }

    /**
     * Only config entries are listed, so configEntry is always true. Members resolve at a fixed
     * level of 50. Each index is the party's 0-based position in its config list, the same index
     * removeConfigParty expects.
     */
    public static List<PoolEntryView> listPoolEntries(ResourceManager resourceManager) {
        List<PoolEntryView> result = new ArrayList<>();
        for (int tier = 1; tier <= 3; tier++) {
            ResourceLocation poolId = ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/trainer_pools/tier_" + tier + ".json");
            ensureConfigFile(resourceManager, tier, poolId);
            // The pokemon pool is reloaded once for each tier inside the loop.
            Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool = BattleFactoryPokemonPool.load(resourceManager);
            TrainerPoolsFile configFile = loadConfigFile(tier);
            if (configFile == null) {
                continue;
            }
            appendViews(result, tier, false, true, configFile.mobPool(), pokemonPool, 50);
            appendViews(result, tier, true, true, configFile.bossPool(), pokemonPool, 50);
        }
        // The result is an unmodifiable copy, so callers cannot change the accumulated list.
        return List.copyOf(result);
    }

    /**
     * Only a list that is absent (null) is filled; an explicit empty array stays empty. The
     * bundled resource must exist as soon as either list is missing.
     */
    private static void fillMissingPoolsFromResource(ResourceManager resourceManager, ResourceLocation poolId, TrainerPoolsFile file) {
        if (file.mobPool != null && file.bossPool != null) {
            return;
        }
        Resource resource = resourceManager.getResource(poolId)
                .orElseThrow(() -> new IllegalStateException("Missing trainer pools resource: " + poolId));
        try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            TrainerPoolsFile defaults = GSON.fromJson(reader, TrainerPoolsFile.class);
            if (defaults == null) {
                return;
            }
            boolean changed = false;
            if (file.mobPool == null && defaults.mobPool != null) {
                // The list is copied so that later appends to the config list cannot reach the
                // parsed defaults.
                file.mobPool = new ArrayList<>(defaults.mobPool);
                changed = true;
            }
            if (file.bossPool == null && defaults.bossPool != null) {
                file.bossPool = new ArrayList<>(defaults.bossPool);
                changed = true;
            }
            // The file is rewritten only when something was copied, so a complete config is never
            // touched.
            if (changed) {
                saveConfigFile(tierFromPoolId(poolId), file);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load default Battle Factory trainer pools from " + poolId, exception);
        }
    }

    private static int tierFromPoolId(ResourceLocation poolId) {
        String path = poolId.getPath();
        // Example: "battle_factory/trainer_pools/tier_3.json" finds the marker, and the text
        // between "tier_" and ".json" is "3", giving 3. A non-numeric middle throws
        // NumberFormatException.
        int marker = path.lastIndexOf("tier_");
        if (marker < 0 || !path.endsWith(".json")) {
            throw new IllegalArgumentException("Invalid Battle Factory trainer pool id: " + poolId);
        }
        return Integer.parseInt(path.substring(marker + "tier_".length(), path.length() - ".json".length()));
    }

    /**
     * This method does no seeding. It returns false and writes nothing when the config file is
     * absent or the index is out of range. After a removal, every later party's index shifts down
     * by one.
     */
    public static boolean removeConfigParty(int tier, boolean bossPool, int configIndex) {
        TrainerPoolsFile file = loadConfigFile(tier);
        if (file == null) {
            return false;
        }
        List<TrainerPartyJson> target = bossPool ? file.bossPool() : file.mobPool();
        if (configIndex < 0 || configIndex >= target.size()) {
            return false;
        }
        target.remove(configIndex);
        saveConfigFile(tier, file);
        return true;
    }

    /**
     * Only id-based parties are checked; inline party_entries members are never compared. The
     * method returns at the first tier that matches, so later tiers are not seeded by that call.
     */
    public static boolean referencesConfigPokemonId(ResourceManager resourceManager, String pokemonId) {
        if (pokemonId == null || pokemonId.isBlank()) {
            return false;
        }
        for (int tier = 1; tier <= 3; tier++) {
            // Seeded first, so the bundled parties count before any battle has loaded this tier.
            ensureConfigFile(resourceManager, tier, ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_factory/trainer_pools/tier_" + tier + ".json"));
            TrainerPoolsFile file = loadConfigFile(tier);
            if (file == null) {
                continue;
            }
            if (containsPokemonId(file.mobPool(), pokemonId) || containsPokemonId(file.bossPool(), pokemonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An existing regular file is never overwritten. The resource is parsed and written back
     * through the declared fields only, so any other keys in the resource are not copied.
     */
    private static void ensureConfigFile(ResourceManager resourceManager, int tier, ResourceLocation poolId) {
        Path path = configPath(tier);
        if (Files.isRegularFile(path)) {
            return;
        }
        Resource resource = resourceManager.getResource(poolId)
                .orElseThrow(() -> new IllegalStateException("Missing trainer pools resource: " + poolId));
        try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            TrainerPoolsFile file = GSON.fromJson(reader, TrainerPoolsFile.class);
            if (file == null) {
                throw new IllegalStateException("Trainer pools resource is empty: " + poolId);
            }
            saveConfigFile(tier, file);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to initialize Battle Factory trainer pool config from " + poolId, exception);
        }
    }

    private static boolean containsPokemonId(List<TrainerPartyJson> parties, String pokemonId) {
        if (parties == null) {
            return false;
        }
        for (TrainerPartyJson party : parties) {
            // The match is exact string equality on the stored id.
            if (party.party != null && party.party.contains(pokemonId)) {
                return true;
            }
        }
        return false;
    }

    private static void appendViews(List<PoolEntryView> result, int tier, boolean bossPool, boolean configEntry, List<TrainerPartyJson> source, Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool, int levelOverride) {
        for (int index = 0; index < source.size(); index++) {
            // Each view resolves its party fully, so one bad party throws and ends the whole
            // listing.
            result.add(new PoolEntryView(tier, bossPool, configEntry, index, source.get(index).toParty(pokemonPool, levelOverride).members()));
        }
    }

    /**
     * Each JSON party becomes one resolved party, in the same order as the source list.
     */
    private static List<TrainerParty> toParties(List<TrainerPartyJson> source, Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool, int levelOverride) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        List<TrainerParty> entries = new ArrayList<>();
        for (TrainerPartyJson entry : source) {
            entries.add(entry.toParty(pokemonPool, levelOverride));
        }
        return entries;
    }

    public record TrainerPools(List<TrainerParty> mobPool, List<TrainerParty> bossPool) {
    }

    public record TrainerParty(List<BattleFactoryRentalEntry> members) {
        /**
         * List.copyOf makes members unmodifiable and rejects a null list or null elements.
         */
        public TrainerParty {
            members = List.copyOf(members);
        }
    }

    public record PoolEntryView(int tier, boolean bossPool, boolean configEntry, int index, List<BattleFactoryRentalEntry> members) {
        public PoolEntryView {
            members = List.copyOf(members);
        }
    }

    /**
     * A field is null when its key is absent from the JSON, and back-filling relies on that
     * difference.
     */
    private static final class TrainerPoolsFile {
        @SerializedName("mob_pool")
        List<TrainerPartyJson> mobPool;
        @SerializedName("boss_pool")
        List<TrainerPartyJson> bossPool;

        /**
         * The list is created lazily so callers can append to it. A later save then writes an
         * empty array where the key used to be absent.
         */
        List<TrainerPartyJson> mobPool() {
            if (mobPool == null) {
                mobPool = new ArrayList<>();
            }
            return mobPool;
        }

        List<TrainerPartyJson> bossPool() {
            if (bossPool == null) {
                bossPool = new ArrayList<>();
            }
            return bossPool;
        }

        void merge(TrainerPoolsFile other) {
            mobPool().addAll(other.mobPool());
            bossPool().addAll(other.bossPool());
        }
    }

    /**
     * A party is stored either as exactly three pool ids in party or as exactly three inline
     * entries in party_entries.
     */
    private static final class TrainerPartyJson {
        List<String> party;
        @SerializedName("party_entries")
        List<DirectEntryJson> partyEntries;

        TrainerParty toParty(Map<String, BattleFactoryPokemonPool.PoolEntry> pokemonPool, int levelOverride) {
            // A non-empty partyEntries takes precedence, and party is then ignored entirely. An
            // empty partyEntries list falls through to the id form.
            if (partyEntries != null && !partyEntries.isEmpty()) {
                if (partyEntries.size() != 3) {
                    throw new JsonParseException("Battle Factory trainer party_entries must contain exactly 3 entries");
                }
                List<BattleFactoryRentalEntry> members = new ArrayList<>();
                for (DirectEntryJson entry : partyEntries) {
                    members.add(entry.toEntry(levelOverride));
                }
                return new TrainerParty(members);
            }
            if (party == null || party.isEmpty()) {
                throw new JsonParseException("Battle Factory trainer party is empty");
            }
            if (party.size() != 3) {
                throw new JsonParseException("Battle Factory trainer party must contain exactly 3 entries");
            }
            List<BattleFactoryRentalEntry> members = new ArrayList<>();
            for (String entryId : party) {
                // Ids are looked up in the pokemon pool map and converted with the same level
                // override.
                BattleFactoryPokemonPool.PoolEntry entry = pokemonPool.get(entryId);
                if (entry == null) {
                    throw new JsonParseException("Unknown Battle Factory trainer pool entry id: " + entryId);
                }
                members.add(entry.toRentalEntry(levelOverride));
            }
            return new TrainerParty(members);
        }

        static TrainerPartyJson fromEntries(List<BattleFactoryRentalEntry> entries) {
            TrainerPartyJson json = new TrainerPartyJson();
            // Each rental entry is mapped field by field into its JSON form; see fromEntry.
            json.partyEntries = entries.stream().map(DirectEntryJson::fromEntry).toList();
            return json;
        }

        static TrainerPartyJson fromIds(List<String> partyIds) {
            TrainerPartyJson json = new TrainerPartyJson();
            json.party = List.copyOf(partyIds);
            return json;
        }
    }

    /**
     * These are the JSON fields for one inline party member, mirroring the constructor arguments
     * of BattleFactoryRentalEntry.
     */
    private static final class DirectEntryJson {
        String species;
        Integer level;
        String role;
        String form;
        java.util.Set<String> aspects;
        List<String> moves;
        String ability;
        String item;
        String nature;
        Map<String, Integer> ivs;
        Map<String, Integer> evs;
        @SerializedName("tera_type")
        String teraType;

        BattleFactoryRentalEntry toEntry(int levelOverride) {
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Battle Factory trainer direct entry is missing species");
            }
            // A missing or non-positive level takes the override. With an override of 50, a level
            // of 0 gives 50 and a level of 42 stays 42.
            int resolvedLevel = level == null || level <= 0 ? levelOverride : level;
            // ResourceLocation.parse throws on a malformed species id. A missing role defaults to
            // "trainer", and missing collections become empty immutable ones.
            return new BattleFactoryRentalEntry(
                    ResourceLocation.parse(species),
                    resolvedLevel,
                    role == null ? "trainer" : role,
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
            DirectEntryJson json = new DirectEntryJson();
            json.species = entry.species().toString();
            json.level = entry.level();
            json.role = entry.role();
            json.form = entry.form();
            // Empty collections are stored as null, and Gson omits null fields by default, so the
            // saved JSON leaves those keys out. The level is always written.
            json.aspects = entry.aspects().isEmpty() ? null : entry.aspects();
            json.moves = entry.moves().isEmpty() ? null : entry.moves();
            json.ability = entry.ability();
            json.item = entry.item();
            json.nature = entry.nature();
            // The copy keeps the source map's iteration order in the saved JSON.
            json.ivs = entry.ivs().isEmpty() ? null : new java.util.LinkedHashMap<>(entry.ivs());
            json.evs = entry.evs().isEmpty() ? null : new java.util.LinkedHashMap<>(entry.evs());
            json.teraType = entry.teraType();
            return json;
        }
    }

    /**
     * Returns null when the file is absent. Malformed JSON throws Gson's parse exception, which is
     * not caught here.
     */
    private static TrainerPoolsFile loadConfigFile(int tier) {
        Path path = configPath(tier);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, TrainerPoolsFile.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Factory trainer pool config: " + path, exception);
        }
    }

    /**
     * Missing parent folders are created, and the writer truncates any existing file, so the whole
     * config is replaced on each save.
     */
    private static void saveConfigFile(int tier, TrainerPoolsFile file) {
        Path path = configPath(tier);
        try {
            Files.createDirectories(path.getParent());
            try (var writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Factory trainer pool config: " + path, exception);
        }
    }

    /**
     * Example: tier 1 resolves to
     * config/cobblemonbattleplus/battle_factory/trainer_pools/tier_1.json.
     */
    private static Path configPath(int tier) {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve("battle_factory")
                .resolve("trainer_pools")
                .resolve("tier_" + tier + ".json");
    }
}
