/*
 * Server-side 9x3 menu where the player picks exactly three of their six Cobblemon party members
 * for a battle tower challenge at a fixed mode and level. Display slots 10–12 and 14–16 mirror
 * party positions 1–6. Clicking one toggles its 1-based position in `selectedSlots` and redraws
 * the grid from the live party. Confirm passes a copy of the selection to
 * `sessionManager.startSession`, closes the menu and starts the next battle. Any
 * `IllegalArgumentException` or `IllegalStateException` from those steps becomes an action-bar
 * message instead. Cancel just closes the menu, and a book in slot 22 shows the mode and level.
 */
package jp.fenvinia.cobblemonbattleplus.battletower.gui;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerBattleService;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerMode;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSessionManager;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;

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

public final class BattleTowerPartyMenu extends AbstractContainerMenu {
    private static final net.minecraft.sounds.SoundEvent CLICK_SOUND = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));

    /**
     * `PARTY_SLOTS[i]` is the display slot for party index `i`. Slot 13 is skipped, leaving a gap
     * between the two groups of three; for example, index 3 maps to slot 14.
     */
    private static final int[] PARTY_SLOTS = {10, 11, 12, 14, 15, 16};
    private static final int CONFIRM_SLOT = 21;
    private static final int CANCEL_SLOT = 23;
    /**
     * Shows the mode and level as a label only; clicks on it go to default handling.
     */
    private static final int INFO_SLOT = 22;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleTowerSessionManager sessionManager;
    /**
     * Captured at construction. `refreshDisplay`, `togglePartySelection` and `playClickSound` use
     * it rather than the player passed to `clicked`.
     */
    private final ServerPlayer player;
    private final BattleTowerMode mode;
    /**
     * A value of 50 picks the level-50 labels; any other value picks the level-100 labels.
     */
    private final int level;
    /**
     * 1-based party positions in the order they were picked. `togglePartySelection` keeps this to
     * at most three distinct entries.
     */
    private final List<Integer> selectedSlots = new ArrayList<>();

    public BattleTowerPartyMenu(int syncId, Inventory playerInventory, BattleTowerSessionManager sessionManager, BattleTowerMode mode, int level) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;
        this.player = (ServerPlayer) playerInventory.player;
        this.mode = mode;
        this.level = level;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slotIndex = column + row * 9;
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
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
        if (!(clickPlayer instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Returns -1 for any slot that is not a party slot, so the checks below handle the
        // buttons.
        int partyIndex = this.partyIndexForSlot(slotId);
        if (partyIndex >= 0) {
            this.togglePartySelection(partyIndex);
            this.playClickSound();
            // Redrawing swaps the entry's label between the selected and normal translation keys.
            this.refreshDisplay();
            return;
        }
        if (slotId == CONFIRM_SLOT) {
            this.playClickSound();
            this.startChallenge(serverPlayer);
            return;
        }
        if (slotId == CANCEL_SLOT) {
            this.playClickSound();
            serverPlayer.closeContainer();
            return;
        }
        super.clicked(slotId, button, clickType, clickPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    private void refreshDisplay() {
        this.container.clearContent();
        // The party is read fresh on every redraw, so the grid follows changes made while the menu
        // is open.
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(this.player);
        for (int index = 0; index < 6; index++) {
            Pokemon pokemon = party.get(index);
            ItemStack stack = pokemon == null ? new ItemStack(Items.GRAY_DYE) : ConfiguredPokemonFactory.createPreviewStack(pokemon);
            if (pokemon == null) {
                // An empty position gets a gray dye whose name carries the 1-based position
                // number.
                stack.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_tower.party.empty", index + 1));
            } else {
                // `index + 1` is autoboxed to `Integer`, matching the stored 1-based values.
                boolean selected = this.selectedSlots.contains(index + 1);
                stack.set(DataComponents.CUSTOM_NAME, Component.translatable(selected ? "battle_tower.party.selected" : "battle_tower.party.entry", index + 1, pokemon.getSpecies().getName(), pokemon.getLevel()));
            }
            this.container.setItem(PARTY_SLOTS[index], stack);
        }
        // Confirm turns lime only at exactly three selections. It can still be clicked otherwise,
        // and `startChallenge` then refuses.
        ItemStack confirm = new ItemStack(this.selectedSlots.size() == 3 ? Items.LIME_CONCRETE : Items.GRAY_DYE);
        confirm.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_tower.button.confirm_party"));
        this.container.setItem(CONFIRM_SLOT, confirm);

        ItemStack cancel = new ItemStack(Items.BARRIER);
        cancel.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.cancel"));
        this.container.setItem(CANCEL_SLOT, cancel);

        ItemStack info = new ItemStack(Items.BOOK);
        // Builds the same title that `BattleTowerStartMenu` gives this menu.
        info.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_tower.title.level", Component.translatable(this.mode == BattleTowerMode.NORMAL ? (this.level == 50 ? "battle_tower.button.normal_50" : "battle_tower.button.normal_100") : (this.level == 50 ? "battle_tower.button.unlimited_50" : "battle_tower.button.unlimited_100"))));
        this.container.setItem(INFO_SLOT, info);
        this.broadcastChanges();
    }

    private void togglePartySelection(int partyIndex) {
        // Selections are stored as 1-based party slot numbers
        int slot = partyIndex + 1;
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(this.player);
        // Empty party positions cannot be selected.
        if (party.get(partyIndex) == null) {
            return;
        }
        if (this.selectedSlots.contains(slot)) {
            // Removes by value, not by index. With `[2, 5]` selected, removing position 2 leaves
            // `[5]`, whereas `remove(int 2)` would throw.
            this.selectedSlots.remove(Integer.valueOf(slot));
            return;
        }
        // A fourth pick is refused with a message and the list is left unchanged.
        if (this.selectedSlots.size() >= 3) {
            this.player.displayClientMessage(Component.translatable("battle_tower.message.select_three_only"), true);
            return;
        }
        this.selectedSlots.add(slot);
    }

    private void startChallenge(ServerPlayer player) {
        if (this.selectedSlots.size() != 3) {
            player.displayClientMessage(Component.translatable("battle_tower.message.select_three_required"), true);
            return;
        }
        try {
            // `List.copyOf` hands over an unmodifiable snapshot, so later toggles cannot change
            // the list the session received.
            this.sessionManager.startSession(player, this.mode, this.level, List.copyOf(this.selectedSlots));
            // The menu is only closed after `startSession` returns. If it throws, the menu stays
            // open and the error is shown.
            player.closeContainer();
            BattleTowerBattleService.startNextBattle(player, this.sessionManager);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            player.displayClientMessage(this.resolveError(exception), true);
        }
    }

    private Component resolveError(RuntimeException exception) {
        // Two exact messages map to translated texts. Any other message is shown as literal text.
        if ("Selected Pokemon is banned".equals(exception.getMessage())) {
            return Component.translatable("battle_tower.message.banned_pokemon");
        }
        if ("Unlimited mode is locked".equals(exception.getMessage())) {
            return Component.translatable("battle_tower.message.unlimited_locked");
        }
        return Component.literal(exception.getMessage());
    }

    private void playClickSound() {
        this.player.playNotifySound(CLICK_SOUND, net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.0F);
    }

    private int partyIndexForSlot(int slotId) {
        // Linear scan of the six entries; returns the matching party index.
        for (int index = 0; index < PARTY_SLOTS.length; index++) {
            if (PARTY_SLOTS[index] == slotId) {
                return index;
            }
        }
        return -1;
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
