// Stand-in for Cobblemon (items), not its API: a plain Cobblemon item from cobblemon/items.json.
package com.cobblemon.mod.common.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A held item or similar, named by the table (there is no Cobblemon lang file here). */
public class CobblemonItem extends Item {
    private final String displayName;

    public CobblemonItem(String displayName) {
        super(new Item.Properties());
        this.displayName = displayName;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal(displayName);
    }
}
