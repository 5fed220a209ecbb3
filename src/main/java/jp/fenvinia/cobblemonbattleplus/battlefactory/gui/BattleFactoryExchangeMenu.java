/*
 * Server-side 9x3 chest menu that lets a player swap one entry of their rented party for one entry
 * of the session's current opponent party. The top 27 slots are locked display slots that
 * refreshDisplay rebuilds from the session after every click. Clicking slots 0–2 picks an opponent
 * entry and slots 9–11 pick a rental; the choice is shown as a suffix on the item name. The
 * confirm slot passes both 0-based indexes to the session manager's applyExchange and then closes
 * the menu. The selections live only in this menu instance and are lost when it closes.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.gui;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;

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

public final class BattleFactoryExchangeMenu extends AbstractContainerMenu {
    private static final SoundEvent CLOSE_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));
    /**
     * These are indexes into the 27-slot container, and they equal menu slot ids because the
     * locked slots are added first: opponents use row 0, columns 0–2; rentals use row 1, columns
     * 0–2; confirm is row 1, column 4; cancel is row 1, column 6; info is row 2, column 4.
     */
    private static final int OPPONENT_START = 0;
    private static final int OPPONENT_END = 2;
    private static final int RENTAL_START = 9;
    private static final int RENTAL_END = 11;
    private static final int INFO_SLOT = 22;
    private static final int CONFIRM_SLOT = 13;
    private static final int CANCEL_SLOT = 15;

    /**
     * Display-only backing store for the top grid, cleared and refilled on each refresh.
     */
    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleFactorySession session;
    private final BattleFactorySessionManager sessionManager;
    private final Player player;
    /**
     * Each selection is null until clicked and otherwise holds a 0-based party index; selecting
     * another slot replaces it, and confirm refuses while either is null.
     */
    private Integer selectedOpponentIndex;
    private Integer selectedRentalIndex;
    /**
     * Game time at opening, which removed compares against to silence a close that happens within
     * one tick.
     */
    private final long openedAtTick;
    /**
     * Set just before the menu closes itself on confirm, so the handoff does not play the close
     * sound.
     */
    private boolean suppressCloseSound;

    public BattleFactoryExchangeMenu(int syncId, Inventory inventory, BattleFactorySession session, BattleFactorySessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.session = session;
        this.sessionManager = sessionManager;
        this.player = inventory.player;
        // The cast means this menu can only be built with a ServerPlayer; any other player type
        // throws ClassCastException.
        this.openedAtTick = ((net.minecraft.server.level.ServerPlayer) inventory.player).serverLevel().getGameTime();

        // Adding the locked slots first maps menu slot id n to container index n. Each slot sits
        // at x = 8 + column*18 and y = 18 + row*18, so slot 13 (row 1, column 4) is at (80, 36).
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slotIndex = column + row * 9;
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        // Main inventory indexes 9–35 become menu slots 27–53 and the hotbar (0–8) becomes 54–62,
        // laid out like a vanilla chest screen.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
        this.refreshDisplay();
        this.playClickSound();
    }

    /**
     * Button slots are matched by slot id alone, whatever the button or click type. Every other id
     * goes to the vanilla handler, where LockedSlot keeps the display items from being moved.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= OPPONENT_START && slotId <= OPPONENT_END) {
            this.selectedOpponentIndex = slotId - OPPONENT_START;
            this.playClickSound();
            this.refreshDisplay();
            return;
        }
        if (slotId >= RENTAL_START && slotId <= RENTAL_END) {
            this.selectedRentalIndex = slotId - RENTAL_START;
            this.playClickSound();
            this.refreshDisplay();
            return;
        }
        if (slotId == CONFIRM_SLOT) {
            this.playClickSound();
            this.confirmSelection();
            return;
        }
        if (slotId == CANCEL_SLOT) {
            // Cancel closes without applying anything, and because suppressCloseSound stays false
            // the close sound can play.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                this.playClickSound();
                serverPlayer.closeContainer();
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Returning EMPTY turns off shift-click transfers in both directions.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * The menu is never closed automatically for distance or other conditions.
     */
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
     * On failure the message goes to the action bar (overlay true) and the menu stays open, so the
     * player can complete the choice.
     */
    private void confirmSelection() {
        if (!(this.player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) {
            return;
        }
        if (this.selectedOpponentIndex == null || this.selectedRentalIndex == null) {
            this.player.displayClientMessage(Component.translatable("battle_factory.message.exchange_select"), true);
            return;
        }
        this.sessionManager.applyExchange(serverPlayer, this.selectedOpponentIndex, this.selectedRentalIndex);
        // The flag must be set before closeContainer, because closing calls removed synchronously
        // and removed reads it.
        this.suppressCloseSound = true;
        serverPlayer.closeContainer();
    }

    /**
     * The whole grid is rebuilt from the session rather than patched, so the shown parties always
     * match the session state at this moment. broadcastChanges then sends the new contents to the
     * client.
     */
    private void refreshDisplay() {
        this.container.clearContent();
        // The index is capped at 2, so an opponent party of four shows only its first three
        // entries. The rental loop below works the same way.
        for (int index = 0; index < this.session.currentOpponentParty().size() && index <= (OPPONENT_END - OPPONENT_START); index++) {
            BattleFactoryRentalEntry entry = this.session.currentOpponentParty().get(index);
            this.container.setItem(OPPONENT_START + index, this.createOpponentStack(index, entry));
        }
        for (int index = 0; index < this.session.rentedParty().size() && index <= (RENTAL_END - RENTAL_START); index++) {
            BattleFactoryRentalEntry entry = this.session.rentedParty().get(index);
            this.container.setItem(RENTAL_START + index, this.createRentalStack(index, entry));
        }

        ItemStack confirm = new ItemStack(Items.LIME_CONCRETE);
        confirm.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.confirm_swap"));
        this.container.setItem(CONFIRM_SLOT, confirm);

        ItemStack cancel = new ItemStack(Items.BARRIER);
        cancel.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.keep_party"));
        this.container.setItem(CANCEL_SLOT, cancel);

        ItemStack info = new ItemStack(Items.BOOK);
        info.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.info.exchange"));
        this.container.setItem(INFO_SLOT, info);

        this.broadcastChanges();
    }

    /**
     * The item is a preview stack whose name is built from the 1-based number, the entry label and
     * a "take" suffix when this entry is selected. Index 0 is shown as 1.
     */
    private ItemStack createOpponentStack(int index, BattleFactoryRentalEntry entry) {
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        // The null check must come first, because comparing an Integer with an int unboxes it and
        // a null value would throw.
        Component suffix = this.selectedOpponentIndex != null && this.selectedOpponentIndex == index
                ? Component.translatable("battle_factory.exchange.take")
                : Component.empty();
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "battle_factory.exchange.opponent",
                index + 1,
                ConfiguredPokemonFactory.createDisplayLabel(entry),
                suffix));
        return stack;
    }

    private ItemStack createRentalStack(int index, BattleFactoryRentalEntry entry) {
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        // This works like the opponent suffix, but with the "replace" text for the rental that
        // will be given up.
        Component suffix = this.selectedRentalIndex != null && this.selectedRentalIndex == index
                ? Component.translatable("battle_factory.exchange.replace")
                : Component.empty();
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "battle_factory.exchange.rental",
                index + 1,
                ConfiguredPokemonFactory.createDisplayLabel(entry),
                suffix));
        return stack;
    }

    /**
     * The sound goes only to this player, and client-side instances play nothing.
     */
    private void playClickSound() {
        if (this.player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            serverPlayer.playNotifySound(CLICK_SOUND, net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.0F);
        }
    }

    /**
     * The slot refuses both placing and taking, so display items cannot leave the grid, but clicks
     * on it still reach clicked first.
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
