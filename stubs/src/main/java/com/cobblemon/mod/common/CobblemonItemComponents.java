// Stand-in for Cobblemon (item components), not its API: what PokemonItem stores in a stack.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.item.components.PokemonItemComponent;

import net.minecraft.core.component.DataComponentType;

public final class CobblemonItemComponents {
    public static final DataComponentType<PokemonItemComponent> POKEMON_ITEM = new DataComponentType<>("cobblemon:pokemon_item");

    private CobblemonItemComponents() {
    }
}
