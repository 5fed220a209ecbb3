/*
 * Marks rapid repeat clicks: stores the last click time for each (player, NPC) pair in a
 * concurrent map and reports a click as a duplicate when it comes less than 500 ms after the
 * previous one.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.npc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TrainerNpcInteractionTracker {
    private static final long DUPLICATE_WINDOW_MILLIS = 500L;
    private static final Map<Key, Long> LAST_INTERACTIONS = new ConcurrentHashMap<>();

    private TrainerNpcInteractionTracker() {
    }

    public static boolean shouldIgnore(UUID playerId, UUID npcId) {
        Key key = new Key(playerId, npcId);
        long now = System.currentTimeMillis();
        // The new time is stored even when the click is ignored. For example, clicks at 0, 400 and
        // 800 ms: the second and third are both ignored, because each is within 500 ms of the one
        // before.
        Long previous = LAST_INTERACTIONS.put(key, now);
        return previous != null && now - previous < DUPLICATE_WINDOW_MILLIS;
    }

    private record Key(UUID playerId, UUID npcId) {
    }
}
