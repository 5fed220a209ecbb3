// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The open battles by id. A battle is registered when it starts and unregistered when it ends. */
public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = new LinkedHashMap<>();

    private BattleRegistry() {
    }

    public static synchronized void register(PokemonBattle battle) {
        BATTLES.put(battle.getBattleId(), battle);
    }

    public static synchronized PokemonBattle unregister(UUID battleId) {
        return BATTLES.remove(battleId);
    }

    public static synchronized PokemonBattle getBattle(UUID battleId) {
        return battleId == null ? null : BATTLES.get(battleId);
    }

    /** The open battle that has the player (or entity with that UUID) as an actor, or null. */
    public static synchronized PokemonBattle getBattleByParticipant(UUID participantId) {
        for (PokemonBattle battle : BATTLES.values()) {
            for (BattleActor actor : battle.getActors()) {
                if (actor.getUuid().equals(participantId)) {
                    return battle;
                }
            }
        }
        return null;
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipant(player.getUUID());
    }
}
