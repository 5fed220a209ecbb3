// Stand-in for Minecraft (a plain item container), not its API: only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A list of item stacks of fixed size, all empty at first. */
public class SimpleContainer implements Container {
    protected final List<ItemStack> items;
    private int changeCount;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            this.items.add(ItemStack.EMPTY);
        }
    }

    @Override
    public int getContainerSize() {
        return this.items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = this.getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            this.items.set(slot, ItemStack.EMPTY);
        }
        this.setChanged();
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The game also trims an oversized stack to the stack limit here; this stub stores it as
        // given.
        this.items.set(slot, stack);
        this.setChanged();
    }

    /** Counts changes, so a viewer can tell the contents moved on. */
    @Override
    public void setChanged() {
        this.changeCount++;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < this.items.size(); slot++) {
            this.items.set(slot, ItemStack.EMPTY);
        }
        this.setChanged();
    }

    @Override
    public String toString() {
        return this.items.toString();
    }
}
