/*
 * Lets the player pick exactly three of up to six offered rentals. The picks are stored in the
 * session and then BattleFactoryBattleService.startNextBattle is called. Picks are kept as a
 * sorted list of one-based offer numbers, and each offer click toggles a number and redraws the
 * grid. Confirm then calls chooseInitialPartyEntries, applyRentalParty, method_7346 and
 * startNextBattle, in that order.
 */
package jp.fenvinia.testmod.battlefactory.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.fenvinia.testmod.battlefactory.battle.BattleFactoryBattleService;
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

/**
 * レンタル3匹選択用のメニューGUI。
 */
public final class BattleFactoryMenu extends class_1703 {
    /**
     * Offers fill row 0, ids 0–5, and the chosen three are echoed at ids 9–11 in row 1. Confirm,
     * Cancel and the info item sit at 13, 15 and 22. These ids equal container indexes because the
     * grid slots are added before the inventory.
     */
    private static final int OFFER_START = 0;
    private static final int OFFER_END = 5;
    private static final int SELECTED_START = 9;
    private static final int CONFIRM_SLOT = 13;
    private static final int CANCEL_SLOT = 15;
    private static final int INFO_SLOT = 22;

    private final class_1277 container = new class_1277(27);
    private final BattleFactorySession session;
    private final BattleFactorySessionManager sessionManager;
    /**
     * One-based offer numbers, kept in ascending order and never more than three.
     */
    private final List<Integer> selectedIndexes = new ArrayList<>();
    private final class_1657 player;

    public BattleFactoryMenu(int syncId, class_1661 inventory, BattleFactorySession session, BattleFactorySessionManager sessionManager) {
        super(class_3917.field_17326, syncId);
        this.session = session;
        this.sessionManager = sessionManager;
        this.player = inventory.field_7546;

        // Grid slot position is x = 8 + column * 18, y = 18 + row * 18, so id 13 (row 1, column 4)
        // sits at (80, 36).
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                int slotIndex = column + row * 9;
                this.method_7621(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }

        // Main inventory takes menu ids 27–53 over inventory indexes 9–35, and the hotbar follows
        // as ids 54–62 over indexes 0–8.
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
        if (slotId >= OFFER_START && slotId <= OFFER_END) {
            // Ids shift to one-based numbers, so clicking id 3 toggles offer 4.
            this.toggleOffer(slotId + 1);
            this.refreshDisplay();
            return;
        }

        if (slotId == CONFIRM_SLOT) {
            this.confirmSelection();
            return;
        }
        if (slotId == CANCEL_SLOT) {
            if (player instanceof class_3222 serverPlayer) {
                serverPlayer.method_7346();
            }
            return;
        }
        // Other grid slots and the player's inventory go to the base handler, where LockedSlot
        // blocks moving the display items.
        super.method_7593(slotId, button, clickType, player);
    }

    /**
     * Returns the same constant for every index, so shift-clicks move nothing.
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
     * A chosen offer is removed even when three are chosen. A new fourth pick is refused with a
     * message and leaves the list unchanged.
     */
    private void toggleOffer(int offerIndex) {
        if (this.selectedIndexes.contains(offerIndex)) {
            // The Integer cast selects remove(Object). A plain int would call remove(int) and drop
            // by position instead, so number 2 would remove the third element.
            this.selectedIndexes.remove((Integer) offerIndex);
            return;
        }
        if (this.selectedIndexes.size() >= 3) {
            this.player.method_7353(class_2561.method_43470("You can only select 3 rentals."), true);
            return;
        }
        this.selectedIndexes.add(offerIndex);
        // Sorting keeps the echo row in offer order: picking 5, then 2, then 4 gives [2, 4, 5],
        // shown at ids 9, 10 and 11.
        this.selectedIndexes.sort(Comparator.naturalOrder());
    }

    /**
     * Either failed check returns before the session manager is called, leaving the menu open.
     */
    private void confirmSelection() {
        if (!(this.player instanceof class_3222 serverPlayer)) {
            return;
        }
        if (this.selectedIndexes.size() != 3) {
            this.player.method_7353(class_2561.method_43470("Select exactly 3 rentals before confirming."), true);
            return;
        }

        // Numbers map back to zero-based offers, so [1, 3, 6] reads entries 0, 2 and 5.
        List<BattleFactoryRentalEntry> selectedEntries = this.selectedIndexes.stream()
            .map(index -> session.offeredRentals().get(index - 1))
            .toList();

        // 選択結果をセッションへ反映する。
        sessionManager.chooseInitialPartyEntries(serverPlayer, selectedEntries);
        // Called only after chooseInitialPartyEntries has received the three entries.
        sessionManager.applyRentalParty(serverPlayer);
        this.player.method_7353(class_2561.method_43470("Rental party applied."), false);
        serverPlayer.method_7346();

        // 選択完了後に次バトルへ遷移する。
        BattleFactoryBattleService.startNextBattle(serverPlayer, sessionManager);
    }

    private void refreshDisplay() {
        this.container.method_5448();

        // Offers beyond the sixth are not shown. A shown offer is marked when its one-based number
        // is in the list.
        for (int index = 0; index < session.offeredRentals().size() && index <= OFFER_END; ++index) {
            BattleFactoryRentalEntry entry = session.offeredRentals().get(index);
            boolean selected = this.selectedIndexes.contains(index + 1);
            this.container.method_5447(OFFER_START + index, this.createOfferStack(index + 1, entry, selected));
        }

        // The i-th pick (from 0) lands in slot 9 + i with label number i + 1.
        for (int index = 0; index < this.selectedIndexes.size(); ++index) {
            BattleFactoryRentalEntry entry = session.offeredRentals().get(this.selectedIndexes.get(index) - 1);
            this.container.method_5447(SELECTED_START + index, this.createSelectedStack(index + 1, entry));
        }

        class_1799 confirm = new class_1799(class_1802.field_8839);
        confirm.method_57379(class_9334.field_49631, class_2561.method_43470("Confirm Rentals"));
        this.container.method_5447(CONFIRM_SLOT, confirm);

        class_1799 cancel = new class_1799(class_1802.field_8077);
        cancel.method_57379(class_9334.field_49631, class_2561.method_43470("Cancel"));
        this.container.method_5447(CANCEL_SLOT, cancel);

        class_1799 info = new class_1799(class_1802.field_8529);
        // Shows the session's level, such as "Select 3 rental Pokemon (Lv.50)".
        info.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Select 3 rental Pokemon (Lv." + session.battleLevel() + ")")
        );
        this.container.method_5447(INFO_SLOT, info);
        this.method_7623();
    }

    /**
     * Here displayIndex is the one-based number, giving labels such as "3. <label> [Selected]".
     */
    private class_1799 createOfferStack(int displayIndex, BattleFactoryRentalEntry entry, boolean selected) {
        class_1799 stack = BattleFactoryPokemonFactory.createPreviewStack(entry);
        String suffix = selected ? " [Selected]" : "";
        stack.method_57379(
            class_9334.field_49631,
            class_2561.method_43470(displayIndex + ". " + entry.displayLabel() + suffix)
        );
        return stack;
    }

    private class_1799 createSelectedStack(int displayIndex, BattleFactoryRentalEntry entry) {
        class_1799 stack = BattleFactoryPokemonFactory.createPreviewStack(entry);
        stack.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Selected " + displayIndex + ": " + entry.displayLabel())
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
