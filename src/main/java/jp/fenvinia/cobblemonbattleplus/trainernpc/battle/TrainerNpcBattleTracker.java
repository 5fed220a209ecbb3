/*
 * Tracks which NPC UUIDs are in a battle, in a concurrent set. `tryMarkBattling` returns false
 * when the id is already present, which gives one battle per NPC.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.battle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TrainerNpcBattleTracker {
	private static final Set<UUID> BATTLING_NPCS = ConcurrentHashMap.newKeySet();

	private TrainerNpcBattleTracker() {
	}

	public static boolean tryMarkBattling(UUID npcId) {
		return BATTLING_NPCS.add(npcId);
	}

	public static void clearBattling(UUID npcId) {
		BATTLING_NPCS.remove(npcId);
	}

	public static boolean isBattling(UUID npcId) {
		return BATTLING_NPCS.contains(npcId);
	}
}
