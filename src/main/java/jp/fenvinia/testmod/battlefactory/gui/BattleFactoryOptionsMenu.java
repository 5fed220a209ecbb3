/*
 * Offers three choices between battles: continue to the next battle, open the exchange menu when
 * the session has a swap pending, or end the challenge. The grid is drawn once in the constructor,
 * so the swap button shows the session's state at opening. The swap click itself checks
 * isExchangePending again. Clicks from anything but a server player are ignored.
 */
package jp.fenvinia.testmod.battlefactory.gui;

import jp.fenvinia.testmod.battlefactory.battle.BattleFactoryBattleService;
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
 * 次バトルへの進行・パーティ交換・挑戦終了を選ぶGUI。
 */
public final class BattleFactoryOptionsMenu extends class_1703 {
    /**
     * Buttons sit in row 1 at columns 2, 4 and 6. The grid slots are added before the inventory,
     * so these ids equal container indexes.
     */
    private static final int CONTINUE_SLOT = 11;
    private static final int SWAP_SLOT = 13;
    private static final int END_SLOT = 15;

    private final class_1277 container = new class_1277(27);
    private final BattleFactorySession session;
    private final BattleFactorySessionManager sessionManager;
    private final class_1657 player;

    public BattleFactoryOptionsMenu(int syncId, class_1661 inventory, BattleFactorySession session, BattleFactorySessionManager sessionManager) {
        super(class_3917.field_17326, syncId);
        this.session = session;
        this.sessionManager = sessionManager;
        this.player = inventory.field_7546;

        // Grid slot position is x = 8 + column * 18, y = 18 + row * 18. The main inventory (menu
        // ids 27–53) and hotbar (54–62) follow.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                int slotIndex = column + row * 9;
                this.method_7621(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }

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
        // This returns before the base handler, so a non-server player's click has no effect, even
        // in their own inventory.
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }

        // The screen is closed before startNextBattle is called.
        if (slotId == CONTINUE_SLOT) {
            serverPlayer.method_7346();
            // 次の対戦へ進む。
            BattleFactoryBattleService.startNextBattle(serverPlayer, sessionManager);
            return;
        }
        if (slotId == SWAP_SLOT) {
            // Checked again at click time because the drawn button is not redrawn after
            // construction.
            if (!session.isExchangePending()) {
                player.method_7353(class_2561.method_43470("No exchange is currently available."), true);
                return;
            }
            // パーティ交換メニューを開く。
            serverPlayer.method_7346();
            // The counter is closed first, then the manager opens the exchange menu for this same
            // session.
            sessionManager.openExchangeMenu(serverPlayer, session);
            return;
        }
        if (slotId == END_SLOT) {
            // The session ends before method_7346 is called and the message is sent.
            sessionManager.endSession(serverPlayer);
            serverPlayer.method_7346();
            player.method_7353(class_2561.method_43470("Battle Factory challenge ended."), false);
            return;
        }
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

    private void refreshDisplay() {
        this.container.method_5448();

        class_1799 continueItem = new class_1799(class_1802.field_8839);
        continueItem.method_57379(class_9334.field_49631, class_2561.method_43470("Continue Battle"));
        this.container.method_5447(CONTINUE_SLOT, continueItem);

        // Both the item and the label follow isExchangePending at drawing time.
        class_1799 swapItem = new class_1799(session.isExchangePending() ? class_1802.field_8448 : class_1802.field_8298);
        swapItem.method_57379(class_9334.field_49631, class_2561.method_43470(session.isExchangePending() ? "Change Rental Party" : "No Swap Available"));
        this.container.method_5447(SWAP_SLOT, swapItem);

        class_1799 endItem = new class_1799(class_1802.field_8077);
        endItem.method_57379(class_9334.field_49631, class_2561.method_43470("End Challenge"));
        this.container.method_5447(END_SLOT, endItem);
        this.method_7623();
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
