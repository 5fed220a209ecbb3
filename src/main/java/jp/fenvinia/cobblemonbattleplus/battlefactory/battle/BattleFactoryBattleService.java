/*
 * Starts the next Battle Factory battle for a player. It validates the session, applies or heals
 * the rental party, and reserves and teleports to an arena slot when one is set up. It then spawns
 * a stationary NPC holding a randomly chosen party from the tier pool, registers it as an RCT
 * trainer and starts a singles battle. An end handler recalls both parties, then on the server
 * thread discards the NPC, unregisters the trainer and reports the result to the session manager.
 * Failures after the rental party is applied restore the player's original party.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctapi.api.util.JTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.BattlePartyRecallSupport;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSupport;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryTrainerPools;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;
import jp.fenvinia.cobblemonbattleplus.npc.NpcTextureApplier;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import kotlin.Unit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleFactoryBattleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BattleFactoryBattleService.class);
    public static final String FACILITY_ID = "battle_factory";
    /**
     * Bosses come at 14, 28 and this number, each closing a block of 14 battles used by
     * tierForBattleNumber.
     */
    public static final int FINAL_BATTLE_NUMBER = 42;
    /**
     * One non-boss and one boss definition; startNextBattle takes the first whose boss flag
     * matches isBossBattle, so a missing kind makes orElseThrow fail and the start is handled as a
     * failure.
     */
    private static final List<OpponentTrainerDefinition> TRAINERS = List.of(
            new OpponentTrainerDefinition(
                    "Factory Trainer",
                    "battle_factory.opponent.trainer",
                    "/assets/cobblemonbattleplus/textures/npc/trainer_default.png",
                    false
            ),
            new OpponentTrainerDefinition(
                    "Factory Boss",
                    "battle_factory.opponent.boss",
                    "/assets/cobblemonbattleplus/textures/npc/trainer_default.png",
                    true
            )
    );

    private BattleFactoryBattleService() {
    }

    /**
     * Returns true only once a battle is registered and its end handler attached; every false
     * return first sends the player a message. Checks run in order: a session exists, exactly
     * three rentals are chosen, and neither the session manager nor Cobblemon's registry shows the
     * player already battling.
     */
    public static boolean startNextBattle(ServerPlayer player, BattleFactorySessionManager sessionManager) {
        BattleFactorySession session = sessionManager.getSession(player);
        if (session == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.no_session"));
            return false;
        }
        if (session.rentedParty().size() != 3) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.select_rentals_first"));
            return false;
        }
        if (sessionManager.hasActiveBattle(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_in_progress"));
            return false;
        }

        // The first battle of a run swaps the rentals in; later battles only heal the party that
        // is already applied.
        if (!session.isRentalPartyApplied()) {
            sessionManager.applyRentalParty(player);
        } else {
            sessionManager.healActiveRentalParty(player);
        }

        // Declared outside the try so the catch block can undo whatever was created before an
        // exception; each stays null until its step succeeds.
        BattleArenaSlot arenaSlot = null;
        NPCEntity opponentNpc = null;
        TrainerRegistry trainerRegistry = null;
        String trainerId = null;

        try {
            // A preferred slot is reserved by id only, and a taken slot fails the start instead of
            // falling back to another slot. With no preference and no configured slots, the player
            // stays in place and arenaSlot remains null.
            if (session.preferredArenaSlotId() != null) {
                arenaSlot = CobblemonBattlePlus.BATTLE_ARENAS
                        .reserveSlot(FACILITY_ID, session.preferredArenaSlotId(), player)
                        .orElse(null);
                if (arenaSlot == null) {
                    sessionManager.restoreOriginalParty(player);
                    player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.arena_unavailable"));
                    return false;
                }
                BattleArenaSupport.teleportPlayerToArena(player, arenaSlot, "Battle Factory");
            } else if (CobblemonBattlePlus.BATTLE_ARENAS.hasConfiguredSlots(FACILITY_ID)) {
                arenaSlot = CobblemonBattlePlus.BATTLE_ARENAS.reserveSlot(FACILITY_ID, player).orElse(null);
                if (arenaSlot == null) {
                    sessionManager.restoreOriginalParty(player);
                    player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.arena_unavailable"));
                    return false;
                }
                BattleArenaSupport.teleportPlayerToArena(player, arenaSlot, "Battle Factory");
            }

            // Party, battle number and boss choice all derive from the current streak. For
            // example, streak 13 gives battle 14, tier 1, the boss definition and a party from the
            // tier-1 boss pool.
            List<BattleFactoryRentalEntry> opponentEntries = chooseOpponentEntries(player, session);
            int nextBattleNumber = nextBattleNumber(session);
            boolean bossBattle = isBossBattle(nextBattleNumber);
            OpponentTrainerDefinition trainer = TRAINERS.stream()
                    .filter(definition -> definition.boss() == bossBattle)
                    .findFirst()
                    .orElseThrow();
            sessionManager.setCurrentOpponent(player, trainer.translationKey(), opponentEntries);

            opponentNpc = createOpponentNpc(player, trainer, opponentEntries, arenaSlot);
            faceBattleOpponents(player, opponentNpc);
            trainerRegistry = RCTApi.getInstance("cobblemonbattleplus").getTrainerRegistry();
            BattleManager battleManager = RCTApi.getInstance("cobblemonbattleplus").getBattleManager();

            // The player UUID plus nanoTime suffix gives each start its own registry id, which the
            // end handler and cleanup later use to unregister exactly this trainer.
            trainerId = "battle_factory_" + player.getUUID() + "_" + System.nanoTime();
            // createTrainerModel builds its own Pokémon from the same entries, so the RCT trainer
            // team and the NPC's party store are two separate sets of Pokémon.
            TrainerNPC opponentTrainer = trainerRegistry.registerNPC(
                    trainerId,
                    createTrainerModel(trainer.displayName(), opponentEntries, player)
            );
            opponentTrainer.setEntity(opponentNpc);

            UUID battleId = battleManager.startBattle(
                    List.of(new TrainerPlayer(player)),
                    List.of(opponentTrainer),
                    BattleFormat.GEN_9_SINGLES,
                    new BattleRules()
            );
            // A null id means the battle manager refused to start. The NPC and trainer already
            // exist here, so they are torn down as well as the party being restored.
            if (battleId == null) {
                sessionManager.restoreOriginalParty(player);
                cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_start_failed"));
                return false;
            }

            PokemonBattle battle = BattleRegistry.getBattle(battleId);
            if (battle == null) {
                sessionManager.restoreOriginalParty(player);
                cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_resolve_failed"));
                return false;
            }

            // Records the Cobblemon battle id and the NPC's UUID in the session before the end
            // handler is attached.
            sessionManager.markBattleStarted(player, battle.getBattleId(), opponentNpc.getUUID());
            // The lambdas below need effectively final copies of variables that were reassigned
            // earlier in the method.
            NPCEntity finalOpponentNpc = opponentNpc;
            TrainerRegistry finalTrainerRegistry = trainerRegistry;
            String finalTrainerId = trainerId;
            // The result is computed before the parties are recalled. Discarding the NPC,
            // unregistering the trainer and updating the session wait for the NPC recall future,
            // whether it succeeded or failed, and run back on the server thread through execute.
            // Unit.INSTANCE is returned because the handler is a Kotlin function.
            battle.getOnEndHandlers().add(endedBattle -> {
                boolean won = playerWon(endedBattle, player);
                BattlePartyRecallSupport.recallPlayerParty(player);
                BattlePartyRecallSupport.recallNpcParty(finalOpponentNpc)
                        .whenComplete((ignored, throwable) -> player.server.execute(() -> {
                            finalOpponentNpc.discard();
                            finalTrainerRegistry.unregisterById(finalTrainerId);
                            sessionManager.handleBattleFinished(player, won);
                        }));
                return Unit.INSTANCE;
            });
            player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_number", nextBattleNumber));
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to start Battle Factory battle for {}", player.getUUID(), exception);
            sessionManager.restoreOriginalParty(player);
            cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_start_failed"));
            return false;
        }
    }

    /**
     * Undoes a partial start and tolerates nulls: the NPC and trainer are removed only if they
     * were created. The arena reservation is released by player UUID in every case. The session's
     * active battle, opponent, exchange, counter-decision and forced-loss state is cleared.
     */
    private static void cleanupFailedStart(
            NPCEntity opponentNpc,
            TrainerRegistry trainerRegistry,
            String trainerId,
            ServerPlayer player
    ) {
        if (opponentNpc != null) {
            opponentNpc.discard();
        }
        if (trainerRegistry != null && trainerId != null) {
            trainerRegistry.unregisterById(trainerId);
        }
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation(FACILITY_ID, player.getUUID());
        BattleFactorySession session = CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSession(player);
        if (session != null) {
            session.clearActiveBattleId();
            session.clearCurrentOpponent();
            session.clearExchangePending();
            session.clearAwaitingCounterDecision();
            session.clearForcedLossPending();
        }
    }

    /**
     * Matches the player's UUID against the battle's winners; an empty winner list yields false,
     * which is reported as a loss.
     */
    private static boolean playerWon(PokemonBattle battle, ServerPlayer player) {
        return battle.getWinners().stream().anyMatch(actor -> actor.getUuid().equals(player.getUUID()));
    }

    /**
     * Falls back to the dummy NPC class when "standard" is not found. The NPC is fully configured,
     * positioned and given its party before addFreshEntity adds it to the world.
     */
    private static NPCEntity createOpponentNpc(
            ServerPlayer player,
            OpponentTrainerDefinition trainer,
            List<BattleFactoryRentalEntry> opponentEntries,
            BattleArenaSlot arenaSlot
    ) {
        NPCEntity npc = new NPCEntity(player.serverLevel());
        NPCClass npcClass = NPCClasses.INSTANCE.getByName("standard");
        if (npcClass == null) {
            npcClass = NPCClasses.INSTANCE.dummy();
        }

        npc.setNpc(npcClass);
        npc.initialize(50);
        npc.setCustomName(DisplayTextConfig.text(trainer.translationKey()));
        npc.setCustomNameVisible(true);
        applyStationaryProtection(npc);
        npc.addTag("cobblemonbattleplus.battle_factory_opponent_npc");

        BattleArenaSupport.OpponentSpawn spawn = BattleArenaSupport.resolveOpponentSpawn(player, arenaSlot);
        npc.moveTo(spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        npc.setYHeadRot(spawn.yaw());
        npc.setYBodyRot(spawn.yaw());
        npc.setSkill(3);
        npc.setForcedResourceIdentifier(ResourceLocation.parse("cobblemon:standard"));
        applyTrainerTexture(npc, trainer);

        // Slots are filled from 0 in the order of opponentEntries, so party order matches the pool
        // entry order.
        NPCPartyStore npcParty = new NPCPartyStore(npc);
        int index = 0;
        for (BattleFactoryRentalEntry entry : opponentEntries) {
            npcParty.set(index++, ConfiguredPokemonFactory.createPokemon(entry, player));
        }
        npcParty.initialize();
        npc.setParty(npcParty);
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    /**
     * Turns the NPC toward the player with level pitch, then turns the player toward the NPC by
     * teleporting to their unchanged coordinates with the new yaw and their current pitch.
     */
    private static void faceBattleOpponents(ServerPlayer player, NPCEntity opponentNpc) {
        float npcYaw = yawToward(opponentNpc, player);
        opponentNpc.setYRot(npcYaw);
        opponentNpc.setYHeadRot(npcYaw);
        opponentNpc.setYBodyRot(npcYaw);
        opponentNpc.setXRot(0);

        float playerYaw = yawToward(player, opponentNpc);
        player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), playerYaw, player.getXRot());
    }

    private static float yawToward(Entity source, Entity target) {
        // Entity yaw is measured from +Z, so shift the atan2 angle by 90 degrees.
        double deltaX = target.getX() - source.getX();
        double deltaZ = target.getZ() - source.getZ();
        // Example: a target straight along +X gives atan2 of 0 and a yaw of -90; a target along +Z
        // gives 90 - 90 = 0.
        return (float) (Math.toDegrees(Math.atan2(deltaZ, deltaX)) - 90.0D);
    }

    /**
     * The AI is supplied through JTO.of with the RCTBattleAI constructor, and the team keeps the
     * order of the entries.
     */
    private static TrainerModel createTrainerModel(
            String opponentName,
            List<BattleFactoryRentalEntry> opponentEntries,
            ServerPlayer player
    ) {
        List<PokemonModel> team = new ArrayList<>();
        for (BattleFactoryRentalEntry entry : opponentEntries) {
            team.add(new PokemonModel(ConfiguredPokemonFactory.createPokemon(entry, player)));
        }
        return new TrainerModel(opponentName, JTO.of(RCTBattleAI::new), List.of(), team);
    }

    /**
     * The battle number is one past the streak, so a fresh session with streak 0 plays battle 1.
     */
    public static int nextBattleNumber(BattleFactorySession session) {
        return session.streak() + 1;
    }

    /**
     * Battles 1-14 are tier 1, 15-28 tier 2, and everything from 29 on is tier 3, including
     * numbers past FINAL_BATTLE_NUMBER.
     */
    public static int tierForBattleNumber(int battleNumber) {
        if (battleNumber <= 14) {
            return 1;
        }
        if (battleNumber <= 28) {
            return 2;
        }
        return 3;
    }

    /**
     * Pools are loaded from the server resource manager on every call for the session's battle
     * level and tier. One party is picked uniformly at random, and an empty pool throws, which
     * startNextBattle catches as a failed start.
     */
    private static List<BattleFactoryRentalEntry> chooseOpponentEntries(ServerPlayer player, BattleFactorySession session) {
        int battleNumber = nextBattleNumber(session);
        int tier = tierForBattleNumber(battleNumber);
        BattleFactoryTrainerPools.TrainerPools pools = BattleFactoryTrainerPools.load(
                player.getServer().getResourceManager(),
                session.battleLevel(),
                tier
        );
        List<BattleFactoryTrainerPools.TrainerParty> sourcePool = isBossBattle(battleNumber)
                ? pools.bossPool()
                : pools.mobPool();
        if (sourcePool.isEmpty()) {
            String poolName = isBossBattle(battleNumber) ? "boss_pool" : "mob_pool";
            throw new IllegalStateException("Battle Factory trainer " + poolName + " is empty for tier " + tier);
        }
        BattleFactoryTrainerPools.TrainerParty chosenParty = sourcePool.get(
                ThreadLocalRandom.current().nextInt(sourcePool.size())
        );
        return chosenParty.members();
    }

    /**
     * Only these three exact numbers count as boss battles; for example 43 is a regular battle,
     * although it is still tier 3.
     */
    public static boolean isBossBattle(int battleNumber) {
        return battleNumber == 14 || battleNumber == 28 || battleNumber == FINAL_BATTLE_NUMBER;
    }

    private static void applyTrainerTexture(NPCEntity npc, OpponentTrainerDefinition trainer) {
        NpcTextureApplier.applyTexture(npc, trainer.texturePath(), trainer.displayName());
    }

    /**
     * No AI, no velocity and setMovable(false) keep the NPC standing where it was placed and
     * facing the player. Invulnerability, silence and required persistence stop it from being
     * hurt, making noise or despawning before cleanup discards it.
     */
    private static void applyStationaryProtection(NPCEntity npc) {
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.setMovable(false);
        npc.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * displayName names the RCT trainer and labels the texture, while translationKey gives the
     * visible NPC name and the opponent stored in the session.
     */
    private record OpponentTrainerDefinition(String displayName, String translationKey, String texturePath, boolean boss) {
    }
}
