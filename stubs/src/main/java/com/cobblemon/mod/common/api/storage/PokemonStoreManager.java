// Stand-in for Cobblemon (storage access), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Each player's party and PC, made on first use and kept in memory for the server's life. */
public class PokemonStoreManager {
    /**
     * Never saved to disk, unlike Cobblemon, which persists stores through factories.
     */
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        return getParty(player.getUUID());
    }

    public PlayerPartyStore getParty(UUID playerUuid) {
        return parties.computeIfAbsent(playerUuid, PlayerPartyStore::new);
    }

    public PCStore getPC(ServerPlayer player) {
        return getPC(player.getUUID());
    }

    public PCStore getPC(UUID playerUuid) {
        return pcs.computeIfAbsent(playerUuid, uuid -> new PCStore());
    }
}
