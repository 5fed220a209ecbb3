/*
 * Client-side map from entity UUID to texture resource string, held in a ConcurrentHashMap so that
 * different threads can read and write it.
 */
package jp.fenvinia.cobblemonbattleplus.npc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TrainerNpcTextureClientCache {
    private static final Map<UUID, String> TEXTURES = new ConcurrentHashMap<>();

    private TrainerNpcTextureClientCache() {
    }

    /**
     * A null or blank value removes the entry instead of storing it.
     */
    public static void put(UUID entityUuid, String textureResource) {
        if (textureResource == null || textureResource.isBlank()) {
            TEXTURES.remove(entityUuid);
            return;
        }
        TEXTURES.put(entityUuid, textureResource);
    }

    /**
     * Unknown entities get an empty string rather than null.
     */
    public static String get(UUID entityUuid) {
        return TEXTURES.getOrDefault(entityUuid, "");
    }

    public static void clear() {
        TEXTURES.clear();
    }
}
