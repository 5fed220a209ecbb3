/*
 * Turns a BattleFactoryRentalEntry into Cobblemon objects: a PokemonProperties spec, a live
 * Pokemon, and a preview item stack with a label and lore. createProperties is the core:
 * createPokemon builds the real Pokemon from it, and createPreviewLore builds a throwaway Pokemon
 * from it to read back nature, ability and tera type. Where a name cannot be matched in a
 * registry, the lore shows a prettified version of the raw string rather than failing. An unknown
 * species or IV/EV key throws IllegalArgumentException instead. No state is held and every member
 * is static.
 */
package jp.fenvinia.cobblemonbattleplus.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.item.PokemonItem;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class ConfiguredPokemonFactory {

    private ConfiguredPokemonFactory() {
    }

    /**
     * Shows the entry as a Pokemon model item named with createDisplayLabel. Building the lore
     * creates a temporary Pokemon, so an entry whose species or stat keys cannot be resolved
     * throws here just as it would when the real Pokemon is created.
     */
    public static ItemStack createPreviewStack(BattleFactoryRentalEntry entry) {
        Species species = requireSpecies(entry.species());
        ItemStack previewStack = PokemonItem.from(species, previewAspects(entry), 1, null);
        previewStack.set(DataComponents.CUSTOM_NAME, createDisplayLabel(entry));
        previewStack.set(DataComponents.LORE, new ItemLore(createPreviewLore(entry)));
        return previewStack;
    }

    /**
     * For an existing Pokemon, this copies its aspects (null becomes an empty set) and names the
     * stack with the species name only; no lore is attached.
     */
    public static ItemStack createPreviewStack(Pokemon pokemon) {
        Set<String> aspects = pokemon.getAspects() == null ? Set.of() : Set.copyOf(pokemon.getAspects());
        ItemStack previewStack = PokemonItem.from(pokemon.getSpecies(), aspects, 1, null);
        previewStack.set(DataComponents.CUSTOM_NAME, pokemon.getSpecies().getTranslatedName());
        return previewStack;
    }

    public static Component createDisplayLabel(BattleFactoryRentalEntry entry) {
        Species species = requireSpecies(entry.species());
        // Example: level 50, form "alola" and role "physical_sweeper" give "<species name> Lv.50
        // {alola} [Physical Sweeper]". The form is shown as written, while the role is prettified.
        MutableComponent label = species.getTranslatedName().copy().append(Component.literal(" Lv." + entry.level()));
        if (entry.form() != null && !entry.form().isBlank()) {
            label = label.append(Component.literal(" {" + entry.form() + "}"));
        }
        if (entry.role() != null && !entry.role().isBlank()) {
            label = label.append(Component.literal(" [" + prettifyIdentifier(entry.role()) + "]"));
        }
        return label;
    }

    /**
     * The aspects were already put on the properties; they are also set as forced aspects on the
     * created Pokemon, and updateAspects is called so they take effect on it. An empty aspect set
     * skips both calls.
     */
    public static Pokemon createPokemon(BattleFactoryRentalEntry entry, ServerPlayer player) {
        Pokemon pokemon = createProperties(entry).create(player);
        if (!entry.aspects().isEmpty()) {
            pokemon.setForcedAspects(entry.aspects());
            pokemon.updateAspects();
        }
        return pokemon;
    }

    /**
     * Only non-null, non-blank strings and non-empty collections are copied, so anything the entry
     * leaves out is left to PokemonProperties at creation. Level is always set. IV/EV maps go
     * through resolveStat, which throws on an unknown key.
     */
    public static PokemonProperties createProperties(BattleFactoryRentalEntry entry) {
        Species species = requireSpecies(entry.species());
        PokemonProperties properties = new PokemonProperties();
        ResourceLocation speciesId = species.getResourceIdentifier();
        // Built-in species are referenced by path only; others keep their namespace
        String propertiesSpeciesId = speciesId.getNamespace().equals("cobblemon")
                ? speciesId.getPath()
                : speciesId.toString();
        // Example: cobblemon:garchomp becomes "garchomp", while example:foo is passed whole.
        properties.setSpecies(propertiesSpeciesId);
        if (entry.form() != null && !entry.form().isBlank()) {
            properties.setForm(entry.form());
        }
        if (!entry.aspects().isEmpty()) {
            properties.setAspects(entry.aspects());
        }
        properties.setLevel(entry.level());
        if (!entry.moves().isEmpty()) {
            // Moves are normalized to lowercase letters and digits, so "Swords Dance" becomes
            // "swordsdance"; blank entries are dropped.
            properties.setMoves(normalizeMoveNames(entry.moves()));
        }
        if (entry.ability() != null && !entry.ability().isBlank()) {
            properties.setAbility(entry.ability());
        }
        if (entry.item() != null && !entry.item().isBlank()) {
            properties.setHeldItem(entry.item());
        }
        if (entry.nature() != null && !entry.nature().isBlank()) {
            properties.setNature(entry.nature());
        }
        if (entry.teraType() != null && !entry.teraType().isBlank()) {
            properties.setTeraType(entry.teraType());
        }
        if (!entry.ivs().isEmpty()) {
            properties.setIvs(createIvs(entry.ivs()));
        }
        if (!entry.evs().isEmpty()) {
            properties.setEvs(createEvs(entry.evs()));
        }
        return properties;
    }

    /**
     * PokemonItem.from only takes aspects, so the form is added as one to make the model show it.
     * With no form, the entry's own set is returned unchanged; otherwise an immutable copy is
     * returned.
     */
    private static Set<String> previewAspects(BattleFactoryRentalEntry entry) {
        if (entry.form() == null || entry.form().isBlank()) {
            return entry.aspects();
        }
        Set<String> aspects = new LinkedHashSet<>(entry.aspects());
        aspects.add(entry.form());
        return Set.copyOf(aspects);
    }

    private static List<Component> createPreviewLore(BattleFactoryRentalEntry entry) {
        // Created without a player; the Pokemon is used only to read display values and is then
        // discarded.
        Pokemon pokemon = createProperties(entry).create();
        List<Component> lore = new ArrayList<>();
        lore.add(Component.translatable("battle_factory.preview.moves_header").withStyle(ChatFormatting.GOLD));
        if (entry.moves().isEmpty()) {
            lore.add(Component.translatable("battle_factory.preview.none").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Lists the raw configured names rather than the normalized ones, and each is resolved
            // separately for display; a blank move shows the "none" text.
            for (String move : entry.moves()) {
                lore.add(bulletLine(displayMove(move)));
            }
        }
        lore.add(Component.empty());
        // For nature, ability and tera type, the temporary Pokemon's value takes precedence and
        // the raw entry string is only parsed when that value is missing. The item is read from
        // the entry alone.
        lore.add(valueLine("battle_factory.preview.nature", displayNature(pokemon, entry.nature())));
        lore.add(valueLine("battle_factory.preview.ability", displayAbility(pokemon, entry.ability())));
        lore.add(valueLine("battle_factory.preview.item", displayItem(entry.item())));
        lore.add(valueLine("battle_factory.preview.tera_type", displayTeraType(pokemon, entry.teraType())));
        lore.add(valueLine("battle_factory.preview.ivs", formatIvSpread(entry.ivs())));
        lore.add(valueLine("battle_factory.preview.evs", formatEvSpread(entry.evs())));
        return List.copyOf(lore);
    }

    private static Component valueLine(String key, String value) {
        return Component.translatable(key, value).withStyle(ChatFormatting.GRAY);
    }

    private static Component valueLine(String key, Component value) {
        return Component.translatable(key, value).withStyle(ChatFormatting.GRAY);
    }

    private static Component bulletLine(Component value) {
        return Component.literal("- ").append(value).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Always prints all six stats in H A B C D S order, with 0 for any missing stat. Example:
     * {"hp":31,"speed":31} gives "H31 A0 B0 C0 D0 S31". Keys are matched exactly as written,
     * without the trimming and lowercasing that resolveStat applies.
     */
    private static String formatIvSpread(Map<String, Integer> values) {
        List<String> parts = new ArrayList<>();
        parts.add(formatSpreadValue("H", values.get("hp")));
        parts.add(formatSpreadValue("A", firstPresent(values, "atk", "attack")));
        parts.add(formatSpreadValue("B", firstPresent(values, "def", "defense", "defence")));
        parts.add(formatSpreadValue("C", firstPresent(values, "spa", "spatk", "special_attack")));
        parts.add(formatSpreadValue("D", firstPresent(values, "spd", "spdef", "special_defense", "special_defence")));
        parts.add(formatSpreadValue("S", firstPresent(values, "spe", "speed")));
        return String.join(" ", parts);
    }

    /**
     * Uses the same layout as formatIvSpread; example: {"hp":4,"attack":252,"spe":252} gives "H4
     * A252 B0 C0 D0 S252".
     */
    private static String formatEvSpread(Map<String, Integer> values) {
        List<String> parts = new ArrayList<>();
        parts.add(formatSpreadValue("H", values.get("hp")));
        parts.add(formatSpreadValue("A", firstPresent(values, "atk", "attack")));
        parts.add(formatSpreadValue("B", firstPresent(values, "def", "defense", "defence")));
        parts.add(formatSpreadValue("C", firstPresent(values, "spa", "spatk", "special_attack")));
        parts.add(formatSpreadValue("D", firstPresent(values, "spd", "spdef", "special_defense", "special_defence")));
        parts.add(formatSpreadValue("S", firstPresent(values, "spe", "speed")));
        return String.join(" ", parts);
    }

    /**
     * Aliases are tried in the order given, and the first key that is present wins even if it maps
     * to null. Returns null when no alias is present, which statValue then shows as 0.
     */
    private static Integer firstPresent(Map<String, Integer> values, String... keys) {
        for (String key : keys) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
        }
        return null;
    }

    private static String formatSpreadValue(String label, Integer value) {
        return label + statValue(value);
    }

    private static int statValue(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * The registry lookup uses the stripped form; the fallback prettifies the raw name. Example:
     * "U-Turn" is looked up as "uturn" and, if unknown, shown as "U Turn".
     */
    private static Component displayMove(String moveName) {
        if (moveName == null || moveName.isBlank()) {
            return Component.translatable("battle_factory.preview.none");
        }
        String normalizedMoveName = normalizeMoveName(moveName);
        MoveTemplate move = Moves.getByName(normalizedMoveName);
        if (move != null) {
            return move.getDisplayName();
        }
        return Component.literal(prettifyIdentifier(moveName));
    }

    private static List<String> normalizeMoveNames(List<String> moveNames) {
        List<String> normalized = new ArrayList<>(moveNames.size());
        for (String moveName : moveNames) {
            if (moveName == null || moveName.isBlank()) {
                continue;
            }
            normalized.add(normalizeMoveName(moveName));
        }
        return List.copyOf(normalized);
    }

    /**
     * Drops any namespace and lowercases, then removes everything except a-z and 0-9; example:
     * "cobblemon:Swords_Dance" becomes "swords_dance", then "swordsdance".
     */
    private static String normalizeMoveName(String moveName) {
        String normalized = normalizeLookupName(moveName);
        if (normalized.isEmpty()) {
            return normalized;
        }
        return normalized.replaceAll("[^a-z0-9]", "");
    }

    /**
     * A nature's display name is a translation key, so it is wrapped in a translatable component
     * rather than shown literally.
     */
    private static Component displayNature(Pokemon pokemon, String natureName) {
        Nature nature = pokemon.getNature();
        if (nature != null && nature.getDisplayName() != null && !nature.getDisplayName().isBlank()) {
            return Component.translatable(nature.getDisplayName());
        }
        if (natureName == null || natureName.isBlank()) {
            return Component.translatable("battle_factory.preview.none");
        }
        nature = resolveNature(natureName);
        return nature != null
                ? Component.translatable(nature.getDisplayName())
                : Component.literal(prettifyIdentifier(natureName));
    }

    /**
     * Unlike moves, the ability name is only trimmed, lowercased and stripped of its namespace;
     * underscores and other punctuation stay.
     */
    private static Component displayAbility(Pokemon pokemon, String abilityName) {
        if (pokemon.getAbility() != null && pokemon.getAbility().getDisplayName() != null && !pokemon.getAbility().getDisplayName().isBlank()) {
            return Component.translatable(pokemon.getAbility().getDisplayName());
        }
        if (abilityName == null || abilityName.isBlank()) {
            return Component.translatable("battle_factory.preview.none");
        }
        String normalizedAbilityName = normalizeLookupName(abilityName);
        AbilityTemplate ability = Abilities.get(normalizedAbilityName);
        if (ability != null) {
            return Component.translatable(ability.getDisplayName());
        }
        return Component.literal(prettifyIdentifier(abilityName));
    }

    /**
     * Looks the item up in the built-in item registry; a name that is not a valid id or not
     * registered is shown prettified.
     */
    private static Component displayItem(String itemName) {
        if (itemName == null || itemName.isBlank()) {
            return Component.translatable("battle_factory.preview.none");
        }
        ResourceLocation itemId = parseItemId(itemName);
        Item item = itemId == null ? null : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (item == null) {
            return Component.literal(prettifyIdentifier(itemName));
        }
        // Uses the default stack so the item's localized name is produced.
        return item.getName(item.getDefaultInstance());
    }

    /**
     * After the Pokemon's own tera type, the name is tried as a tera type and then as an elemental
     * type of the same name, before falling back to the prettified string.
     */
    private static Component displayTeraType(Pokemon pokemon, String teraTypeName) {
        if (pokemon.getTeraType() != null && pokemon.getTeraType().getDisplayName() != null) {
            return pokemon.getTeraType().getDisplayName();
        }
        if (teraTypeName == null || teraTypeName.isBlank()) {
            return Component.translatable("battle_factory.preview.none");
        }
        String normalizedTeraTypeName = normalizeLookupName(teraTypeName);
        TeraType teraType = TeraTypes.get(normalizedTeraTypeName);
        if (teraType != null) {
            return teraType.getDisplayName();
        }
        ElementalType elementalType = ElementalTypes.get(normalizedTeraTypeName);
        return elementalType != null
                ? elementalType.getDisplayName()
                : Component.literal(prettifyIdentifier(teraTypeName));
    }

    // Tries the plain name first, then as a resource location, then under the cobblemon namespace
    private static Nature resolveNature(String natureName) {
        String normalizedNatureName = normalizeLookupName(natureName);
        // Any exception from a lookup is swallowed and the next form is tried, while a lookup that
        // returns normally ends the search with its result, null included.
        try {
            return Natures.getNature(normalizedNatureName);
        } catch (Exception ignored) {
        }
        try {
            return Natures.getNature(ResourceLocation.parse(normalizedNatureName));
        } catch (Exception ignored) {
        }
        if (!normalizedNatureName.contains(":")) {
            try {
                return Natures.getNature(ResourceLocation.fromNamespaceAndPath("cobblemon", normalizedNatureName));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Null becomes "", and anything up to and including the first colon is dropped; example: "
     * Cobblemon:Adamant " becomes "adamant". Lowercasing uses the default locale.
     */
    private static String normalizeLookupName(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase();
        if (normalized.contains(":")) {
            normalized = normalized.substring(normalized.indexOf(':') + 1);
        }
        return normalized;
    }

    private static ResourceLocation parseItemId(String itemName) {
        // Unlike normalizeLookupName, the namespace is kept here, because item ids span
        // namespaces. A name that is no valid id, such as "Choice Band", gives null.
        String normalized = itemName.trim().toLowerCase();
        if (normalized.contains(":")) {
            return ResourceLocation.tryParse(normalized);
        }
        // A bare name such as "leftovers" becomes minecraft:leftovers, so items in other
        // namespaces must be written with their namespace.
        return ResourceLocation.tryBuild("minecraft", normalized);
    }

    /**
     * Takes the text after the first colon, treats underscores and hyphens as spaces, and
     * uppercases only the first letter of each word; example: "cobblemon:special_attack" gives
     * "Special Attack". Blank input gives "None".
     */
    private static String prettifyIdentifier(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            return "None";
        }
        if (normalized.contains(":")) {
            normalized = normalized.substring(normalized.indexOf(':') + 1);
        }
        normalized = normalized.replace('_', ' ').replace('-', ' ');
        String[] parts = normalized.split("\\s+");
        List<String> words = new ArrayList<>();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            words.add(Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return words.isEmpty() ? "None" : String.join(" ", words);
    }

    /**
     * Starts from a new IVs and overwrites only the stats named in the map.
     */
    private static IVs createIvs(Map<String, Integer> values) {
        IVs ivs = new IVs();
        applyStats(values, ivs);
        return ivs;
    }

    /**
     * Starts from a new EVs and overwrites only the stats named in the map.
     */
    private static EVs createEvs(Map<String, Integer> values) {
        EVs evs = new EVs();
        applyStats(values, evs);
        return evs;
    }

    // Calls set(Stat, int) reflectively so IVs and EVs share one code path
    private static void applyStats(Map<String, Integer> values, Object holder) {
        try {
            // Requires a public set(Stat, int) on the runtime class, and reflective failures are
            // wrapped in IllegalStateException. An unknown key's IllegalArgumentException from
            // resolveStat passes through unwrapped, as does the IllegalArgumentException that
            // invoke throws when a null value cannot be unboxed to int.
            Method setMethod = holder.getClass().getMethod("set", Stat.class, int.class);
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                Stat stat = resolveStat(entry.getKey());
                setMethod.invoke(holder, stat, entry.getValue());
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to apply configured Pokemon stat values", exception);
        }
    }

    /**
     * Known aliases map to public static fields on Stats that are read reflectively; example: "
     * Special_Defense " becomes "special_defense", then SPECIAL_DEFENCE. An unmatched name goes to
     * the companion lookup instead.
     */
    private static Stat resolveStat(String statName) {
        String normalized = statName == null ? "" : statName.trim().toLowerCase();
        String statField = switch (normalized) {
            case "hp" -> "HP";
            case "atk", "attack" -> "ATTACK";
            case "def", "defense", "defence" -> "DEFENCE";
            case "spa", "spatk", "special_attack" -> "SPECIAL_ATTACK";
            case "spd", "spdef", "special_defense", "special_defence" -> "SPECIAL_DEFENCE";
            case "spe", "speed" -> "SPEED";
            default -> "";
        };
        if (!statField.isEmpty()) {
            try {
                Field field = Stats.class.getDeclaredField(statField);
                Object stat = field.get(null);
                if (stat instanceof Stat resolved) {
                    return resolved;
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Unknown configured Pokemon stat key: " + statName, exception);
            }
        }
        // Fall back to the companion lookup, accepting only permanent stats
        try {
            // Reflective failures in this fallback are ignored, so every unresolved name ends at
            // the IllegalArgumentException below.
            Method getStatMethod = Stats.Companion.getClass().getMethod("getStat", String.class);
            Object stat = getStatMethod.invoke(Stats.Companion, normalized);
            if (stat instanceof Stat resolved && resolved.getType() == Stat.Type.PERMANENT) {
                return resolved;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IllegalArgumentException("Unknown configured Pokemon stat key: " + statName);
    }

    /**
     * Fails fast with the offending id so that a bad species in an entry surfaces before any item
     * or Pokemon is built.
     */
    private static Species requireSpecies(ResourceLocation speciesId) {
        Species species = PokemonSpecies.getByIdentifier(speciesId);
        if (species == null) {
            throw new IllegalArgumentException("Unknown configured Pokemon species: " + speciesId);
        }
        return species;
    }
}
