/*
 * Answers, for one or more server players, whether a Battle Factory, Battle Tower or Battle Rogue
 * session is open and whether the PC command should be refused, and sends the translated refusal
 * message. Each check reads the three global session managers directly, so results follow their
 * current state.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSession;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSession;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BattleFactoryCommandGuard {

    private static final Component PC_BLOCKED_MESSAGE = Component.translatable("battle_factory.message.pc_blocked");

    private BattleFactoryCommandGuard() {
    }

    /**
     * A null player counts as not in a challenge; a session from any one of the three managers is
     * enough to return true.
     */
    public static boolean isChallengeActive(ServerPlayer player) {
        return player != null
                && (CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSession(player) != null
                || CobblemonBattlePlus.BATTLE_TOWER_SESSIONS.getSession(player) != null
                || CobblemonBattlePlus.BATTLE_ROGUE_SESSIONS.getSession(player) != null);
    }

    /**
     * Narrower than isChallengeActive: an open session blocks the PC only once its rental,
     * selected or rogue party has been applied. Checks run factory, then tower, then rogue,
     * stopping at the first match.
     */
    public static boolean isPcCommandBlocked(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        BattleFactorySession factorySession = CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSession(player);
        if (factorySession != null && factorySession.isRentalPartyApplied()) {
            return true;
        }

        BattleTowerSession towerSession = CobblemonBattlePlus.BATTLE_TOWER_SESSIONS.getSession(player);
        if (towerSession != null && towerSession.isSelectedPartyApplied()) {
            return true;
        }

        BattleRogueSession rogueSession = CobblemonBattlePlus.BATTLE_ROGUE_SESSIONS.getSession(player);
        return rogueSession != null && rogueSession.isRoguePartyApplied();
    }

    /**
     * Stops at the first active player; a call with no players returns false, and null entries
     * count as inactive.
     */
    public static boolean isAnyChallengeActive(ServerPlayer... players) {
        for (ServerPlayer player : players) {
            if (isChallengeActive(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same short-circuit as isAnyChallengeActive, but using the narrower party-applied test.
     */
    public static boolean isAnyPcCommandBlocked(ServerPlayer... players) {
        for (ServerPlayer player : players) {
            if (isPcCommandBlocked(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a null player, so callers can pass a possibly missing player without
     * checking.
     */
    public static void sendPcBlocked(ServerPlayer player) {
        if (player != null) {
            player.sendSystemMessage(PC_BLOCKED_MESSAGE);
        }
    }
}
