/*
 * Reads trainer NPC presets as JSON and turns them into immutable TrainerNpcPreset records. It
 * looks first in the server's data resources under trainer_npc/presets, then in a per-namespace
 * folder of the config directory. Gson fills TrainerNpcPresetJson, whose toPreset applies defaults
 * and clamps. It builds the party from inline entries or, when those are absent, from a team file
 * under trainer_team read through CtbTeamEntryJson. saveDraftPreset writes a new file into the
 * config folder with toJson and reads it back through load, so drafts pass the same checks.
 * Failures surface as IllegalStateException or JsonParseException.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TrainerNpcPresetLoader {
    /**
     * Pretty printing only affects files written by saveDraftPreset. Reading is unaffected.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PRESET_PATH = "trainer_npc/presets";
    private static final String CTB_TEAM_PATH = "trainer_team";
    private static final String JSON_SUFFIX = ".json";

    private TrainerNpcPresetLoader() {
    }

    /**
     * Accepts short or full ids. For example, foo:bar and foo:trainer_npc/presets/bar.json both
     * normalize to foo:bar and resolve to foo:trainer_npc/presets/bar.json. A data resource with
     * that path wins. Otherwise the file
     * config/cobblemonbattleplus/trainer_npc/presets/foo/bar.json is tried. The returned preset
     * always carries the normalized id, whichever source supplied it.
     */
    public static TrainerNpcPreset load(ResourceManager resourceManager, ResourceLocation presetId) {
        ResourceLocation normalizedId = normalizePresetId(presetId);
        ResourceLocation resolvedId = resolvePresetId(presetId);
        Optional<Resource> resource = resourceManager.getResource(resolvedId);
        if (resource.isPresent()) {
            try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                return readPreset(resourceManager, normalizedId, reader);
            } catch (IOException exception) {
                throw new IllegalStateException("Failed to read trainer NPC preset: " + resolvedId, exception);
            }
        }
        Path configPath = configPresetPath(normalizedId);
        if (!Files.isRegularFile(configPath)) {
            throw new IllegalStateException("Missing trainer NPC preset: " + normalizedId);
        }
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            return readPreset(resourceManager, normalizedId, reader);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read trainer NPC preset: " + configPath, exception);
        }
    }

    private static TrainerNpcPreset readPreset(ResourceManager resourceManager, ResourceLocation presetId, Reader reader) {
        // Gson returns null for an empty document, which would otherwise surface later as a
        // NullPointerException.
        TrainerNpcPresetJson preset = GSON.fromJson(reader, TrainerNpcPresetJson.class);
        if (preset == null) {
            throw new IllegalStateException("Trainer NPC preset is empty: " + presetId);
        }
        return preset.toPreset(resourceManager, presetId);
    }

    /**
     * Data resources and config files are merged in a LinkedHashSet, so an id present in both
     * appears once. The result is sorted by the id's string form. For example, the resource
     * cobblemonbattleplus:trainer_npc/presets/gym/leader.json becomes
     * cobblemonbattleplus:gym/leader.
     */
    public static List<ResourceLocation> listPresetIds(ResourceManager resourceManager) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        resourceManager.listResources(PRESET_PATH, path -> path.getPath().endsWith(JSON_SUFFIX)).forEach((path, resource) -> {
            String resourcePath = path.getPath();
            // listResources keys are full paths, so the suffix is cut first and then the directory
            // prefix. This yields the same short form that normalizePresetId produces.
            String presetPath = resourcePath.substring(0, resourcePath.length() - JSON_SUFFIX.length());
            if (presetPath.startsWith(PRESET_PATH + "/")) {
                presetPath = presetPath.substring((PRESET_PATH + "/").length());
            }
            ids.add(ResourceLocation.fromNamespaceAndPath(path.getNamespace(), presetPath));
        });
        ids.addAll(listConfigPresetIds());
        return ids.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
    }

    /**
     * The new id is draft_ plus the current epoch milliseconds under the cobblemonbattleplus
     * namespace. The preset level is the first party member's level, raised to at least 1. Keys
     * such as ctb_team, battle_music and the command lists are not written, so toPreset's defaults
     * fill them when the file is read back.
     */
    public static TrainerNpcPreset saveDraftPreset(ResourceManager resourceManager, ServerPlayer player, List<BattleFactoryRentalEntry> party) {
        if (party == null || party.isEmpty()) {
            throw new IllegalArgumentException("Party is empty");
        }
        String generatedName = "draft_" + System.currentTimeMillis();
        ResourceLocation presetId = ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", generatedName);
        JsonObject root = new JsonObject();
        root.addProperty("display_name", player.getGameProfile().getName() + " Trainer");
        root.addProperty("texture_path", "minecraft:textures/entity/player/wide/steve.png");
        root.addProperty("level", Math.max(1, party.get(0).level()));
        root.addProperty("forced_resource_identifier", "cobblemon:standard");
        root.addProperty("name_visible", true);
        root.addProperty("no_ai", true);
        root.addProperty("invulnerable", true);
        root.addProperty("silent", true);
        root.addProperty("movable", false);
        root.addProperty("level_mode", "NORMAL");
        root.addProperty("flat_level", 50);
        root.addProperty("opponent_level_bonus", 0);
        root.addProperty("battle_format", "GEN_9_SINGLES");
        root.addProperty("cooldown_in_seconds", 0);
        root.addProperty("remove_after_battle", false);
        root.addProperty("apply_battle_damage", true);
        JsonArray partyArray = new JsonArray();
        for (BattleFactoryRentalEntry entry : party) {
            partyArray.add(toJson(entry));
        }
        root.add("party", partyArray);
        Path path = configPresetPath(presetId);
        // Parent folders are created first because a fresh config directory has no namespace
        // folder yet.
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save trainer NPC preset: " + path, exception);
        }
        // Reading the file back runs the same validation and defaults as any other preset, so the
        // caller gets an identical record to a later load.
        return load(resourceManager, presetId);
    }

    /**
     * Normalizes first, then re-adds the directory prefix and suffix. For example, x:boss becomes
     * x:trainer_npc/presets/boss.json. A blank namespace falls back to cobblemonbattleplus.
     */
    private static ResourceLocation resolvePresetId(ResourceLocation presetId) {
        presetId = normalizePresetId(presetId);
        String path = presetId.getPath();
        if (path.startsWith(PRESET_PATH + "/")) {
            return path.endsWith(JSON_SUFFIX)
                    ? presetId
                    : ResourceLocation.fromNamespaceAndPath(presetId.getNamespace(), path + JSON_SUFFIX);
        }
        return ResourceLocation.fromNamespaceAndPath(
                presetId.getNamespace().isBlank() ? "cobblemonbattleplus" : presetId.getNamespace(),
                PRESET_PATH + "/" + path + JSON_SUFFIX
        );
    }

    /**
     * Strips at most one leading directory prefix and one trailing .json. The namespace is kept as
     * is.
     */
    private static ResourceLocation normalizePresetId(ResourceLocation presetId) {
        String path = presetId.getPath();
        if (path.startsWith(PRESET_PATH + "/")) {
            path = path.substring((PRESET_PATH + "/").length());
        }
        if (path.endsWith(JSON_SUFFIX)) {
            path = path.substring(0, path.length() - JSON_SUFFIX.length());
        }
        return ResourceLocation.fromNamespaceAndPath(presetId.getNamespace(), path);
    }

    /**
     * Only files inside a namespace folder count. The first folder below the directory is the
     * namespace and the rest is the path. For example, myns/sub/boss.json becomes myns:sub/boss.
     */
    private static List<ResourceLocation> listConfigPresetIds() {
        Path directory = configPresetDirectory();
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<ResourceLocation> ids = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(JSON_SUFFIX))
                    .forEach(path -> {
                        Path relative = directory.relativize(path);
                        // Files directly under the directory have no namespace folder
                        if (relative.getNameCount() < 2) {
                            return;
                        }
                        String namespace = relative.getName(0).toString();
                        // Backslashes are replaced so Windows separators still form a valid id
                        // path.
                        String presetPath = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                        presetPath = presetPath.substring(0, presetPath.length() - JSON_SUFFIX.length());
                        // A file whose name is not a valid id is skipped rather than failing the list
                        ResourceLocation id = ResourceLocation.tryBuild(namespace, presetPath);
                        if (id != null) {
                            ids.add(id);
                        }
                    });
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to list trainer NPC config presets", exception);
        }
        return ids;
    }

    /**
     * Used for both reading and writing, so an id in either long or short form maps to the same
     * file.
     */
    private static Path configPresetPath(ResourceLocation presetId) {
        ResourceLocation normalizedId = normalizePresetId(presetId);
        return configPresetDirectory()
                .resolve(normalizedId.getNamespace())
                .resolve(normalizedId.getPath() + JSON_SUFFIX);
    }

    private static Path configPresetDirectory() {
        return Platform.getConfigFolder()
                .resolve("cobblemonbattleplus")
                .resolve(PRESET_PATH);
    }

    /**
     * Writes the keys TeamEntryJson reads, so a saved draft parses back into equal entries. Null
     * or blank strings and empty collections are left out rather than written as null or empty
     * values. The species is written as its full namespace:path string.
     */
    private static JsonObject toJson(BattleFactoryRentalEntry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("species", entry.species().toString());
        object.addProperty("level", entry.level());
        if (entry.role() != null && !entry.role().isBlank()) {
            object.addProperty("role", entry.role());
        }
        if (entry.form() != null && !entry.form().isBlank()) {
            object.addProperty("form", entry.form());
        }
        if (!entry.aspects().isEmpty()) {
            JsonArray aspects = new JsonArray();
            entry.aspects().forEach(aspects::add);
            object.add("aspects", aspects);
        }
        if (!entry.moves().isEmpty()) {
            JsonArray moves = new JsonArray();
            entry.moves().forEach(moves::add);
            object.add("moves", moves);
        }
        if (entry.ability() != null && !entry.ability().isBlank()) {
            object.addProperty("ability", entry.ability());
        }
        if (entry.item() != null && !entry.item().isBlank()) {
            object.addProperty("item", entry.item());
        }
        if (entry.nature() != null && !entry.nature().isBlank()) {
            object.addProperty("nature", entry.nature());
        }
        if (!entry.ivs().isEmpty()) {
            object.add("ivs", mapToJson(entry.ivs()));
        }
        if (!entry.evs().isEmpty()) {
            object.add("evs", mapToJson(entry.evs()));
        }
        if (entry.teraType() != null && !entry.teraType().isBlank()) {
            object.addProperty("tera_type", entry.teraType());
        }
        return object;
    }

    /**
     * Each stat name becomes a numeric property, for example {"hp":31}.
     */
    private static JsonObject mapToJson(Map<String, Integer> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::addProperty);
        return object;
    }

    /**
     * Every field is a boxed type or reference, so a missing JSON key stays null. That lets
     * toPreset tell an absent value from false or 0 and pick a default.
     */
    private static final class TrainerNpcPresetJson {
        @SerializedName("display_name")
        String displayName;
        @SerializedName("texture_path")
        String texturePath;
        @SerializedName("ctb_team")
        String ctbTeam;
        Integer level;
        @SerializedName("forced_resource_identifier")
        String forcedResourceIdentifier;
        @SerializedName("name_visible")
        Boolean nameVisible;
        @SerializedName("no_ai")
        Boolean noAi;
        Boolean invulnerable;
        Boolean silent;
        Boolean movable;
        @SerializedName("level_mode")
        String levelMode;
        @SerializedName("flat_level")
        Integer flatLevel;
        @SerializedName("opponent_level_bonus")
        Integer opponentLevelBonus;
        @SerializedName("battle_format")
        String battleFormat;
        @SerializedName("battle_music")
        String battleMusic;
        @SerializedName("cooldown_in_seconds")
        Integer cooldownSeconds;
        @SerializedName("remove_after_battle")
        Boolean removeAfterBattle;
        @SerializedName("apply_battle_damage")
        Boolean applyBattleDamage;
        List<TeamEntryJson> party;
        @SerializedName("player_win_commands")
        List<String> playerWinCommands;
        @SerializedName("player_loss_commands")
        List<String> playerLossCommands;

        /**
         * display_name is the only required key. Defaults are level 50, name shown, AI on,
         * invulnerable, silent, not movable, flat level 50, bonus 0, cooldown 0, kept after
         * battle, and battle damage applied. Numeric values are clamped. For example, flat_level 0
         * becomes 1 and cooldown_in_seconds -5 becomes 0.
         */
        TrainerNpcPreset toPreset(ResourceManager resourceManager, ResourceLocation presetId) {
            if (displayName == null || displayName.isBlank()) {
                throw new JsonParseException("Trainer NPC preset is missing display_name: " + presetId);
            }
            int resolvedLevel = level == null ? 50 : level;
            ResourceLocation resolvedCtbTeamId = resolveCtbTeamId(ctbTeam);
            // The preset level is passed down as the fallback for entries that give no positive
            // level of their own.
            List<BattleFactoryRentalEntry> entries = resolvePartyEntries(resourceManager, resolvedLevel, resolvedCtbTeamId);
            return new TrainerNpcPreset(
                    presetId,
                    displayName,
                    texturePath,
                    resolvedCtbTeamId,
                    resolvedLevel,
                    defaultIfBlank(forcedResourceIdentifier, "cobblemon:standard"),
                    nameVisible == null || nameVisible,
                    noAi != null && noAi,
                    invulnerable == null || invulnerable,
                    silent == null || silent,
                    movable != null && movable,
                    normalizeLevelMode(levelMode),
                    flatLevel == null ? 50 : Math.max(1, flatLevel),
                    opponentLevelBonus == null ? 0 : Math.max(0, opponentLevelBonus),
                    normalizeBattleFormat(battleFormat),
                    normalizeResourceLocation(battleMusic),
                    cooldownSeconds == null ? 0 : Math.max(0, cooldownSeconds),
                    removeAfterBattle != null && removeAfterBattle,
                    applyBattleDamage == null || applyBattleDamage,
                    List.copyOf(entries),
                    playerWinCommands == null ? List.of() : List.copyOf(playerWinCommands),
                    playerLossCommands == null ? List.of() : List.copyOf(playerLossCommands)
            );
        }

        /**
         * An inline party, even with a ctb_team set, takes precedence over the team file. The team
         * file is read only when party is missing or empty. No source with entries is an error.
         */
        private List<BattleFactoryRentalEntry> resolvePartyEntries(ResourceManager resourceManager, int resolvedLevel, ResourceLocation ctbTeamId) {
            List<TeamEntryJson> sourceEntries = party;
            if ((sourceEntries == null || sourceEntries.isEmpty()) && ctbTeamId != null) {
                sourceEntries = loadCtbTeam(resourceManager, ctbTeamId);
            }
            if (sourceEntries == null || sourceEntries.isEmpty()) {
                throw new JsonParseException("Trainer NPC preset party is empty");
            }
            List<BattleFactoryRentalEntry> entries = new ArrayList<>();
            for (TeamEntryJson entry : sourceEntries) {
                entries.add(entry.toEntry(resolvedLevel));
            }
            return entries;
        }

        private static String defaultIfBlank(String value, String fallback) {
            return value == null || value.isBlank() ? fallback : value;
        }

        /**
         * Case, surrounding spaces, hyphens and inner spaces are normalized. For example, gen-9
         * singles becomes GEN_9_SINGLES.
         */
        private static String normalizeBattleFormat(String value) {
            if (value == null || value.isBlank()) {
                return "GEN_9_SINGLES";
            }
            return value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        }

        /**
         * Unlike the battle format, inner spaces are kept. Only hyphens become underscores before
         * upper-casing.
         */
        private static String normalizeLevelMode(String value) {
            if (value == null || value.isBlank()) {
                return "NORMAL";
            }
            return value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        }

        /**
         * The value is only trimmed, not parsed, so a malformed id passes through unchanged.
         */
        private static String normalizeResourceLocation(String value) {
            return value == null || value.isBlank() ? null : value.trim();
        }

        /**
         * Adds the trainer_team/ prefix and .json suffix only when missing. For example,
         * cobblemontrainerbattle:leader becomes cobblemontrainerbattle:trainer_team/leader.json,
         * while x:trainer_team/y.json is kept.
         */
        private static ResourceLocation resolveCtbTeamId(String value) {
            if (value == null || value.isBlank()) {
                return null;
            }
            ResourceLocation id = ResourceLocation.parse(value.trim());
            String namespace = id.getNamespace().isBlank() ? "cobblemontrainerbattle" : id.getNamespace();
            String path = id.getPath();
            if (!path.startsWith(CTB_TEAM_PATH + "/")) {
                path = CTB_TEAM_PATH + "/" + path;
            }
            if (!path.endsWith(JSON_SUFFIX)) {
                path = path + JSON_SUFFIX;
            }
            return ResourceLocation.fromNamespaceAndPath(namespace, path);
        }

        /**
         * A team file is a top-level JSON array of entries. A missing resource and an empty array
         * both fail.
         */
        private static List<TeamEntryJson> loadCtbTeam(ResourceManager resourceManager, ResourceLocation teamId) {
            Resource resource = resourceManager.getResource(teamId)
                    .orElseThrow(() -> new IllegalStateException("Missing CTB trainer team: " + teamId));
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                CtbTeamEntryJson[] entries = GSON.fromJson(reader, CtbTeamEntryJson[].class);
                if (entries == null || entries.length == 0) {
                    throw new JsonParseException("CTB trainer team is empty: " + teamId);
                }
                List<TeamEntryJson> result = new ArrayList<>();
                for (CtbTeamEntryJson entry : entries) {
                    result.add(entry.toTeamEntryJson());
                }
                return result;
            } catch (IOException exception) {
                throw new IllegalStateException("Failed to read CTB trainer team: " + teamId, exception);
            }
        }
    }

    private static final class TeamEntryJson {
        String species;
        Integer level;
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
         * An entry's own positive level wins. Otherwise levelOverride is used, and the entry fails
         * if neither is positive. For example, level null with override 50 gives 50, and level 0
         * with override 30 gives 30. Role defaults to trainer. Collections are copied into
         * immutable ones, and absent ones become empty.
         */
        BattleFactoryRentalEntry toEntry(int levelOverride) {
            if (species == null || species.isBlank()) {
                throw new JsonParseException("Trainer NPC team entry is missing species");
            }
            if ((level == null || level <= 0) && levelOverride <= 0) {
                throw new JsonParseException("Trainer NPC team entry has invalid level for species " + species);
            }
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
    }

    private static final class CtbTeamEntryJson {
        String species;
        String form;
        Boolean shiny;
        String item;
        String ability;
        String gender;
        String nature;
        Map<String, Integer> evs;
        Map<String, Integer> ivs;
        Integer level;
        List<String> moves;

        /**
         * Role, aspects and tera type are left null, so toEntry later defaults the role to trainer
         * and uses an empty aspect set.
         */
        TeamEntryJson toTeamEntryJson() {
            TeamEntryJson entry = new TeamEntryJson();
            entry.species = species;
            entry.form = normalizeForm(form);
            entry.moves = moves;
            entry.ability = ability;
            entry.item = item;
            entry.nature = nature;
            entry.ivs = ivs;
            entry.evs = evs;
            entry.level = level;
            return entry;
        }

        /**
         * Normal in any letter case counts as no form, as does a blank value. Other values are
         * trimmed.
         */
        private static String normalizeForm(String value) {
            if (value == null || value.isBlank() || "Normal".equalsIgnoreCase(value.trim())) {
                return null;
            }
            return value.trim();
        }
    }
}
