/*
 * Starts the next floor of a Battle Rogue run. It first checks the session state, then reserves an
 * arena slot and teleports the player there when slots are configured. It picks opponents from the
 * pool for the floor and level, spawns a stationary NPC holding that party, registers a matching
 * RCT trainer under a fresh id, and starts a singles battle through RCT. On success it gives the
 * session manager the battle id, the NPC's UUID and the opponent entries, and attaches an end
 * handler that recalls both parties, then removes the NPC and trainer and reports the result.
 * Every failure after the first checks rolls back the session and undoes whatever was already
 * created.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue;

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
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctapi.api.util.JTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.BattleLevelMode;
import jp.fenvinia.cobblemonbattleplus.battle.BattleLevelService;
import jp.fenvinia.cobblemonbattleplus.battle.BattlePartyRecallSupport;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSupport;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlerogue.data.BattleRoguePokemonPool;
import jp.fenvinia.cobblemonbattleplus.npc.NpcTextureApplier;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import kotlin.Unit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleRogueBattleService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleRogueBattleService.class);
    public static final String FACILITY_ID = "battle_rogue";
    private static final String TRAINER_TEXTURE = "/assets/cobblemonbattleplus/textures/npc/trainer_default.png";

    private BattleRogueBattleService() {
    }

    /**
     * The first three checks run before anything is created, so they return without a rollback or
     * cleanup.
     */
    public static boolean startNextBattle(ServerPlayer player, BattleRogueSessionManager sessionManager) {
        BattleRogueSession session = sessionManager.getSession(player);
        if (session == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.no_session"));
            return false;
        }
        if (session.isRewardPending()) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.reward_required"));
            return false;
        }
        if (sessionManager.hasActiveBattle(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.battle_in_progress"));
            return false;
        }

        // These are declared outside the try so the catch block can undo whatever was created
        // before an exception; a null value means that step never ran, and cleanupFailedStart
        // skips it.
        BattleArenaSlot arenaSlot = null;
        NPCEntity opponentNpc = null;
        TrainerRegistry trainerRegistry = null;
        String trainerId = null;
        try {
            // The arena is optional: with no slots configured, the battle happens where the player
            // stands and the opponent spawn is resolved with a null slot.
            if (CobblemonBattlePlus.BATTLE_ARENAS.hasConfiguredSlots(FACILITY_ID)) {
                arenaSlot = CobblemonBattlePlus.BATTLE_ARENAS.reserveSlot(FACILITY_ID, player).orElse(null);
                if (arenaSlot == null) {
                    sessionManager.rollbackAfterFailedBattleStart(player);
                    player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_unavailable"));
                    return false;
                }
                BattleArenaSupport.teleportPlayerToArena(player, arenaSlot, "Battle Rogue");
            }

            // Level trace: on the final boss floor 30 of ROGUE_30F the base is 50 and the bonus is
            // +3, giving 53. Boss floor 10 of that mode is 15 + 2 = 17. Floor 99 of ROGUE_99F is
            // capped at 100.
            int floor = session.nextFloor();
            boolean bossFloor = session.mode().isBossFloor(floor);
            int baseLevel = session.mode().baseLevel(floor);
            int opponentLevel = bossFloor && floor == session.mode().maxFloor()
                    ? Math.min(100, baseLevel + (session.mode() == BattleRogueMode.ROGUE_30F ? 3 : 0))
                    : Math.min(100, baseLevel + (bossFloor ? 2 : 0));
            // The boss flag passed to each entry is true only for boss-eligible pool entries on a
            // boss floor, since isBossEntry checks the floor again.
            List<BattleFactoryRentalEntry> opponents = BattleRoguePokemonPool.choose(
                            player.getServer().getResourceManager(),
                            floor,
                            session.mode().enemyCount(floor),
                            bossFloor
                    ).stream()
                    .map(entry -> entry.toRentalEntry(opponentLevel, bossFloor && isBossEntry(entry, floor, session.mode())))
                    .toList();

            String opponentName = bossFloor ? "Rogue Boss" : "Rogue Trainer";
            String opponentKey = bossFloor ? "battle_rogue.opponent.boss" : "battle_rogue.opponent.trainer";
            opponentNpc = createOpponentNpc(player, opponentName, opponentKey, opponents, arenaSlot);
            trainerRegistry = RCTApi.getInstance("cobblemonbattleplus").getTrainerRegistry();
            BattleManager battleManager = RCTApi.getInstance("cobblemonbattleplus").getBattleManager();
            // The player UUID plus nanoTime gives each start its own registry id, so a retry or
            // another player's run does not reuse a live trainer id.
            trainerId = "battle_rogue_" + player.getUUID() + "_" + System.nanoTime();
            // The trainer model builds its own Pokemon from the same entries as the NPC party, and
            // setEntity ties the registered trainer to the spawned NPC.
            TrainerNPC opponentTrainer = trainerRegistry.registerNPC(trainerId, createTrainerModel(opponentName, opponents, player));
            opponentTrainer.setEntity(opponentNpc);
            BattleLevelService.BattleLevelConfiguration levelConfiguration = BattleLevelService.configure(
                    BattleFormat.GEN_9_SINGLES,
                    BattleLevelMode.NORMAL,
                    opponentLevel
            );
            UUID battleId = battleManager.startBattle(
                    List.of(new TrainerPlayer(player)),
                    List.of(opponentTrainer),
                    levelConfiguration.formatProvider(),
                    levelConfiguration.rules()
            );
            // A null battle id and a battle that cannot be found in the registry are both treated
            // as a failed start with a full rollback.
            if (battleId == null) {
                sessionManager.rollbackAfterFailedBattleStart(player);
                cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.battle_start_failed"));
                return false;
            }

            PokemonBattle battle = BattleRegistry.getBattle(battleId);
            if (battle == null) {
                sessionManager.rollbackAfterFailedBattleStart(player);
                cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.battle_resolve_failed"));
                return false;
            }

            sessionManager.markBattleStarted(player, battle.getBattleId(), opponentNpc.getUUID(), opponents);
            // The reassigned locals are copied into effectively final variables because the lambda
            // cannot capture them otherwise.
            NPCEntity finalOpponentNpc = opponentNpc;
            TrainerRegistry finalTrainerRegistry = trainerRegistry;
            String finalTrainerId = trainerId;
            battle.getOnEndHandlers().add(endedBattle -> {
                // The winner is read from the ended battle before the parties are recalled.
                boolean won = playerWon(endedBattle, player);
                BattlePartyRecallSupport.recallPlayerParty(player);
                // Cleanup waits for the NPC party recall to complete, whether or not it failed,
                // and runs on the server thread. The NPC is discarded and its trainer id
                // unregistered before the session manager learns the result.
                BattlePartyRecallSupport.recallNpcParty(finalOpponentNpc).whenComplete((ignored, throwable) -> player.server.execute(() -> {
                    finalOpponentNpc.discard();
                    finalTrainerRegistry.unregisterById(finalTrainerId);
                    sessionManager.handleBattleFinished(player, won);
                }));
                return Unit.INSTANCE;
            });
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.floor_start", floor, session.mode().maxFloor()));
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to start Battle Rogue battle for {}", player.getUUID(), exception);
            sessionManager.rollbackAfterFailedBattleStart(player);
            cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.battle_start_failed"));
            return false;
        }
    }

    private static boolean isBossEntry(BattleRoguePokemonPool.PoolEntry entry, int floor, BattleRogueMode mode) {
        return mode.isBossFloor(floor) && entry.bossEligible();
    }

    /**
     * The arena reservation is released in every case, including when no slot was reserved.
     */
    private static void cleanupFailedStart(NPCEntity opponentNpc, TrainerRegistry trainerRegistry, String trainerId, ServerPlayer player) {
        if (opponentNpc != null) {
            opponentNpc.discard();
        }
        if (trainerRegistry != null && trainerId != null) {
            trainerRegistry.unregisterById(trainerId);
        }
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation(FACILITY_ID, player.getUUID());
    }

    /**
     * The player counts as a winner when any winning actor's UUID equals the player's UUID.
     */
    private static boolean playerWon(PokemonBattle battle, ServerPlayer player) {
        return battle.getWinners().stream().anyMatch(actor -> actor.getUuid().equals(player.getUUID()));
    }

    /**
     * Builds the opponent NPC fully before adding it to the world. It falls back to the dummy NPC
     * class when "standard" is not registered, places the NPC at the spawn resolved for the arena
     * slot or player, and fills party slots from 0 in the order of the opponent entries.
     */
    private static NPCEntity createOpponentNpc(
            ServerPlayer player,
            String displayName,
            String translationKey,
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
        npc.setCustomName(DisplayTextConfig.text(translationKey));
        npc.setCustomNameVisible(true);
        applyStationaryProtection(npc);
        npc.addTag("cobblemonbattleplus.battle_rogue_opponent_npc");
        BattleArenaSupport.OpponentSpawn spawn = BattleArenaSupport.resolveOpponentSpawn(player, arenaSlot);
        npc.moveTo(spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        npc.setYHeadRot(spawn.yaw());
        npc.setYBodyRot(spawn.yaw());
        npc.setForcedResourceIdentifier(ResourceLocation.parse("cobblemon:standard"));
        NpcTextureApplier.applyTexture(npc, TRAINER_TEXTURE, displayName);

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

    private static TrainerModel createTrainerModel(String opponentName, List<BattleFactoryRentalEntry> opponentEntries, ServerPlayer player) {
        List<PokemonModel> team = new ArrayList<>();
        for (BattleFactoryRentalEntry entry : opponentEntries) {
            team.add(new PokemonModel(ConfiguredPokemonFactory.createPokemon(entry, player)));
        }
        return new TrainerModel(opponentName, JTO.of(RCTBattleAI::new), List.of(), team);
    }

    /**
     * Keeps the opponent in place for the battle: no AI, no damage, no sound, no despawning, no
     * movement, and zero velocity.
     */
    private static void applyStationaryProtection(NPCEntity npc) {
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.setMovable(false);
        npc.setDeltaMovement(Vec3.ZERO);
    }
}
