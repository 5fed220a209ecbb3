/*
 * Static checks that let PC storage commands be refused while a player has a Battle Factory
 * session, plus the message sent on refusal; a null player counts as having no challenge and
 * receives nothing.
 */
package jp.fenvinia.testmod.battlefactory;

import jp.fenvinia.testmod.Testmod;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class BattleFactoryCommandGuard {
    private static final class_2561 PC_BLOCKED_MESSAGE = class_2561.method_43470("You cannot use PC storage commands while a Battle Factory challenge is active.");

    private BattleFactoryCommandGuard() {
    }

    public static boolean isChallengeActive(class_3222 player) {
        return player != null && Testmod.BATTLE_FACTORY_SESSIONS.getSession(player) != null;
    }

    /**
     * True if any given player has a session; an empty argument list returns false.
     */
    public static boolean isAnyChallengeActive(class_3222... players) {
        for (class_3222 player : players) {
            if (isChallengeActive(player)) {
                return true;
            }
        }
        return false;
    }

    public static void sendPcBlocked(class_3222 player) {
        if (player != null) {
            player.method_43496(PC_BLOCKED_MESSAGE);
        }
    }
}
