/*
 * Server-side 9x3 entry menu for the battle tower. Four buttons choose normal or unlimited mode at
 * level 50 or 100, and a fifth resumes from a checkpoint. A mode button checks whether unlimited
 * mode is unlocked and, if so, opens `BattleTowerPartyMenu` in place of this menu. Resume calls
 * `sessionManager.resumeSession`, closes the menu and starts the next battle. Like the options
 * menu, it stays silent on close when a button moved the player on or when the menu closes within
 * one tick of opening.
 */
package jp.fenvinia.cobblemonbattleplus.battletower.gui;

import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerBattleService;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerMode;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSessionManager;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleTowerStartMenu extends AbstractContainerMenu {
    private static final net.minecraft.sounds.SoundEvent CLOSE_SOUND = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));
    /**
     * Click sound at volume 0.4, played on opening and on every button press.
     */
    private static final net.minecraft.sounds.SoundEvent CLICK_SOUND = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));

    /**
     * Mode buttons sit in row 1 at columns 1, 3, 5 and 7. Resume sits in row 2, column 4 (22 = 4 +
     * 2 × 9).
     */
    private static final int NORMAL_50_SLOT = 10;
    private static final int NORMAL_100_SLOT = 12;
    private static final int UNLIMITED_50_SLOT = 14;
    private static final int UNLIMITED_100_SLOT = 16;
    private static final int RESUME_SLOT = 22;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleTowerSessionManager sessionManager;
    private final ServerPlayer player;
    /**
     * Game tick at construction. `removed()` compares against it to skip the close sound right
     * after opening.
     */
    private final long openedAtTick;
    /**
     * Set before this menu is replaced or closed by a button, so `removed()` plays no close sound.
     */
    private boolean suppressCloseSound;

    public BattleTowerStartMenu(int syncId, Inventory playerInventory, BattleTowerSessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;
        this.player = (ServerPlayer) playerInventory.player;
        this.openedAtTick = this.player.serverLevel().getGameTime();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slotIndex = column + row * 9;
                // Display slots come first, so the slot constants above double as menu slot ids.
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9–35 fill the three rows below the grid; the hotbar
                // follows at y 142.
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        this.refreshDisplay();
        this.playClickSound();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickPlayer) {
        // A client-side copy of the menu ignores clicks; only the server acts.
        if (!(clickPlayer instanceof ServerPlayer serverPlayer)) {
            return;
        }
        switch (slotId) {
            case NORMAL_50_SLOT -> this.openPartyMenu(serverPlayer, BattleTowerMode.NORMAL, 50);
            case NORMAL_100_SLOT -> this.openPartyMenu(serverPlayer, BattleTowerMode.NORMAL, 100);
            case UNLIMITED_50_SLOT -> this.openPartyMenu(serverPlayer, BattleTowerMode.UNLIMITED, 50);
            case UNLIMITED_100_SLOT -> this.openPartyMenu(serverPlayer, BattleTowerMode.UNLIMITED, 100);
            case RESUME_SLOT -> this.resumeChallenge(serverPlayer);
            // Every other slot id, including the player inventory, gets vanilla handling.
            default -> super.clicked(slotId, button, clickType, clickPlayer);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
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

    private void refreshDisplay() {
        this.container.clearContent();
        this.setModeButton(NORMAL_50_SLOT, Items.IRON_SWORD, "battle_tower.button.normal_50");
        this.setModeButton(NORMAL_100_SLOT, Items.NETHERITE_SWORD, "battle_tower.button.normal_100");
        this.setModeButton(UNLIMITED_50_SLOT, Items.DIAMOND_SWORD, "battle_tower.button.unlimited_50");
        this.setModeButton(UNLIMITED_100_SLOT, Items.NETHER_STAR, "battle_tower.button.unlimited_100");

        // A checkpoint shows as a recovery compass with the available label; otherwise it is a
        // gray dye with the unavailable label.
        ItemStack resume = new ItemStack(this.sessionManager.hasCheckpoint(this.player) ? Items.RECOVERY_COMPASS : Items.GRAY_DYE);
        resume.set(DataComponents.CUSTOM_NAME, Component.translatable(this.sessionManager.hasCheckpoint(this.player) ? "battle_tower.button.resume_available" : "battle_tower.button.resume_unavailable"));
        this.container.setItem(RESUME_SLOT, resume);
        this.broadcastChanges();
    }

    /**
     * Puts an item named by the translation key `key` into the given container slot.
     */
    private void setModeButton(int slot, net.minecraft.world.item.Item item, String key) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(key));
        this.container.setItem(slot, stack);
    }

    private void openPartyMenu(ServerPlayer player, BattleTowerMode mode, int level) {
        this.playClickSound();
        try {
            // Unlimited mode unlocks by clearing normal mode at the same level
            boolean unlocked = level == 100 ? this.sessionManager.getRecord(player).normalLevel100Cleared() : this.sessionManager.getRecord(player).normalLevel50Cleared();
            // When the binding returned for "battle_tower" reports `isQuickStartup()`, the unlock
            // check below is bypassed.
            boolean quickStartup = jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus.QUICK_STARTUPS.peekBinding(player, "battle_tower").isQuickStartup();
            // Normal mode is never blocked here; only a locked unlimited mode returns early.
            if (mode == BattleTowerMode.UNLIMITED && !unlocked && !quickStartup) {
                player.displayClientMessage(Component.translatable("battle_tower.message.unlimited_locked"), true);
                return;
            }
            // Set before `openMenu`, because opening a new menu closes this one and runs
            // `removed()`.
            this.suppressCloseSound = true;
            player.openMenu(new SimpleMenuProvider((syncId, inventory, menuPlayer) -> new BattleTowerPartyMenu(syncId, inventory, this.sessionManager, mode, level), Component.translatable("battle_tower.title.level", Component.translatable(mode == BattleTowerMode.NORMAL ? (level == 50 ? "battle_tower.button.normal_50" : "battle_tower.button.normal_100") : (level == 50 ? "battle_tower.button.unlimited_50" : "battle_tower.button.unlimited_100")))));
        } catch (IllegalStateException exception) {
            player.displayClientMessage(Component.translatable("battle_tower.message.unlimited_locked"), true);
        }
    }

    private void resumeChallenge(ServerPlayer player) {
        this.playClickSound();
        // The gray resume button can still be clicked, so the checkpoint is checked again here.
        if (!this.sessionManager.hasCheckpoint(player)) {
            player.displayClientMessage(Component.translatable("battle_tower.message.no_checkpoint"), true);
            return;
        }
        try {
            // If `resumeSession` throws, the flag stays false and the menu stays open, showing the
            // exception text.
            this.sessionManager.resumeSession(player);
            this.suppressCloseSound = true;
            player.closeContainer();
            BattleTowerBattleService.startNextBattle(player, this.sessionManager);
        } catch (IllegalStateException exception) {
            player.displayClientMessage(Component.literal(exception.getMessage()), true);
        }
    }

    private void playClickSound() {
        this.player.playNotifySound(CLICK_SOUND, net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.0F);
    }

    /**
     * Locked display slot: no item can be placed into or taken out of it.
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
