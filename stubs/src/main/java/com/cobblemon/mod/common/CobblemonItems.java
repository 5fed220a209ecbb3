// Stand-in for Cobblemon (items), not its API: the items the mod and the shipped data use.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.item.CobblemonItem;
import com.cobblemon.mod.common.item.PokemonItem;
import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonObject;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class CobblemonItems {
    public static final PokemonItem POKEMON_MODEL = new PokemonItem();

    private CobblemonItems() {
    }

    /** cobblemon:pokemon_model plus every item in cobblemon/items.json, under cobblemon:<name>. */
    static void register() {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon_model"), POKEMON_MODEL);
        for (JsonObject row : CobblemonTables.read("items.json")) {
            Registry.register(BuiltInRegistries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("cobblemon", row.get("name").getAsString()),
                    new CobblemonItem(row.get("displayName").getAsString()));
        }
    }
}
