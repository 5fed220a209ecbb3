/*
 * Keeps a pool of Pokémon in a JSON config file and draws random opponents from it for a given
 * floor. The file is copied from a bundled data resource the first time any reader needs it, and
 * each call reads it again from disk, so edits to the file apply to the next call and nothing is
 * cached. choose filters entries by floor range and boss eligibility, rolls a tier for each pick
 * from the floor's depth, and then makes a weighted pick within that tier. listEntries,
 * addConfigEntry and removeConfigEntry read and rewrite the same file for the pool manager, and
 * PoolEntryJson.toEntry puts every raw entry into a normal form.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class BattleRoguePokemonPool {
    /**
     * Pretty printing keeps the saved config readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The bundled pool is read through the ResourceManager; it seeds the config copy and is
     * otherwise not read.
     */
    private static final ResourceLocation POOL_ID = ResourceLocation.fromNamespaceAndPath(
            "cobblemonbattleplus",
            "battle_rogue/pokemon_pool.json"
    );
    /**
     * 31 in every stat; the same immutable map goes to every rental entry this class builds, as
     * does ZERO_EVS.
     */
    private static final Map<String, Integer> PERFECT_IVS = Map.of(
            "hp", 31,
            "attack", 31,
            "defence", 31,
            "special_attack", 31,
            "special_defence", 31,
            "speed", 31
    );
    private static final Map<String, Integer> ZERO_EVS = Map.of(
            "hp", 0,
            "attack", 0,
            "defence", 0,
            "special_attack", 0,
            "special_defence", 0,
            "speed", 0
    );

    private BattleRoguePokemonPool() {
    }

    /**
     * Picks are independent, so the same entry can appear more than once, and a count of 0 returns
     * an empty list. For example, floor 12 with no boss keeps entries whose range holds 12, then
     * rolls a tier for each pick and makes a weighted pick among entries of that tier.
     */
    public static List<PoolEntry> choose(ResourceManager resourceManager, int floor, int count, boolean bossFloor) {
        List<PoolEntry> candidates = load(resourceManager).stream()
                .filter(entry -> floor >= entry.minFloor() && floor <= entry.maxFloor())
                .filter(entry -> !bossFloor || entry.bossEligible())
                .toList();
        // Fall back to any entry in the floor range when no boss-eligible entry fits
        if (candidates.isEmpty()) {
            candidates = load(resourceManager).stream()
                    .filter(entry -> floor >= entry.minFloor() && floor <= entry.maxFloor())
                    .toList();
        }
        // load already throws on an empty file, so this case means only that no entry's floor
        // range holds this floor.
        if (candidates.isEmpty()) {
            throw new IllegalStateException("Battle Rogue pokemon pool has no candidates for floor " + floor);
        }

        List<PoolEntry> chosen = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // On boss floors the first pick is always a tier 4 entry
            int tier = bossFloor && index == 0 ? 4 : chooseTier(floor);
            List<PoolEntry> tierCandidates = candidates.stream()
                    .filter(entry -> entry.tier() == tier)
                    .toList();
            // With no entry of the rolled tier, the pick uses the whole candidate list, so even
            // the boss slot can end up below tier 4.
            if (tierCandidates.isEmpty()) {
                tierCandidates = candidates;
            }
            chosen.add(weightedPick(tierCandidates));
        }
        // Sorts by tier, highest first, so the strongest pick leads; List.sort is stable, so equal
        // tiers keep their pick order.
        if (bossFloor) {
            chosen.sort(Comparator.comparingInt(PoolEntry::tier).reversed());
        }
        return List.copyOf(chosen);
    }

    /**
     * Unlike listEntries, a missing, empty or pokemon-less file throws here. Gson syntax errors
     * are runtime exceptions and pass through without being wrapped.
     */
    public static List<PoolEntry> load(ResourceManager resourceManager) {
        ensureConfigFile(resourceManager);
        PoolFile file = loadConfigFile();
        if (file != null && file.pokemon != null && !file.pokemon.isEmpty()) {
            return file.pokemon.stream().map(PoolEntryJson::toEntry).toList();
        }
        throw new IllegalStateException("Battle Rogue pokemon pool is empty: " + configPath());
    }

    /**
     * index is the entry's position in the file's list, the value removeConfigEntry expects;
     * configEntry is always true here.
     */
    public static List<PoolEntryView> listEntries(ResourceManager resourceManager) {
        ensureConfigFile(resourceManager);
        PoolFile file = loadConfigFile();
        if (file == null || file.pokemon == null) {
            return List.of();
        }
        List<PoolEntryView> entries = new ArrayList<>();
        for (int index = 0; index < file.pokemon.size(); index++) {
            entries.add(new PoolEntryView(true, index, file.pokemon.get(index).toEntry()));
        }
        return List.copyOf(entries);
    }

    /**
     * Seeds the config file from the bundled pool first, so a new entry is added to it rather than
     * replacing it.
     */
    public static PoolEntry addConfigEntry(ResourceManager resourceManager, BattleFactoryRentalEntry entry, int tier) {
        ensureConfigFile(resourceManager);
        PoolFile file = loadConfigFile();
        if (file == null) {
            file = new PoolFile();
        }
        if (file.pokemon == null) {
            file.pokemon = new ArrayList<>();
        }
        // fromEntry clamps the tier to 1..4 and fixes weight 10 and floors 1..99; the returned
        // entry is built from that JSON form, so it matches what is saved.
        PoolEntryJson json = PoolEntryJson.fromEntry(entry, tier);
        file.pokemon.add(json);
        saveConfigFile(file);
        return json.toEntry();
    }

    /**
     * Does not seed the file, so with no file it returns false. Removing shifts every later index
     * down by one, so indices from an earlier listEntries must be fetched again after each
     * removal.
     */
    public static boolean removeConfigEntry(int configIndex) {
        PoolFile file = loadConfigFile();
        if (file == null || file.pokemon == null || configIndex < 0 || configIndex >= file.pokemon.size()) {
            return false;
        }
        file.pokemon.remove(configIndex);
        saveConfigFile(file);
        return true;
    }

    // Rolls a tier; deeper floors shift the odds toward stronger tiers
    private static int chooseTier(int floor) {
        // roll is 0..99, so each threshold is a percentage. For floor 15: rolls 0-39 give tier 1
        // (40%), 40-79 tier 2 (40%), 80-97 tier 3 (18%) and 98-99 tier 4 (2%). Floors of 5 or
        // less, zero and negative ones included, take the first band, and floors above 29 never
        // roll tier 1.
        int roll = ThreadLocalRandom.current().nextInt(100);
        if (floor <= 5) {
            return roll < 90 ? 1 : 2;
        }
        if (floor <= 9) {
            if (roll < 70) {
                return 1;
            }
            return roll < 95 ? 2 : 3;
        }
        if (floor <= 19) {
            if (roll < 40) {
                return 1;
            }
            if (roll < 80) {
                return 2;
            }
            return roll < 98 ? 3 : 4;
        }
        if (floor <= 29) {
            if (roll < 20) {
                return 1;
            }
            if (roll < 55) {
                return 2;
            }
            return roll < 90 ? 3 : 4;
        }
        if (floor <= 40) {
            if (roll < 50) {
                return 2;
            }
            return roll < 90 ? 3 : 4;
        }
        // Floors 41..80 give 35% tier 2, 50% tier 3 and 15% tier 4; above 80 the split becomes
        // 20/50/30.
        if (floor <= 80) {
            return roll < 35 ? 2 : roll < 85 ? 3 : 4;
        }
        return roll < 20 ? 2 : roll < 70 ? 3 : 4;
    }

    /**
     * Weights are raised to at least 1 both in the total and in the loop, so with a non-empty list
     * the roll always lands inside. Example: weights 3, 1, 6 give a total of 10; a roll of 5 goes
     * to 2, then 1, then -5, so the third entry is picked. An empty list would make nextInt(0)
     * throw, and choose never passes one.
     */
    private static PoolEntry weightedPick(List<PoolEntry> candidates) {
        int totalWeight = candidates.stream().mapToInt(candidate -> Math.max(1, candidate.weight())).sum();
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        for (PoolEntry entry : candidates) {
            roll -= Math.max(1, entry.weight());
            if (roll < 0) {
                return entry;
            }
        }
        // The loop always returns first because roll < totalWeight; this line only gives the
        // method a return path the compiler accepts.
        return candidates.get(candidates.size() - 1);
    }

    // Copies the bundled pool into the config folder on first use
    private static void ensureConfigFile(ResourceManager resourceManager) {
        // An existing file is never overwritten, so hand edits last; deleting the file seeds it
        // again on the next call.
        Path path = configPath();
        if (Files.isRegularFile(path)) {
            return;
        }
        Resource resource = resourceManager.getResource(POOL_ID)
                .orElseThrow(() -> new IllegalStateException("Missing Battle Rogue pokemon pool resource: " + POOL_ID));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            // The bundle is parsed and written back through GSON rather than copied byte for byte,
            // so the saved copy uses this class's field layout, and Gson leaves out null fields by
            // default.
            PoolFile file = GSON.fromJson(reader, PoolFile.class);
            saveConfigFile(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to initialize Battle Rogue pokemon pool config from " + POOL_ID, exception);
        }
    }

    /**
     * Returns null when the file is absent; Gson also returns null for an empty file, and callers
     * treat both the same.
     */
    private static PoolFile loadConfigFile() {
        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, PoolFile.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Rogue pokemon pool config: " + path, exception);
        }
    }

    /**
     * Creates missing parent folders, and newBufferedWriter truncates by default, so each save
     * replaces the whole file.
     */
    private static void saveConfigFile(PoolFile file) {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Rogue pokemon pool config: " + path, exception);
        }
    }

    /**
     * Sits under Architectury's platform config folder.
     */
    private static Path configPath() {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve("battle_rogue")
                .resolve("pokemon_pool.json");
    }

    /**
     * A normal-form pool entry: tier is 1..4, weight is at least 1, and aspects is never null.
     */
    public record PoolEntry(
            ResourceLocation species,
            int tier,
            int weight,
            int minFloor,
            int maxFloor,
            boolean bossEligible,
            String role,
            String form,
            Set<String> aspects,
            String ability,
            String nature,
            String teraType
    ) {
        /**
         * A boss copy replaces the role with "rogue_boss_tier_" plus the tier. Every rental gets
         * an empty list in the fourth-from-last position after aspects, perfect IVs and zero EVs,
         * and the level is passed through as given.
         */
        public BattleFactoryRentalEntry toRentalEntry(int level, boolean boss) {
            return new BattleFactoryRentalEntry(
                    species,
                    level,
                    boss ? "rogue_boss_tier_" + tier : role,
                    form,
                    aspects,
                    List.of(),
                    ability,
                    null,
                    nature,
                    PERFECT_IVS,
                    ZERO_EVS,
                    teraType
            );
        }
    }

    public record PoolEntryView(boolean configEntry, int index, PoolEntry entry) {
    }

    /**
     * Matches the top-level JSON object, whose "pokemon" key holds the entry array.
     */
    private static final class PoolFile {
        List<PoolEntryJson> pokemon;
    }

    private static final class PoolEntryJson {
        String species;
        /**
         * Gson keeps these initial values for keys the JSON leaves out, so a missing tier or
         * weight becomes 1.
         */
        int tier = 1;
        int weight = 1;
        /**
         * Holds [min, max]; a missing or empty array means floors 1..99, and one value n means
         * n..99.
         */
        int[] floorRange;
        /**
         * A boxed Boolean, so a missing key is null, which counts as false unless the tier is 4 or
         * more.
         */
        Boolean bossEligible;
        String role;
        String form;
        Set<String> aspects;
        String ability;
        String nature;
        String teraType;

        PoolEntry toEntry() {
            // An entry without species fails the whole load, and ResourceLocation.parse throws on
            // an id it cannot parse.
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Battle Rogue pokemon pool entry is missing species");
            }
            int minFloor = floorRange == null || floorRange.length == 0 ? 1 : floorRange[0];
            int maxFloor = floorRange == null || floorRange.length < 2 ? 99 : floorRange[1];
            // Only the stored tier is clamped; bossEligible and the default role read the raw
            // value. For example, tier 7 is stored as 4, is boss eligible and gets the role
            // "rogue_tier_7".
            return new PoolEntry(
                    ResourceLocation.parse(species),
                    Math.max(1, Math.min(4, tier)),
                    Math.max(1, weight),
                    minFloor,
                    maxFloor,
                    Boolean.TRUE.equals(bossEligible) || tier >= 4,
                    role == null ? "rogue_tier_" + tier : role,
                    form,
                    aspects == null ? Set.of() : Set.copyOf(aspects),
                    ability,
                    nature,
                    teraType
            );
        }

        /**
         * New entries always get weight 10 and the full 1..99 range; empty aspects are stored as
         * null so Gson leaves the key out.
         */
        static PoolEntryJson fromEntry(BattleFactoryRentalEntry entry, int tier) {
            PoolEntryJson json = new PoolEntryJson();
            json.species = entry.species().toString();
            json.tier = Math.max(1, Math.min(4, tier));
            json.weight = 10;
            json.floorRange = new int[]{1, 99};
            json.bossEligible = json.tier >= 4;
            json.role = "rogue_tier_" + json.tier;
            json.form = entry.form();
            json.aspects = entry.aspects().isEmpty() ? null : entry.aspects();
            json.ability = entry.ability();
            json.nature = entry.nature();
            json.teraType = entry.teraType();
            return json;
        }
    }
}
