/*
 * Server-side 9x3 chest menu with three buttons for a running battle tower challenge: continue to
 * the next battle, suspend it, or end it. The constructor adds 27 locked display slots first, then
 * the player's main inventory and hotbar. It then draws the buttons from the player's current
 * session and plays a click. `clicked` handles the three button slots on the server, and each one
 * closes the menu. Before closing, each button sets `suppressCloseSound` so that `removed()` does
 * not also play the close sound. Any other click goes to the default container handling.
 */
package jp.fenvinia.cobblemonbattleplus.battletower.gui;

import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerBattleService;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSession;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSessionManager;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleTowerOptionsMenu extends AbstractContainerMenu {
    /**
     * Played only from `removed()`, at volume 0.5, when the player closes the menu themselves.
     */
    private static final net.minecraft.sounds.SoundEvent CLOSE_SOUND = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));

    /**
     * Container indices of the buttons, in the middle row of the grid (11 = column 2 + row 1 × 9).
     * The display slots are added before any other slot, so these indices are also the menu slot
     * ids that `clicked` compares against.
     */
    private static final int CONTINUE_SLOT = 11;
    private static final int SUSPEND_SLOT = 13;
    private static final int END_SLOT = 15;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleTowerSessionManager sessionManager;
    /**
     * Game tick when the menu was built. `removed()` uses it to stay silent when the menu closes
     * within one tick of opening.
     */
    private final long openedAtTick;
    /**
     * Set by each button before it closes the menu, so the click sound is not followed by the
     * close sound.
     */
    private boolean suppressCloseSound;

    public BattleTowerOptionsMenu(int syncId, Inventory playerInventory, BattleTowerSessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;
        this.openedAtTick = ((ServerPlayer) playerInventory.player).serverLevel().getGameTime();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Row-major index into the 27-slot container. Each slot is 18 pixels apart,
                // starting at x 8 and y 18.
                int slotIndex = column + row * 9;
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices start at 9 because 0–8 are the hotbar. For example, row
                // 0, column 0 maps to 9 and row 2, column 8 maps to 35. That gives menu slots
                // 27–53 here and 54–62 for the hotbar below.
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        // Runs after every slot exists, because `broadcastChanges` inside `refreshDisplay` syncs
        // all menu slots to the client.
        this.refreshDisplay((ServerPlayer) playerInventory.player);
        this.playClickSound((ServerPlayer) playerInventory.player);
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // A client-side copy of the menu ignores clicks; only the server instance acts on the
        // buttons.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (slotId == CONTINUE_SLOT) {
            this.playClickSound(serverPlayer);
            // Set before `closeContainer`, because the close runs `removed()`, which reads this
            // flag.
            this.suppressCloseSound = true;
            serverPlayer.closeContainer();
            // The menu is closed first, so the next battle starts with no container open.
            BattleTowerBattleService.startNextBattle(serverPlayer, this.sessionManager);
            return;
        }
        if (slotId == SUSPEND_SLOT) {
            try {
                this.playClickSound(serverPlayer);
                this.suppressCloseSound = true;
                // If `suspendSession` throws `IllegalStateException`, the menu stays open and the
                // unavailable message appears in the action bar. The flag is already set by then,
                // so a later manual close plays no sound.
                this.sessionManager.suspendSession(serverPlayer);
                serverPlayer.closeContainer();
                serverPlayer.displayClientMessage(Component.translatable("battle_tower.message.suspended"), false);
            } catch (IllegalStateException exception) {
                serverPlayer.displayClientMessage(Component.translatable("battle_tower.message.suspend_unavailable"), true);
            }
            return;
        }
        if (slotId == END_SLOT) {
            this.playClickSound(serverPlayer);
            this.suppressCloseSound = true;
            // The session ends before the menu closes and the chat message is sent.
            this.sessionManager.endSession(serverPlayer);
            serverPlayer.closeContainer();
            serverPlayer.displayClientMessage(Component.translatable("battle_tower.message.ended"), false);
            return;
        }
        // Clicks on the player's own inventory slots and outside the window get vanilla behaviour.
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning empty turns shift-click into a no-op, so nothing moves between the inventory
        // and the locked grid.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always valid: the menu never closes because of distance or block checks.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // No close sound when a button closed the menu or it closes right after opening
        if (!this.suppressCloseSound && player instanceof ServerPlayer serverPlayer && serverPlayer.serverLevel().getGameTime() > this.openedAtTick + 1L) {
            serverPlayer.playNotifySound(CLOSE_SOUND, net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.0F);
        }
    }

    private void refreshDisplay(ServerPlayer player) {
        // `session` may be null. In that case the suspend button shows as gray dye with the
        // unavailable label.
        BattleTowerSession session = this.sessionManager.getSession(player);
        // Clears the container so that only the three buttons below are shown.
        this.container.clearContent();

        ItemStack continueItem = new ItemStack(Items.LIME_CONCRETE);
        continueItem.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_tower.button.continue"));
        this.container.setItem(CONTINUE_SLOT, continueItem);

        ItemStack suspendItem = new ItemStack(session != null && session.canSuspend() ? Items.RECOVERY_COMPASS : Items.GRAY_DYE);
        suspendItem.set(DataComponents.CUSTOM_NAME, Component.translatable(session != null && session.canSuspend() ? "battle_tower.button.suspend_available" : "battle_tower.button.suspend_unavailable"));
        this.container.setItem(SUSPEND_SLOT, suspendItem);

        ItemStack endItem = new ItemStack(Items.BARRIER);
        endItem.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_tower.button.end"));
        this.container.setItem(END_SLOT, endItem);

        this.broadcastChanges();
    }

    private void playClickSound(ServerPlayer player) {
        // Builds a new variable-range sound event on each call, at volume 0.4.
        player.playNotifySound(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click")), net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.0F);
    }

    /**
     * Display slots refuse both placing and taking items, so the button items cannot leave the
     * grid.
     */
    private static final class LockedSlot extends Slot {
        private LockedSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
