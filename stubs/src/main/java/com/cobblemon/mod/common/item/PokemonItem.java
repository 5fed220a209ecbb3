// Stand-in for Cobblemon (items), not its API: only what the mod calls.
package com.cobblemon.mod.common.item;

import com.cobblemon.mod.common.CobblemonItemComponents;
import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.item.components.PokemonItemComponent;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A model of a Pokemon (menus use it as an icon); the species and aspects sit in a stack component. */
public class PokemonItem extends Item {
    public PokemonItem() {
        super(new Item.Properties().stacksTo(1));
    }

    /** tint is an ARGB colour or null. */
    public static ItemStack from(Species species, Set<String> aspects, int count, Integer tint) {
        ItemStack stack = new ItemStack(CobblemonItems.POKEMON_MODEL, count);
        stack.set(CobblemonItemComponents.POKEMON_ITEM,
                new PokemonItemComponent(species.getResourceIdentifier(), Set.copyOf(aspects), tint));
        return stack;
    }

    /** The species shown, or null for a stack without one. */
    public Species getSpecies(ItemStack stack) {
        PokemonItemComponent component = stack.get(CobblemonItemComponents.POKEMON_ITEM);
        return component == null ? null : PokemonSpecies.getByIdentifier(component.species());
    }

    @Override
    public Component getName(ItemStack stack) {
        Species species = getSpecies(stack);
        return species != null ? species.getTranslatedName() : super.getName(stack);
    }
}
