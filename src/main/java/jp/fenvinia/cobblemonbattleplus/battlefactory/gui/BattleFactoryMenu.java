/*
 * Server-side 9x3 chest menu in which a player picks exactly three rentals from the offers in a
 * BattleFactorySelection. Row 0 shows up to six offers that toggle on click, and row 1 from slot 9
 * lists the current picks in the order they were made. The pick list holds 1-based offer numbers,
 * which are converted back to list indexes whenever entries are read. Confirm passes the picked
 * entries to chooseInitialPartyEntries, then calls applyRentalParty, closes the menu and calls
 * startNextBattle. Whenever the menu closes, removed clears the manager's stored selection if it
 * is still this menu's selection.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.gui;

import java.util.ArrayList;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.battle.BattleFactoryBattleService;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySelection;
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

public final class BattleFactoryMenu extends AbstractContainerMenu {
    private static final SoundEvent CLOSE_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));
    /**
     * Offers fill row 0, columns 0–5. Picks start at slot 9 and can only reach slot 11, so they
     * never overlap confirm (13), cancel (15) or info (22).
     */
    private static final int OFFER_START = 0;
    private static final int OFFER_END = 5;
    private static final int SELECTED_START = 9;
    private static final int CONFIRM_SLOT = 13;
    private static final int CANCEL_SLOT = 15;
    private static final int INFO_SLOT = 22;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleFactorySelection selection;
    private final BattleFactorySessionManager sessionManager;
    /**
     * Holds 1-based offer numbers in pick order, with at most three and no duplicates, because
     * toggleOffer removes a number that is already present.
     */
    private final List<Integer> selectedIndexes = new ArrayList<>();
    private final Player player;
    private final long openedAtTick;
    private boolean suppressCloseSound;

    /**
     * The ServerPlayer cast means construction only works for a server player. The slot layout
     * matches the exchange menu, so menu slot ids 0–26 equal container indexes.
     */
    public BattleFactoryMenu(int syncId, Inventory inventory, BattleFactorySelection selection, BattleFactorySessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.selection = selection;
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
        this.playClickSound();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= OFFER_START && slotId <= OFFER_END) {
            // slotId + 1 converts the slot to a 1-based offer number, so slot 0 toggles offer 1. A
            // click refreshes the grid whether or not the toggle succeeded.
            this.toggleOffer(slotId + 1);
            this.playClickSound();
            this.refreshDisplay();
            return;
        }
        if (slotId == CONFIRM_SLOT) {
            this.playClickSound();
            this.confirmSelection();
            return;
        }
        // Cancel only closes the menu, and removed then clears the stored selection.
        if (slotId == CANCEL_SLOT) {
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                this.playClickSound();
                serverPlayer.closeContainer();
            }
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
     * The identity check (==) stops this menu from clearing a newer selection that replaced it. On
     * confirm, this runs inside closeContainer after the entries have already been passed to the
     * manager.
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
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer
                && this.sessionManager.getSelection(serverPlayer) == this.selection) {
            this.sessionManager.clearSelection(serverPlayer);
        }
    }

    // Offer indexes are 1-based
    private void toggleOffer(int offerIndex) {
        // For example, with picks [2, 5, 1], clicking offer 3 shows the limit message and changes
        // nothing, while clicking offer 5 leaves [2, 1].
        if (this.selectedIndexes.contains(offerIndex)) {
            // The value is boxed so that List.remove(Object) deletes it by value; remove(int)
            // would delete by position instead.
            this.selectedIndexes.remove(Integer.valueOf(offerIndex));
            return;
        }
        if (this.selectedIndexes.size() >= 3) {
            this.player.displayClientMessage(Component.translatable("battle_factory.message.select_three_limit"), true);
            return;
        }
        this.selectedIndexes.add(offerIndex);
    }

    private void confirmSelection() {
        if (!(this.player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) {
            return;
        }
        // Anything other than exactly three picks shows an action-bar hint and keeps the menu
        // open.
        if (this.selectedIndexes.size() != 3) {
            this.player.displayClientMessage(Component.translatable("battle_factory.message.select_three_confirm"), true);
            return;
        }

        // The 1-based picks are mapped back to list positions and kept in pick order; for example,
        // [4, 1, 6] selects offeredRentals entries 3, 0 and 5.
        List<BattleFactoryRentalEntry> selectedEntries = this.selectedIndexes.stream()
                .map(index -> this.selection.offeredRentals().get(index - 1))
                .toList();
        this.sessionManager.chooseInitialPartyEntries(serverPlayer, selectedEntries);
        // The steps run in this order: the chosen entries are stored, the rental party is applied,
        // a chat message is shown, the close sound is silenced, and the menu closes (clearing the
        // selection). Only after that is startNextBattle called.
        this.sessionManager.applyRentalParty(serverPlayer);
        this.player.displayClientMessage(Component.translatable("battle_factory.message.party_applied"), false);
        this.suppressCloseSound = true;
        serverPlayer.closeContainer();
        BattleFactoryBattleService.startNextBattle(serverPlayer, this.sessionManager);
    }

    private void refreshDisplay() {
        this.container.clearContent();
        // The index is capped at 5, so no more than six offers are shown. An offer is tagged as
        // selected when its 1-based number is in the pick list.
        for (int index = 0; index < this.selection.offeredRentals().size() && index <= (OFFER_END - OFFER_START); index++) {
            BattleFactoryRentalEntry entry = this.selection.offeredRentals().get(index);
            boolean selected = this.selectedIndexes.contains(index + 1);
            this.container.setItem(OFFER_START + index, this.createOfferStack(index + 1, entry, selected));
        }

        // Each pick is shown with its 1-based place in the pick order, not its offer number.
        for (int index = 0; index < this.selectedIndexes.size(); index++) {
            BattleFactoryRentalEntry entry = this.selection.offeredRentals().get(this.selectedIndexes.get(index) - 1);
            this.container.setItem(SELECTED_START + index, this.createSelectedStack(index + 1, entry));
        }

        ItemStack confirm = new ItemStack(Items.LIME_CONCRETE);
        confirm.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.confirm_rentals"));
        this.container.setItem(CONFIRM_SLOT, confirm);

        ItemStack cancel = new ItemStack(Items.BARRIER);
        cancel.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.cancel"));
        this.container.setItem(CANCEL_SLOT, cancel);

        ItemStack info = new ItemStack(Items.BOOK);
        // The info text is given the selection's battleLevel as a format argument.
        info.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.info.select_rentals", this.selection.battleLevel()));
        this.container.setItem(INFO_SLOT, info);

        this.broadcastChanges();
    }

    private ItemStack createOfferStack(int displayIndex, BattleFactoryRentalEntry entry, boolean selected) {
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        Component suffix = selected ? Component.translatable("battle_factory.selected.tag") : Component.empty();
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "battle_factory.selected.offer",
                displayIndex,
                ConfiguredPokemonFactory.createDisplayLabel(entry),
                suffix));
        return stack;
    }

    /**
     * Unlike offer stacks, these carry no suffix, only the pick position and the entry label.
     */
    private ItemStack createSelectedStack(int displayIndex, BattleFactoryRentalEntry entry) {
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "battle_factory.selected.slot",
                displayIndex,
                ConfiguredPokemonFactory.createDisplayLabel(entry)));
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
