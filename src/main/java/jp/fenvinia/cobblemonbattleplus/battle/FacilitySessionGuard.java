/*
 * Stops a player from entering one battle facility while they hold a session in another, by
 * checking the shared session registries for the factory, tower and rogue facilities. The facility
 * the caller names skips its own check, so this guard does not block entering that same facility
 * again.
 */
package jp.fenvinia.cobblemonbattleplus.battle;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;

import net.minecraft.server.level.ServerPlayer;

public final class FacilitySessionGuard {
    public static final String BATTLE_FACTORY = "battle_factory";
    public static final String BATTLE_TOWER = "battle_tower";
    public static final String BATTLE_ROGUE = "battle_rogue";

    private FacilitySessionGuard() {
    }

    /**
     * Throws IllegalStateException at the first conflict. For the factory, a pending selection
     * counts as well as a session, so a tower request made during factory selection fails.
     */
    public static void ensureNoOtherFacilitySession(ServerPlayer player, String facilityId) {
        if (!BATTLE_FACTORY.equals(facilityId)
                && (CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSession(player) != null
                || CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSelection(player) != null)) {
            throw new IllegalStateException("Another battle facility session is active");
        }

        if (!BATTLE_TOWER.equals(facilityId)
                && CobblemonBattlePlus.BATTLE_TOWER_SESSIONS.getSession(player) != null) {
            throw new IllegalStateException("Another battle facility session is active");
        }

        if (!BATTLE_ROGUE.equals(facilityId)
                && CobblemonBattlePlus.BATTLE_ROGUE_SESSIONS.getSession(player) != null) {
            throw new IllegalStateException("Another battle facility session is active");
        }
    }
}
