// Stand-in for Minecraft (container menus), not its API: only what the mod and the host call.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An open screen on the server: its slots and the stack the player carries on the cursor. Clicks do the
 * plain pickup/place/swap moves unless a menu overrides them.
 */
public abstract class AbstractContainerMenu {
    /** Slot id the client sends for a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        this.slots.add(slot);
        this.lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /**
     * Compares every slot and the carried stack with what was last synced and records copies of the ones
     * that changed, as the server does before sending slot updates.
     */
    public void broadcastChanges() {
        // Nothing reaches the client here; Minecraft sends a slot update for each change.
        boolean changed = false;
        for (int index = 0; index < this.slots.size(); index++) {
            ItemStack current = this.slots.get(index).getItem();
            if (!ItemStack.matches(this.lastSlots.get(index), current)) {
                this.lastSlots.set(index, current.copy());
                changed = true;
            }
        }
        if (!ItemStack.matches(this.lastCarried, this.carried)) {
            this.lastCarried = this.carried.copy();
            changed = true;
        }
        if (changed) {
            this.stateId++;
        }
    }

    public abstract boolean stillValid(Player player);

    /** Shift-click: moves the slot's stack elsewhere and returns what was moved, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Closing the menu: the stack on the cursor goes back to the inventory, or is dropped if it does not fit. */
    public void removed(Player player) {
        if (!this.carried.isEmpty()) {
            ItemStack stack = this.carried;
            this.carried = ItemStack.EMPTY;
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    /**
     * A click on a slot ({@code button} 0 left, 1 right; for SWAP the hotbar index).
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> this.pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId >= 0 && slotId < this.slots.size() && this.slots.get(slotId).mayPickup(player)) {
                    // Called once here; Minecraft repeats quickMoveStack while it returns the same
                    // item the slot still holds.
                    this.quickMoveStack(player, slotId);
                }
            }
            case SWAP -> this.swap(slotId, button, player);
            case THROW -> this.throwFromSlot(slotId, button, player);
            case PICKUP_ALL -> this.pickupAll(player);
            // CLONE copies a stack only in creative mode and QUICK_CRAFT is a multi-packet drag of the
            // real client; the stand-in host has neither, so these clicks change nothing.
            case CLONE, QUICK_CRAFT -> {
            }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!this.carried.isEmpty()) {
                player.drop(button == 0 ? this.takeCarried(this.carried.getCount()) : this.takeCarried(1), true);
            }
            return;
        }
        if (slotId < 0 || slotId >= this.slots.size()) {
            return;
        }
        Slot slot = this.slots.get(slotId);
        ItemStack slotStack = slot.getItem();
        if (this.carried.isEmpty()) {
            if (!slotStack.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                this.carried = slot.remove(amount);
                slot.setChanged();
            }
            return;
        }
        if (slotStack.isEmpty()) {
            if (slot.mayPlace(this.carried)) {
                int amount = Math.min(button == 0 ? this.carried.getCount() : 1, slot.getMaxStackSize(this.carried));
                slot.set(this.takeCarried(amount));
            }
            return;
        }
        if (ItemStack.isSameItemSameComponents(slotStack, this.carried)) {
            if (slot.mayPlace(this.carried)) {
                int room = slot.getMaxStackSize(this.carried) - slotStack.getCount();
                int amount = Math.min(button == 0 ? this.carried.getCount() : 1, room);
                if (amount > 0) {
                    slotStack.grow(amount);
                    this.takeCarried(amount);
                    slot.setChanged();
                }
            } else if (slot.mayPickup(player)) {
                // A slot that takes nothing still lets the cursor stack fill up from it.
                int amount = Math.min(slotStack.getCount(), this.carried.getMaxStackSize() - this.carried.getCount());
                if (amount > 0) {
                    this.carried.grow(slot.remove(amount).getCount());
                    slot.setChanged();
                }
            }
            return;
        }
        // Different items: swap when the slot both gives and takes and the cursor stack fits.
        if (slot.mayPickup(player) && slot.mayPlace(this.carried)
                && this.carried.getCount() <= slot.getMaxStackSize(this.carried)) {
            ItemStack previous = slotStack;
            slot.set(this.carried);
            this.carried = previous;
        }
    }

    private ItemStack takeCarried(int amount) {
        ItemStack taken = this.carried.split(amount);
        if (this.carried.isEmpty()) {
            this.carried = ItemStack.EMPTY;
        }
        return taken;
    }

    private void swap(int slotId, int hotbarSlot, Player player) {
        // Button 40 (the offhand key) is ignored here; Minecraft swaps the slot with the offhand
        // for it.
        if (slotId < 0 || slotId >= this.slots.size() || hotbarSlot < 0 || hotbarSlot >= 9) {
            return;
        }
        Slot slot = this.slots.get(slotId);
        ItemStack hotbarStack = player.getInventory().getItem(hotbarSlot);
        ItemStack slotStack = slot.getItem();
        if (hotbarStack.isEmpty() && slotStack.isEmpty()) {
            return;
        }
        if (!slotStack.isEmpty() && !slot.mayPickup(player)) {
            return;
        }
        if (!hotbarStack.isEmpty() && (!slot.mayPlace(hotbarStack) || hotbarStack.getCount() > slot.getMaxStackSize(hotbarStack))) {
            return;
        }
        player.getInventory().setItem(hotbarSlot, slotStack.isEmpty() ? ItemStack.EMPTY : slotStack);
        slot.set(hotbarStack.isEmpty() ? ItemStack.EMPTY : hotbarStack);
    }

    private void throwFromSlot(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= this.slots.size() || !this.carried.isEmpty()) {
            return;
        }
        Slot slot = this.slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return;
        }
        // Button 0 throws one item, button 1 (with the control key) the whole stack.
        ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        slot.setChanged();
        player.drop(thrown, true);
    }

    private void pickupAll(Player player) {
        if (this.carried.isEmpty()) {
            return;
        }
        // One forward pass here; Minecraft takes from non-full stacks before full ones, and scans
        // backward when the button is 1.
        for (int index = 0; index < this.slots.size() && this.carried.getCount() < this.carried.getMaxStackSize(); index++) {
            Slot slot = this.slots.get(index);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !slot.mayPickup(player) || !ItemStack.isSameItemSameComponents(stack, this.carried)) {
                continue;
            }
            int amount = Math.min(stack.getCount(), this.carried.getMaxStackSize() - this.carried.getCount());
            this.carried.grow(slot.remove(amount).getCount());
            slot.setChanged();
        }
    }
}
