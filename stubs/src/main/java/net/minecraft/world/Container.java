// Stand-in for Minecraft (item containers), not its API: only what the mod and the menus call.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    /** Takes up to {@code amount} items out of a slot. */
    ItemStack removeItem(int slot, int amount);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    void clearContent();

    default int getMaxStackSize() {
        return 99;
    }

    /** Called when a player closes a menu over this container; plain containers keep no viewer state. */
    default void stopOpen(Player player) {
    }
}
