// Stand-in for Cobblemon (item components), not its API: what a Pokemon model item carries.
package com.cobblemon.mod.common.item.components;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The species and aspects a Pokemon model item shows; tint is an ARGB colour or null. */
public record PokemonItemComponent(ResourceLocation species, Set<String> aspects, Integer tint) {
}
