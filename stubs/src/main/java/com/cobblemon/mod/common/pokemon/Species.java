// Stand-in for Cobblemon (species), not its API: only what the mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;
    private final List<ElementalType> types;
    private final Map<Stat, Integer> baseStats;
    private final List<AbilityTemplate> abilities;
    private final List<MoveTemplate> defaultMoves;

    public Species(ResourceLocation resourceIdentifier, String name, List<ElementalType> types, Map<Stat, Integer> baseStats,
                   List<AbilityTemplate> abilities, List<MoveTemplate> defaultMoves) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
        this.types = List.copyOf(types);
        this.baseStats = Map.copyOf(baseStats);
        this.abilities = List.copyOf(abilities);
        this.defaultMoves = List.copyOf(defaultMoves);
    }

    /** For example cobblemon:pikachu. */
    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }

    /** Readable name, for example "Pikachu". */
    public String getName() {
        return name;
    }

    public MutableComponent getTranslatedName() {
        // This stub gives the plain name as a literal, while Cobblemon returns a translatable
        // species key.
        return Component.literal(name);
    }

    public ElementalType getPrimaryType() {
        return types.get(0);
    }

    public int getBaseStat(Stat stat) {
        return baseStats.getOrDefault(stat, 0);
    }

    /** The abilities this species can have; the first is its default. */
    public List<AbilityTemplate> getAbilities() {
        return abilities;
    }

    /** The moves a newly made Pokemon of this species knows when none are given. */
    public List<MoveTemplate> getDefaultMoves() {
        return defaultMoves;
    }

    @Override
    public String toString() {
        return resourceIdentifier.toString();
    }
}
