/*
 * Lets the player swap one Pokemon from the current opponent's party for one of their own rentals.
 * The constructor lays out a locked 27-slot grid above the player's inventory. Each click on an
 * opponent or rental slot only records an index and redraws the whole grid through refreshDisplay.
 * Confirm needs a server player and both indexes set, then passes the pair to the session
 * manager's applyExchange and calls method_7346.
 */
package jp.fenvinia.testmod.battlefactory.gui;

import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.testmod.battlefactory.pokemon.BattleFactoryPokemonFactory;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySession;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySessionManager;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_9334;

public final class BattleFactoryExchangeMenu extends class_1703 {
    /**
     * Ids are grid positions (id = column + row * 9). Opponents fill row 0, columns 0–2, and
     * rentals fill row 1, columns 0–2. Confirm and Cancel sit at row 1, columns 4 and 6, and the
     * info item at row 2, column 4.
     */
    private static final int OPPONENT_START = 0;
    private static final int OPPONENT_END = 2;
    private static final int RENTAL_START = 9;
    private static final int RENTAL_END = 11;
    private static final int INFO_SLOT = 22;
    private static final int CONFIRM_SLOT = 13;
    private static final int CANCEL_SLOT = 15;

    private final class_1277 container = new class_1277(27);
    private final BattleFactorySession session;
    private final BattleFactorySessionManager sessionManager;
    private final class_1657 player;
    /**
     * Zero-based party indexes, null until that row is clicked. A later click replaces the value;
     * none clears it.
     */
    private Integer selectedOpponentIndex;
    private Integer selectedRentalIndex;

    public BattleFactoryExchangeMenu(
        int syncId,
        class_1661 inventory,
        BattleFactorySession session,
        BattleFactorySessionManager sessionManager
    ) {
        super(class_3917.field_17326, syncId);
        this.session = session;
        this.sessionManager = sessionManager;
        this.player = inventory.field_7546;

        // Grid slots are added first so that menu ids 0–26 equal container indexes, which the slot
        // constants rely on. Column 4, row 1 lands at (80, 36).
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                int slotIndex = column + row * 9;
                this.method_7621(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }

        // Main inventory follows as menu ids 27–53 over inventory indexes 9–35. The hotbar comes
        // after as ids 54–62 over indexes 0–8.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.method_7621(new class_1735(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.method_7621(new class_1735(inventory, column, 8 + column * 18, 142));
        }

        this.refreshDisplay();
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {
        // The index comes from the slot position alone; slot 2 gives opponent index 2, and slot 10
        // gives rental index 1.
        if (slotId >= OPPONENT_START && slotId <= OPPONENT_END) {
            this.selectedOpponentIndex = slotId - OPPONENT_START;
            this.refreshDisplay();
            return;
        }
        if (slotId >= RENTAL_START && slotId <= RENTAL_END) {
            this.selectedRentalIndex = slotId - RENTAL_START;
            this.refreshDisplay();
            return;
        }
        if (slotId == CONFIRM_SLOT) {
            this.confirmSelection();
            return;
        }
        // Cancel applies nothing and only calls method_7346, and only when the clicker is a server
        // player.
        if (slotId == CANCEL_SLOT) {
            if (player instanceof class_3222 serverPlayer) {
                serverPlayer.method_7346();
            }
            return;
        }
        // Other grid slots and the player's own inventory go to the base handler, where LockedSlot
        // keeps the display items in place.
        super.method_7593(slotId, button, clickType, player);
    }

    /**
     * Returns the same constant for every index, so shift-clicks move nothing here.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    /**
     * A failed check returns before the manager is called, leaving the menu open with its
     * selection.
     */
    private void confirmSelection() {
        if (!(this.player instanceof class_3222 serverPlayer)) {
            return;
        }
        if (this.selectedOpponentIndex == null || this.selectedRentalIndex == null) {
            this.player.method_7353(class_2561.method_43470("Select one opposing Pokemon and one rental Pokemon."), true);
            return;
        }

        // Opponent index first, rental index second, both zero-based.
        this.sessionManager.applyExchange(serverPlayer, this.selectedOpponentIndex, this.selectedRentalIndex);
        serverPlayer.method_7346();
    }

    private void refreshDisplay() {
        this.container.method_5448();

        // Caps the row at three entries. The bound compares the index with OPPONENT_END directly,
        // which works only because OPPONENT_START is 0.
        for (int index = 0; index < session.currentOpponentParty().size() && index <= OPPONENT_END; ++index) {
            BattleFactoryRentalEntry entry = session.currentOpponentParty().get(index);
            this.container.method_5447(OPPONENT_START + index, this.createOpponentStack(index, entry));
        }

        for (int index = 0; index < session.rentedParty().size() && index <= RENTAL_END - RENTAL_START; ++index) {
            BattleFactoryRentalEntry entry = session.rentedParty().get(index);
            this.container.method_5447(RENTAL_START + index, this.createRentalStack(index, entry));
        }

        class_1799 confirm = new class_1799(class_1802.field_8839);
        confirm.method_57379(class_9334.field_49631, class_2561.method_43470("Confirm Swap"));
        this.container.method_5447(CONFIRM_SLOT, confirm);

        class_1799 cancel = new class_1799(class_1802.field_8077);
        cancel.method_57379(class_9334.field_49631, class_2561.method_43470("Keep Current Party"));
        this.container.method_5447(CANCEL_SLOT, cancel);

        class_1799 info = new class_1799(class_1802.field_8529);
        info.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Pick 1 opponent Pokemon and 1 rental Pokemon to replace")
        );
        this.container.method_5447(INFO_SLOT, info);
        this.method_7623();
    }

    /**
     * Labels are one-based, so index 1 reads "Opponent 2: …". The null check must come first:
     * comparing a null Integer with an int would unbox it and throw.
     */
    private class_1799 createOpponentStack(int index, BattleFactoryRentalEntry entry) {
        class_1799 stack = BattleFactoryPokemonFactory.createPreviewStack(entry);
        String suffix = this.selectedOpponentIndex != null && this.selectedOpponentIndex == index ? " [Take]" : "";
        stack.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Opponent " + (index + 1) + ": " + entry.displayLabel() + suffix)
        );
        return stack;
    }

    /**
     * Index 0, when selected, reads "Your 1: <label> [Replace]".
     */
    private class_1799 createRentalStack(int index, BattleFactoryRentalEntry entry) {
        class_1799 stack = BattleFactoryPokemonFactory.createPreviewStack(entry);
        String suffix = this.selectedRentalIndex != null && this.selectedRentalIndex == index ? " [Replace]" : "";
        stack.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Your " + (index + 1) + ": " + entry.displayLabel() + suffix)
        );
        return stack;
    }

    /**
     * Grid slot whose place and take checks both answer false.
     */
    private static final class LockedSlot extends class_1735 {
        LockedSlot(class_1277 container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return false;
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return false;
        }
    }
}
