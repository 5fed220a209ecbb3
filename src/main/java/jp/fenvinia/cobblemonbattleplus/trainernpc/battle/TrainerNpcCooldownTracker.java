/*
 * Keeps cooldown expiry times in epoch milliseconds for each player-NPC pair in a concurrent map.
 * Expired entries are removed lazily when queried. A non-positive cooldown clears the pair.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.battle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TrainerNpcCooldownTracker {
	private static final Map<Key, Long> COOLDOWNS = new ConcurrentHashMap<>();

	private TrainerNpcCooldownTracker() {
	}

	public static long getRemainingSeconds(UUID playerId, UUID npcId) {
		Key key = new Key(playerId, npcId);
		Long expiresAt = COOLDOWNS.get(key);
		if (expiresAt == null) {
			return 0L;
		}

		long remainingMillis = expiresAt - System.currentTimeMillis();
		if (remainingMillis <= 0L) {
			// The two-argument remove deletes only if the stored expiry is still this one, so a
			// cooldown set meanwhile survives.
			COOLDOWNS.remove(key, expiresAt);
			return 0L;
		}

		// Rounds up to whole seconds: 1001 ms left reports 2, and 1000 ms reports 1.
		return (remainingMillis + 999L) / 1000L;
	}

	public static void setCooldown(UUID playerId, UUID npcId, int cooldownSeconds) {
		Key key = new Key(playerId, npcId);
		if (cooldownSeconds <= 0) {
			COOLDOWNS.remove(key);
			return;
		}

		// Multiplying by `1000L` widens to long, so large second counts do not overflow int.
		COOLDOWNS.put(key, System.currentTimeMillis() + cooldownSeconds * 1000L);
	}

	private record Key(UUID playerId, UUID npcId) {
	}
}
