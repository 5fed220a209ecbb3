/*
 * Builds each tier's Battle Tower trainer pools, made of ordinary mob parties and boss parties
 * grouped by battle number, from one JSON config file per tier. Each file is seeded from a bundled
 * resource the first time it is needed. Every party has exactly three members, given either as ids
 * resolved through BattleTowerPokemonPool or as inline entries, and load converts them into
 * BattleFactoryRentalEntry lists at a given level. addConfigParty, removeConfigParty and
 * listPoolEntries read and rewrite the same tier files. Nothing is cached, so their edits reach
 * battles on the next load.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class BattleTowerTrainerPools {
    /**
     * Pretty printing keeps the rewritten tier files readable after addConfigParty or
     * removeConfigParty.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * List.copyOf makes the members immutable and throws on a null list or a null member.
     */
    public record TrainerParty(List<BattleFactoryRentalEntry> members) {
        public TrainerParty {
            members = List.copyOf(members);
        }
    }

    /**
     * mobPool holds ordinary opponents. bossPools maps a battle number to the parties used for
     * bosses up to that battle.
     */
    public record TrainerPools(
            List<TrainerParty> mobPool,
            Map<Integer, List<TrainerParty>> bossPools
    ) {
        /**
         * Picks the pool with the smallest key at or above battleNumber, and falls back to the
         * largest key past the end. With keys 20 and 40, battles 7 and 20 get pool 20, battle 21
         * gets pool 40, and battle 55 gets pool 40. Entries are sorted on every call because the
         * map built by Map.copyOf has no order. The final get assumes a non-empty map, which
         * toBossPools guarantees.
         */
        public List<TrainerParty> bossPoolForBattle(int battleNumber) {
            List<Map.Entry<Integer, List<TrainerParty>>> sortedEntries = bossPools.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                    .toList();
            for (Map.Entry<Integer, List<TrainerParty>> entry : sortedEntries) {
                if (entry.getKey() >= battleNumber) {
                    return entry.getValue();
                }
            }
            return sortedEntries.get(sortedEntries.size() - 1).getValue();
        }
    }

    private BattleTowerTrainerPools() {
    }

    /**
     * tier selects both the bundled resource and the config file. levelOverride applies to members
     * given by pool id, and to inline members whose own level is missing or not positive. Both the
     * mob section and the boss section must be non-empty, or loading fails.
     */
    public static TrainerPools load(ResourceManager resourceManager, int levelOverride, int tier) {
        ResourceLocation poolId = ResourceLocation.fromNamespaceAndPath(
                "cobblemonbattleplus",
                "battle_tower/trainer_pools/tier_" + tier + ".json"
        );
        ensureConfigFile(resourceManager, tier, poolId);
        TrainerPoolsFile file = loadConfigFile(tier);
        // After ensureConfigFile the file exists, so null here means it parsed as an empty
        // document.
        if (file == null) {
            throw new IllegalStateException("Battle Tower trainer pools config is empty: " + configPath(tier));
        }
        Map<String, BattleTowerPokemonPool.PoolEntry> pokemonPool = BattleTowerPokemonPool.load(resourceManager);
        return new TrainerPools(
                toParties(file.mobPool, pokemonPool, levelOverride, poolId, "mob_pool"),
                toBossPools(file.bossPools, pokemonPool, levelOverride, poolId)
        );
    }

    /**
     * Appends an inline party to the tier's config and returns the new size of the target list.
     * Boss parties always go under the tier's default battle number, for example "20" for tier 1.
     * A missing file is first seeded from the bundled resource, as load does.
     */
    public static int addConfigParty(ResourceManager resourceManager, int tier, boolean bossPool, List<BattleFactoryRentalEntry> party) {
        // Validates the party before touching disk, so a rejected call never seeds or rewrites the
        // file.
        if (party == null || party.isEmpty()) {
            throw new IllegalArgumentException("Party is empty");
        }
        if (party.size() != 3) {
            throw new IllegalArgumentException("Battle Tower trainer party must contain exactly 3 Pokemon");
        }
        ensureConfigFile(resourceManager, tier, ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "battle_tower/trainer_pools/tier_" + tier + ".json"));
        TrainerPoolsFile file = loadConfigFile(tier);
        // An empty config file is replaced by a fresh object, which is then saved holding only the
        // new party.
        if (file == null) {
            file = new TrainerPoolsFile();
        }

        // bossPool creates the list under the default key if it is absent.
        List<TrainerPartyJson> target = bossPool
                ? file.bossPool(String.valueOf(defaultBossBattleNumber(tier)))
                : file.mobPool();
        // The party is stored inline with each member's own level. Because a positive inline level
        // beats levelOverride in DirectEntryJson.toEntry, added parties keep their levels on later
        // loads.
        target.add(TrainerPartyJson.fromEntries(party));
        saveConfigFile(tier, file);
        // For example, adding to a mob pool of three parties returns 4.
        return target.size();
    }

    /**
     * One row per config party. index is the party's position in its own list, the same position
     * removeConfigParty takes, and bossBattleNumber is null for mob parties.
     */
    public record PoolEntryView(
            int tier,
            boolean bossPool,
            String bossBattleNumber,
            boolean configEntry,
            int index,
            List<BattleFactoryRentalEntry> members
    ) {
        public PoolEntryView {
            members = List.copyOf(members);
        }
    }

    /**
     * Covers tiers 1 to 3, seeding each missing file, and resolves members at a fixed level 50 for
     * display. Inline members with their own level keep it. A party that fails to resolve aborts
     * the whole listing. Rows come grouped by tier, with mob parties before boss parties.
     */
    public static List<PoolEntryView> listPoolEntries(ResourceManager resourceManager) {
        List<PoolEntryView> result = new ArrayList<>();
        for (int tier = 1; tier <= 3; tier++) {
            // Copied into an effectively final local so the forEach lambda can capture it.
            int currentTier = tier;
            ResourceLocation poolId = ResourceLocation.fromNamespaceAndPath(
                    "cobblemonbattleplus",
                    "battle_tower/trainer_pools/tier_" + currentTier + ".json"
            );
            ensureConfigFile(resourceManager, currentTier, poolId);
            // The pokemon pool is reloaded from disk for every tier.
            Map<String, BattleTowerPokemonPool.PoolEntry> pokemonPool = BattleTowerPokemonPool.load(resourceManager);
            TrainerPoolsFile configFile = loadConfigFile(currentTier);
            if (configFile != null) {
                // mobPool() returns an empty list when the section is missing, so a file without
                // one adds no rows.
                appendViews(result, currentTier, false, true, null, configFile.mobPool(), pokemonPool, 50);
                if (configFile.bossPools != null) {
                    configFile.bossPools.forEach((battleNumber, parties) ->
                            appendViews(result, currentTier, true, true, battleNumber, parties, pokemonPool, 50));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns false when there is no file, the index is out of range, or the party is the last one
     * in its list, because load rejects an empty section. Asking for a boss pool
     * that does not exist creates an empty list through bossPool, but nothing is saved in that
     * case.
     */
    public static boolean removeConfigParty(int tier, boolean bossPool, String bossBattleNumber, int configIndex) {
        // Unlike the other entry points, this never seeds a missing file.
        TrainerPoolsFile file = loadConfigFile(tier);
        if (file == null) {
            return false;
        }
        // A null battle number falls back to the tier default key, matching where addConfigParty
        // puts boss parties.
        List<TrainerPartyJson> target = bossPool
                ? file.bossPool(bossBattleNumber == null ? String.valueOf(defaultBossBattleNumber(tier)) : bossBattleNumber)
                : file.mobPool();
        if (configIndex < 0 || configIndex >= target.size() || target.size() == 1) {
            return false;
        }
        target.remove(configIndex);
        saveConfigFile(tier, file);
        return true;
    }

    /**
     * Works like the pokemon pool seeding, but checks only for a null document. Empty sections are
     * caught later, by load.
     */
    private static void ensureConfigFile(ResourceManager resourceManager, int tier, ResourceLocation poolId) {
        Path path = configPath(tier);
        if (Files.isRegularFile(path)) {
            return;
        }

        Resource resource = resourceManager.getResource(poolId)
                .orElseThrow(() -> new IllegalStateException("Missing Battle Tower trainer pools resource: " + poolId));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            TrainerPoolsFile file = GSON.fromJson(reader, TrainerPoolsFile.class);
            if (file == null) {
                throw new IllegalStateException("Battle Tower trainer pools resource is empty: " + poolId);
            }
            saveConfigFile(tier, file);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to initialize Battle Tower trainer pool config from " + poolId, exception);
        }
    }

    /**
     * Adds one view per party in source order, with index counting from 0 within that list.
     */
    private static void appendViews(
            List<PoolEntryView> result,
            int tier,
            boolean bossPool,
            boolean configEntry,
            String bossBattleNumber,
            List<TrainerPartyJson> source,
            Map<String, BattleTowerPokemonPool.PoolEntry> pokemonPool,
            int levelOverride
    ) {
        for (int index = 0; index < source.size(); index++) {
            result.add(new PoolEntryView(tier, bossPool, bossBattleNumber, configEntry, index,
                    source.get(index).toParty(pokemonPool, levelOverride).members()));
        }
    }

    /**
     * sectionName appears only in the error message, for example "mob_pool" or "boss_pools.20".
     */
    private static List<TrainerParty> toParties(
            List<TrainerPartyJson> source,
            Map<String, BattleTowerPokemonPool.PoolEntry> pokemonPool,
            int levelOverride,
            ResourceLocation poolId,
            String sectionName
    ) {
        if (source == null || source.isEmpty()) {
            throw new IllegalStateException("Battle Tower trainer pool is empty for " + sectionName + ": " + poolId);
        }
        List<TrainerParty> entries = new ArrayList<>();
        for (TrainerPartyJson entry : source) {
            entries.add(entry.toParty(pokemonPool, levelOverride));
        }
        return List.copyOf(entries);
    }

    /**
     * Keys must be integer strings, so "20" becomes 20 and a key like "final" throws. Keys that
     * parse to the same number, such as "20" and "020", collapse into one entry, and the one put
     * last wins.
     */
    private static Map<Integer, List<TrainerParty>> toBossPools(
            Map<String, List<TrainerPartyJson>> source,
            Map<String, BattleTowerPokemonPool.PoolEntry> pokemonPool,
            int levelOverride,
            ResourceLocation poolId
    ) {
        if (source == null || source.isEmpty()) {
            throw new IllegalStateException("Battle Tower boss pools are empty: " + poolId);
        }

        Map<Integer, List<TrainerParty>> bossPools = new LinkedHashMap<>();
        for (Map.Entry<String, List<TrainerPartyJson>> entry : source.entrySet()) {
            int bossBattleNumber;
            try {
                bossBattleNumber = Integer.parseInt(entry.getKey());
            } catch (NumberFormatException exception) {
                throw new JsonParseException("Battle Tower boss pool key must be a battle number: " + entry.getKey());
            }
            bossPools.put(bossBattleNumber, toParties(entry.getValue(), pokemonPool, levelOverride, poolId, "boss_pools." + bossBattleNumber));
        }
        return Map.copyOf(bossPools);
    }

    /**
     * JSON shape: "mob_pool" is an array of parties, and "boss_pools" is an object from
     * battle-number strings to arrays of parties.
     */
    private static final class TrainerPoolsFile {
        @SerializedName("mob_pool")
        List<TrainerPartyJson> mobPool;

        @SerializedName("boss_pools")
        Map<String, List<TrainerPartyJson>> bossPools;

        /**
         * Creates the list lazily so callers can add to a section the file lacked. The change
         * reaches disk only through saveConfigFile.
         */
        List<TrainerPartyJson> mobPool() {
            if (mobPool == null) {
                mobPool = new ArrayList<>();
            }
            return mobPool;
        }

        /**
         * computeIfAbsent inserts and returns an empty list for an unknown battle number. That
         * makes the key part of the file if it is saved later.
         */
        List<TrainerPartyJson> bossPool(String battleNumber) {
            if (bossPools == null) {
                bossPools = new LinkedHashMap<>();
            }
            return bossPools.computeIfAbsent(battleNumber, ignored -> new ArrayList<>());
        }
    }

    /**
     * A party is either "party", a list of pool ids, or "party_entries", a list of inline builds.
     */
    private static final class TrainerPartyJson {
        List<String> party;

        @SerializedName("party_entries")
        List<DirectEntryJson> partyEntries;

        /**
         * A non-empty party_entries list takes precedence, and "party" is then ignored entirely.
         * Either form must hold exactly three members.
         */
        TrainerParty toParty(Map<String, BattleTowerPokemonPool.PoolEntry> pokemonPool, int levelOverride) {
            if (partyEntries != null && !partyEntries.isEmpty()) {
                if (partyEntries.size() != 3) {
                    throw new JsonParseException("Battle Tower trainer party_entries must contain exactly 3 entries");
                }
                List<BattleFactoryRentalEntry> members = new ArrayList<>();
                for (DirectEntryJson entry : partyEntries) {
                    members.add(entry.toEntry(levelOverride));
                }
                return new TrainerParty(members);
            }
            if (party == null || party.isEmpty()) {
                throw new JsonParseException("Battle Tower trainer party is empty");
            }
            if (party.size() != 3) {
                throw new JsonParseException("Battle Tower trainer party must contain exactly 3 entries");
            }
            List<BattleFactoryRentalEntry> members = new ArrayList<>();
            for (String entryId : party) {
                // Ids must match an entry in the pokemon pool, and a miss fails the whole load.
                BattleTowerPokemonPool.PoolEntry entry = pokemonPool.get(entryId);
                if (entry == null) {
                    throw new JsonParseException("Unknown Battle Tower trainer pool entry id: " + entryId);
                }
                members.add(entry.toRentalEntry(levelOverride));
            }
            return new TrainerParty(members);
        }

        /**
         * Only partyEntries is set. Gson skips null fields by default, so the written party has no
         * "party" key.
         */
        static TrainerPartyJson fromEntries(List<BattleFactoryRentalEntry> entries) {
            TrainerPartyJson json = new TrainerPartyJson();
            json.partyEntries = entries.stream().map(DirectEntryJson::fromEntry).toList();
            return json;
        }
    }

    /**
     * Inline build with an optional level. Unlike pool entries, it needs no id.
     */
    private static final class DirectEntryJson {
        String species;
        Integer level;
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

        BattleFactoryRentalEntry toEntry(int levelOverride) {
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Battle Tower trainer direct entry is missing species");
            }
            // For example, a missing level or level 0 with levelOverride 50 gives 50, while level
            // 30 gives 30.
            int resolvedLevel = level != null && level > 0 ? level : levelOverride;
            return new BattleFactoryRentalEntry(
                    ResourceLocation.parse(species),
                    resolvedLevel,
                    role == null ? "trainer" : role,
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

        /**
         * Empty collections are written as null so Gson omits them. toEntry turns the absent
         * fields back into empty collections, so the round trip keeps the entry the same.
         */
        static DirectEntryJson fromEntry(BattleFactoryRentalEntry entry) {
            DirectEntryJson json = new DirectEntryJson();
            json.species = entry.species().toString();
            json.level = entry.level();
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

    /**
     * Tier 1 maps to 20 and tier 2 to 40. Every other value, including tier 3 and out-of-range
     * tiers, maps to 50.
     */
    private static int defaultBossBattleNumber(int tier) {
        return switch (tier) {
            case 1 -> 20;
            case 2 -> 40;
            default -> 50;
        };
    }

    /**
     * Returns null when the tier file is missing, and also when it parses as an empty document.
     */
    private static TrainerPoolsFile loadConfigFile(int tier) {
        Path path = configPath(tier);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, TrainerPoolsFile.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Tower trainer pool config: " + path, exception);
        }
    }

    /**
     * Overwrites the whole tier file with the given object, creating parent folders on first use.
     */
    private static void saveConfigFile(int tier, TrainerPoolsFile file) {
        Path path = configPath(tier);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Tower trainer pool config: " + path, exception);
        }
    }

    /**
     * Builds <config folder>/cobblemonbattleplus/battle_tower/trainer_pools/tier_<tier>.json, for
     * example tier_2.json for tier 2.
     */
    private static Path configPath(int tier) {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve("battle_tower")
                .resolve("trainer_pools")
                .resolve("tier_" + tier + ".json");
    }
}
