/*
 * Server-side 9x3 chest menu with three buttons that decide what a Battle Factory session does
 * next. Continue closes the menu and calls startNextBattle. Swap closes it and asks the session
 * manager to open the exchange menu, but only when the session reports a pending exchange. End
 * calls endSession, closes the menu and posts a chat message. The grid is drawn once, at
 * construction, so the swap button's look reflects the session state at opening, while clicks
 * check isExchangePending again.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.gui;

import jp.fenvinia.cobblemonbattleplus.battlefactory.battle.BattleFactoryBattleService;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleFactoryOptionsMenu extends AbstractContainerMenu {
    private static final SoundEvent CLOSE_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));
    /**
     * These are container indexes in row 1 at columns 2, 4 and 6. They equal menu slot ids because
     * the locked slots are added first.
     */
    private static final int CONTINUE_SLOT = 11;
    private static final int SWAP_SLOT = 13;
    private static final int END_SLOT = 15;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleFactorySession session;
    private final BattleFactorySessionManager sessionManager;
    private final Player player;
    private final long openedAtTick;
    /**
     * Set when a button hands off to a battle or to the exchange menu, so the close sound does not
     * play over that transition.
     */
    private boolean suppressCloseSound;

    public BattleFactoryOptionsMenu(int syncId, Inventory inventory, BattleFactorySession session, BattleFactorySessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.session = session;
        this.sessionManager = sessionManager;
        this.player = inventory.player;
        this.openedAtTick = ((net.minecraft.server.level.ServerPlayer) inventory.player).serverLevel().getGameTime();

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slotIndex = column + row * 9;
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
        this.refreshDisplay();
        // The cast means the constructor requires a ServerPlayer.
        this.playClickSound((net.minecraft.server.level.ServerPlayer) inventory.player);
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Unlike the other menus, clicks from a player that is not a ServerPlayer are dropped
        // entirely, without even the default handling.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) {
            return;
        }

        if (slotId == CONTINUE_SLOT) {
            this.playClickSound(serverPlayer);
            // The flag is set before closeContainer because closing calls removed right away.
            // Closing first means startNextBattle runs with no menu open.
            this.suppressCloseSound = true;
            serverPlayer.closeContainer();
            BattleFactoryBattleService.startNextBattle(serverPlayer, this.sessionManager);
            return;
        }
        if (slotId == SWAP_SLOT) {
            // With no exchange pending, the menu stays open and shows an action-bar message.
            if (!this.session.isExchangePending()) {
                this.playClickSound(serverPlayer);
                this.player.displayClientMessage(Component.translatable("battle_factory.message.no_exchange"), true);
                return;
            }
            this.playClickSound(serverPlayer);
            this.suppressCloseSound = true;
            serverPlayer.closeContainer();
            // The exchange menu is opened only after this one closes, so it becomes the player's
            // open menu.
            this.sessionManager.openExchangeMenu(serverPlayer, this.session);
            return;
        }
        if (slotId == END_SLOT) {
            this.playClickSound(serverPlayer);
            // The session is ended before the menu closes. Because suppressCloseSound is not set,
            // the close sound plays if more than one tick has passed since opening.
            this.sessionManager.endSession(serverPlayer);
            serverPlayer.closeContainer();
            this.player.displayClientMessage(Component.translatable("battle_factory.message.challenge_ended"), false);
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Returning EMPTY turns off shift-click transfers.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * For example, if the menu opens at tick 100, a close at tick 101 is silent and a close at
     * tick 102 plays the sound.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Skip the close sound when the menu closes right after opening
        if (!this.suppressCloseSound
                && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer
                && serverPlayer.serverLevel().getGameTime() > this.openedAtTick + 1L) {
            serverPlayer.playNotifySound(CLOSE_SOUND, net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.0F);
        }
    }

    /**
     * This is called only from the constructor; no click redraws the grid.
     */
    private void refreshDisplay() {
        this.container.clearContent();

        ItemStack continueItem = new ItemStack(Items.LIME_CONCRETE);
        continueItem.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.continue"));
        this.container.setItem(CONTINUE_SLOT, continueItem);

        // A name tag means a swap is available and gray dye means it is not; the button name uses
        // the matching translation key.
        ItemStack swapItem = new ItemStack(this.session.isExchangePending() ? Items.NAME_TAG : Items.GRAY_DYE);
        swapItem.set(DataComponents.CUSTOM_NAME,
                Component.translatable(this.session.isExchangePending()
                        ? "battle_factory.button.swap_available"
                        : "battle_factory.button.swap_unavailable"));
        this.container.setItem(SWAP_SLOT, swapItem);

        ItemStack endItem = new ItemStack(Items.BARRIER);
        endItem.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.end"));
        this.container.setItem(END_SLOT, endItem);

        this.broadcastChanges();
    }

    private void playClickSound(net.minecraft.server.level.ServerPlayer player) {
        player.playNotifySound(CLICK_SOUND, net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.0F);
    }

    /**
     * The slot refuses both placing and taking, so the buttons cannot be moved, but clicks on them
     * still reach clicked first.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int slot, int x, int y) {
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
