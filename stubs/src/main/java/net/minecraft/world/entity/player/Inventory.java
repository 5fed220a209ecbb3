// Stand-in for Minecraft (a player's inventory), not its API: only what the mod and the host call.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots of a player (0-8 hotbar, 9-35 main grid) and the selected hotbar slot. */
public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;

    public final Player player;
    public int selected;

    public Inventory(Player player) {
        super(INVENTORY_SIZE);
        this.player = player;
    }

    /** The stack in the selected hotbar slot (the main hand). */
    public ItemStack getSelected() {
        return this.getItem(this.selected);
    }

    /**
     * Adds as much of the stack as fits, first topping up matching stacks, then into empty slots,
     * and shrinks the given stack by what went in. Returns true only when all of it went in; on
     * false the stack holds what is left over.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int maxSize = Math.min(stack.getMaxStackSize(), this.getMaxStackSize());
        // Selected slot first, then the rest in order, as a pickup would fill them.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot : this.fillOrder()) {
                ItemStack existing = this.items.get(slot);
                if (pass == 0 && !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                    int moved = Math.min(stack.getCount(), maxSize - existing.getCount());
                    if (moved > 0) {
                        existing.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && existing.isEmpty()) {
                    // Empty slots also go selected slot first here; Minecraft fills them from slot
                    // 0 up.
                    int moved = Math.min(stack.getCount(), maxSize);
                    this.items.set(slot, stack.split(moved));
                }
                if (stack.isEmpty()) {
                    break;
                }
            }
        }
        this.setChanged();
        return stack.isEmpty();
    }

    private List<Integer> fillOrder() {
        List<Integer> order = new ArrayList<>(INVENTORY_SIZE);
        order.add(this.selected);
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (slot != this.selected) {
                order.add(slot);
            }
        }
        return order;
    }
}
