/*
 * Entry counter that starts a Lv.50 or Lv.100 challenge, or resumes a suspended one. A level
 * button asks the session manager for a new session at that level and opens BattleFactoryMenu on
 * it. The resume button, when a checkpoint exists, asks for the resumed session and opens
 * BattleFactoryOptionsMenu. Only the manager is held here; sessions are made at click time and
 * captured by the next menu's factory lambda.
 */
package jp.fenvinia.testmod.battlefactory.gui;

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
import net.minecraft.class_747;
import net.minecraft.class_9334;

/**
 * Lv.50／Lv.100 挑戦の開始と中断中の挑戦の再開を選ぶ入口メニュー。
 */
public final class BattleFactoryStartMenu extends class_1703 {
    /**
     * Buttons sit in row 1 at columns 2, 4 and 6. The ids equal container indexes because the grid
     * slots are added first.
     */
    private static final int LEVEL_50_SLOT = 11;
    private static final int RESUME_SLOT = 13;
    private static final int LEVEL_100_SLOT = 15;

    private final class_1277 container = new class_1277(27);
    private final BattleFactorySessionManager sessionManager;
    /**
     * Must be a server player, because refreshDisplay casts it to class_3222 while the constructor
     * runs.
     */
    private final class_1657 player;

    public BattleFactoryStartMenu(int syncId, class_1661 inventory, BattleFactorySessionManager sessionManager) {
        super(class_3917.field_17326, syncId);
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
        // Non-server players return here, before the base handler, so none of their clicks,
        // inventory ones included, do anything.
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }

        // The level is passed on unchanged as the new session's battle level.
        if (slotId == LEVEL_50_SLOT) {
            this.openRentalMenu(serverPlayer, 50);
            return;
        }
        if (slotId == RESUME_SLOT) {
            this.resumeChallenge(serverPlayer);
            return;
        }
        if (slotId == LEVEL_100_SLOT) {
            this.openRentalMenu(serverPlayer, 100);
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

        class_1799 level50 = new class_1799(class_1802.field_8371);
        level50.method_57379(class_9334.field_49631, class_2561.method_43470("Start Lv.50 Challenge"));
        this.container.method_5447(LEVEL_50_SLOT, level50);

        class_1799 level100 = new class_1799(class_1802.field_22022);
        level100.method_57379(class_9334.field_49631, class_2561.method_43470("Start Lv.100 Challenge"));
        this.container.method_5447(LEVEL_100_SLOT, level100);

        // The item and the label follow hasCheckpoint at drawing time. The grid is not redrawn
        // later, so the resume click checks again.
        class_1799 resume = new class_1799(sessionManager.hasCheckpoint((class_3222) this.player) ? class_1802.field_38747 : class_1802.field_8298);
        resume.method_57379(
            class_9334.field_49631,
            class_2561.method_43470(
                sessionManager.hasCheckpoint((class_3222) this.player)
                    ? "Resume Suspended Challenge"
                    : "No Suspended Challenge"
            )
        );
        this.container.method_5447(RESUME_SLOT, resume);
        this.method_7623();
    }

    /**
     * The session is created before the menu opens, and the lambda captures it so the rental
     * picker works on that session. The title carries the level, such as "Battle Factory Lv.100".
     */
    private void openRentalMenu(class_3222 player, int battleLevel) {
        BattleFactorySession session = sessionManager.createSession(player, battleLevel);
        player.method_17355(new class_747(
            (syncId, inventory, menuPlayer) -> new BattleFactoryMenu(syncId, inventory, session, sessionManager),
            class_2561.method_43470("Battle Factory Lv." + battleLevel)
        ));
    }

    private void resumeChallenge(class_3222 player) {
        // Without a checkpoint the message is sent and no session or menu is opened.
        if (!sessionManager.hasCheckpoint(player)) {
            player.method_7353(class_2561.method_43470("No suspended Battle Factory challenge is available."), true);
            return;
        }

        // The resumed session opens BattleFactoryOptionsMenu rather than the rental picker, so
        // play goes on from the continue, swap or end choice.
        BattleFactorySession session = sessionManager.resumeSession(player);
        player.method_17355(new class_747(
            (syncId, inventory, menuPlayer) -> new BattleFactoryOptionsMenu(syncId, inventory, session, sessionManager),
            class_2561.method_43470("Battle Factory Counter")
        ));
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
