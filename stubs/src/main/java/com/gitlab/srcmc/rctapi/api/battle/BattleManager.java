// Stand-in for RCT API (battles), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Starts battles between players and registered NPC trainers. The battle is registered in
 * Cobblemon's BattleRegistry and each side's leading Pokémon are sent out next to their trainer.
 */
public class BattleManager {
    /** How far in front of its trainer (toward the other side) a sent-out Pokémon stands. */
    private static final double SEND_OUT_DISTANCE = 2.0D;

    private final TrainerRegistry trainerRegistry;

    public BattleManager(TrainerRegistry trainerRegistry) {
        this.trainerRegistry = trainerRegistry;
    }

    /**
     * Returns the new battle's id, or null when a participant is already in a battle, a trainer is
     * not registered here, or a side has no Pokémon able to battle.
     */
    public UUID startBattle(List<TrainerPlayer> players, List<TrainerNPC> npcs, BattleFormatProvider formatProvider, BattleRules rules) {
        if (players.isEmpty() && npcs.isEmpty()) {
            return null;
        }
        BattleFormat format = formatProvider.getCobblemonBattleFormat();
        RegistryAccess registryAccess = RegistryAccess.BUILTIN;

        List<BattleActor> playerSide = new ArrayList<>();
        for (TrainerPlayer trainer : players) {
            ServerPlayer player = trainer.getPlayer();
            if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
                return null;
            }
            List<BattlePokemon> team = playerTeam(player, format, rules, registryAccess);
            if (team.isEmpty()) {
                return null;
            }
            playerSide.add(new PlayerBattleActor(player, team));
        }

        List<BattleActor> npcSide = new ArrayList<>();
        for (TrainerNPC trainer : npcs) {
            // Only trainers registered with this API instance can battle.
            if (this.trainerRegistry.getById(trainer.getId()) != trainer) {
                return null;
            }
            LivingEntity entity = trainer.getEntity();
            UUID actorId = entity != null
                    ? entity.getUUID()
                    : UUID.nameUUIDFromBytes(("rctapi:" + trainer.getId()).getBytes(StandardCharsets.UTF_8));
            if (BattleRegistry.getBattleByParticipant(actorId) != null) {
                return null;
            }
            TrainerModel model = trainer.getModel();
            List<BattlePokemon> team = new ArrayList<>();
            for (PokemonModel member : model.getTeam()) {
                Pokemon pokemon = member.createPokemon(registryAccess);
                team.add(new BattlePokemon(pokemon, pokemon));
            }
            if (team.isEmpty()) {
                return null;
            }
            npcSide.add(new NPCBattleActor(actorId, entity, team));
        }
        if (playerSide.isEmpty() && npcSide.isEmpty()) {
            return null;
        }

        PokemonBattle battle = new PokemonBattle(format, playerSide, npcSide);
        BattleRegistry.register(battle);
        int slots = format.getBattleType().slotsPerActor();
        LivingEntity npcFocus = npcSide.isEmpty() ? null : ((NPCBattleActor) npcSide.get(0)).getEntity();
        LivingEntity playerFocus = playerSide.isEmpty() ? null : ((PlayerBattleActor) playerSide.get(0)).getEntity();
        for (BattleActor actor : playerSide) {
            sendOut(actor, ((PlayerBattleActor) actor).getEntity(), npcFocus, slots);
        }
        for (BattleActor actor : npcSide) {
            sendOut(actor, ((NPCBattleActor) actor).getEntity(), playerFocus, slots);
        }
        return battle.getBattleId();
    }

    /** Battle copies of the party members that can still fight, at the format's level when the rules say so. */
    private static List<BattlePokemon> playerTeam(ServerPlayer player, BattleFormat format, BattleRules rules, RegistryAccess registryAccess) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<BattlePokemon> team = new ArrayList<>();
        for (int slot = 0; slot < party.size(); slot++) {
            Pokemon original = party.get(slot);
            if (original == null || original.isFainted()) {
                continue;
            }
            Pokemon copy = original.clone(true, registryAccess);
            if (rules.isAdjustPlayerLevels() && format.getAdjustLevel() > 0) {
                copy.setLevel(format.getAdjustLevel());
                copy.heal();
            }
            team.add(new BattlePokemon(original, copy));
        }
        return team;
    }

    /**
     * Sends the actor's first Pokémon (one per slot of the format) out as entities between its
     * trainer and the opposing trainer. Each gets the default post-battle operation: recall.
     */
    private static void sendOut(BattleActor actor, LivingEntity trainer, LivingEntity opponent, int slots) {
        if (trainer == null || trainer.level() == null) {
            return;
        }
        double dirX = 1.0D;
        double dirZ = 0.0D;
        if (opponent != null) {
            double dx = opponent.getX() - trainer.getX();
            double dz = opponent.getZ() - trainer.getZ();
            double length = Math.sqrt(dx * dx + dz * dz);
            if (length > 1.0E-4D) {
                dirX = dx / length;
                dirZ = dz / length;
            }
        }
        int sent = 0;
        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
            if (sent >= slots) {
                break;
            }
            Pokemon pokemon = battlePokemon.getEffectedPokemon();
            PokemonEntity entity = new PokemonEntity(trainer.level(), pokemon);
            // Several slots stand side by side, perpendicular to the line between the trainers.
            double side = (sent - (slots - 1) / 2.0D) * 1.5D;
            double x = trainer.getX() + dirX * SEND_OUT_DISTANCE - dirZ * side;
            double z = trainer.getZ() + dirZ * SEND_OUT_DISTANCE + dirX * side;
            float yaw = (float) (Math.toDegrees(Math.atan2(dirZ, dirX)) - 90.0D);
            entity.moveTo(x, trainer.getY(), z, yaw, 0.0F);
            entity.setOwnerEntity(trainer);
            trainer.level().addFreshEntity(entity);
            pokemon.setEntity(entity);
            battlePokemon.getPostBattleEntityOperations().add(sentOut -> {
                sentOut.recallWithAnimation();
                return Unit.INSTANCE;
            });
            sent++;
        }
    }
}
