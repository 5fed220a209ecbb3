/*
 * Starts the next Battle Tower battle for a player who already has a session, in this order: check
 * that no battle is running, apply or heal the chosen party, reserve an arena slot and teleport
 * the player there if needed, pick an opponent party by tier and boss or mob pool, spawn a frozen
 * NPC holding that party, register a matching RCT trainer, and start a singles battle at the
 * session's level. If a step fails, the session is rolled back and whatever NPC, trainer
 * registration or arena reservation exists is undone. When the battle ends, a handler recalls both
 * parties, then tears down the NPC and trainer on the server thread and reports the result to the
 * session manager.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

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
import java.util.concurrent.ThreadLocalRandom;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.BattleLevelMode;
import jp.fenvinia.cobblemonbattleplus.battle.BattleLevelService;
import jp.fenvinia.cobblemonbattleplus.battle.BattlePartyRecallSupport;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSupport;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battletower.data.BattleTowerTrainerPools;
import jp.fenvinia.cobblemonbattleplus.npc.NpcTextureApplier;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import kotlin.Unit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleTowerBattleService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleTowerBattleService.class);
    public static final String FACILITY_ID = "battle_tower";
    /**
     * Holds one non-boss and one boss definition, so the lookup in startNextBattle that takes the
     * first entry whose boss flag matches always finds one.
     */
    private static final List<OpponentTrainerDefinition> TRAINERS = List.of(
            new OpponentTrainerDefinition(
                    "Tower Trainer",
                    "battle_tower.opponent.trainer",
                    "/assets/cobblemonbattleplus/textures/npc/trainer_default.png",
                    false),
            new OpponentTrainerDefinition(
                    "Tower Boss",
                    "battle_tower.opponent.boss",
                    "/assets/cobblemonbattleplus/textures/npc/trainer_default.png",
                    true));

    private BattleTowerBattleService() {
    }

    /**
     * Returns true only once the battle exists in Cobblemon's registry and its end handler is
     * attached; every false return has already sent the player a message.
     */
    public static boolean startNextBattle(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        BattleTowerSession session = sessionManager.getSession(player);
        if (session == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.no_session"));
            return false;
        }
        // Checks both the session manager and Cobblemon's registry, so a battle the player joined
        // outside the tower also blocks a new one.
        if (sessionManager.hasActiveBattle(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.battle_in_progress"));
            return false;
        }
        // The first battle of a session applies the selected party; later battles only heal the
        // party that is already applied.
        if (!session.isSelectedPartyApplied()) {
            sessionManager.applySelectedParty(player);
        } else {
            sessionManager.healSelectedParty(player);
        }
        session.setCanSuspend(false);

        // These are declared outside the try block so the catch can clean up whatever was created
        // before an exception.
        BattleArenaSlot arenaSlot = null;
        NPCEntity opponentNpc = null;
        TrainerRegistry trainerRegistry = null;
        String trainerId = null;
        try {
            // A preferred slot must be reservable or the start is aborted; no other slot is tried.
            if (session.preferredArenaSlotId() != null) {
                arenaSlot = CobblemonBattlePlus.BATTLE_ARENAS.reserveSlot(FACILITY_ID, session.preferredArenaSlotId(), player)
                        .orElse(null);
                if (arenaSlot == null) {
                    sessionManager.rollbackAfterFailedBattleStart(player);
                    player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_unavailable"));
                    return false;
                }
                BattleArenaSupport.teleportPlayerToArena(player, arenaSlot, "Battle Tower");
            } else if (CobblemonBattlePlus.BATTLE_ARENAS.hasConfiguredSlots(FACILITY_ID)) {
                arenaSlot = CobblemonBattlePlus.BATTLE_ARENAS.reserveSlot(FACILITY_ID, player).orElse(null);
                if (arenaSlot == null) {
                    sessionManager.rollbackAfterFailedBattleStart(player);
                    player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_unavailable"));
                    return false;
                }
                BattleArenaSupport.teleportPlayerToArena(player, arenaSlot, "Battle Tower");
            }

            // Example: with a streak of 9 this is battle 10, which is a boss battle under the
            // default boss interval of 10.
            int nextBattleNumber = nextBattleNumber(session);
            boolean bossBattle = isBossBattle(nextBattleNumber);
            List<BattleFactoryRentalEntry> opponentEntries = chooseOpponentEntries(player, session, nextBattleNumber);
            OpponentTrainerDefinition trainer = TRAINERS.stream()
                    .filter(definition -> definition.boss() == bossBattle)
                    .findFirst()
                    .orElseThrow();

            // The opponent is recorded on the session before the NPC exists, so a later failure
            // relies on rollbackAfterFailedBattleStart to undo it.
            session.setCurrentOpponent(trainer.translationKey(), opponentEntries);
            opponentNpc = createOpponentNpc(player, trainer, opponentEntries, arenaSlot);
            trainerRegistry = RCTApi.getInstance("cobblemonbattleplus").getTrainerRegistry();
            BattleManager battleManager = RCTApi.getInstance("cobblemonbattleplus").getBattleManager();
            // Combining the UUID with nanoTime makes each registration id distinct, even for
            // repeated starts by the same player.
            trainerId = "battle_tower_" + player.getUUID() + "_" + System.nanoTime();
            // The trainer model builds its own Pokémon from the same entries, so the NPC's party
            // and the battle team are separate instances.
            TrainerNPC opponentTrainer = trainerRegistry.registerNPC(trainerId, createTrainerModel(trainer.displayName(), opponentEntries, player));
            opponentTrainer.setEntity(opponentNpc);

            BattleLevelService.BattleLevelConfiguration levelConfiguration =
                    BattleLevelService.configure(BattleFormat.GEN_9_SINGLES, BattleLevelMode.FLAT, session.battleLevel());
            UUID battleId = battleManager.startBattle(
                    List.of(new TrainerPlayer(player)),
                    List.of(opponentTrainer),
                    levelConfiguration.formatProvider(),
                    levelConfiguration.rules());
            // A null id means the battle manager refused to start; the null check below covers an
            // id that is not in Cobblemon's registry.
            if (battleId == null) {
                sessionManager.rollbackAfterFailedBattleStart(player);
                cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.battle_start_failed"));
                return false;
            }

            PokemonBattle battle = BattleRegistry.getBattle(battleId);
            if (battle == null) {
                sessionManager.rollbackAfterFailedBattleStart(player);
                cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.battle_resolve_failed"));
                return false;
            }

            session.setActiveBattleId(battle.getBattleId());
            session.setOpponentNpcId(opponentNpc.getUUID());

            // Effectively final copies are needed because the lambda cannot capture the reassigned
            // locals.
            NPCEntity finalOpponentNpc = opponentNpc;
            TrainerRegistry finalTrainerRegistry = trainerRegistry;
            String finalTrainerId = trainerId;
            battle.getOnEndHandlers().add(endedBattle -> {
                boolean won = playerWon(endedBattle, player);
                BattlePartyRecallSupport.recallPlayerParty(player);
                // whenComplete runs whether the recall succeeds or fails, and the cleanup is
                // handed to the server thread through execute.
                BattlePartyRecallSupport.recallNpcParty(finalOpponentNpc).whenComplete((ignored, throwable) ->
                        player.server.execute(() -> {
                            finalOpponentNpc.discard();
                            finalTrainerRegistry.unregisterById(finalTrainerId);
                            sessionManager.handleBattleFinished(player, won);
                        }));
                return Unit.INSTANCE;
            });

            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.battle_number", nextBattleNumber));
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to start Battle Tower battle for {}", player.getUUID(), exception);
            sessionManager.rollbackAfterFailedBattleStart(player);
            cleanupFailedStart(opponentNpc, trainerRegistry, trainerId, player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.battle_start_failed"));
            return false;
        }
    }

    /**
     * Accepts nulls for parts not yet created, and always releases the player's arena reservation
     * for this facility.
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

    public static int nextBattleNumber(BattleTowerSession session) {
        return session.streak() + 1;
    }

    /**
     * Reads the cached config on each call; with an interval of 10, battles 10, 20, 30 and so on
     * are boss battles.
     */
    public static boolean isBossBattle(int battleNumber) {
        return battleNumber % BattleTowerConfig.load().bossInterval() == 0;
    }

    /**
     * Battles 1 to 20 use tier 1, battles 21 to 40 use tier 2, and later battles use tier 3.
     */
    private static int tierForBattleNumber(int battleNumber) {
        if (battleNumber <= 20) {
            return 1;
        }
        if (battleNumber <= 40) {
            return 2;
        }
        return 3;
    }

    /**
     * The player counts as the winner if any winning actor's UUID equals the player's UUID.
     */
    private static boolean playerWon(PokemonBattle battle, ServerPlayer player) {
        return battle.getWinners().stream().anyMatch(actor -> actor.getUuid().equals(player.getUUID()));
    }

    /**
     * Picks one party uniformly at random; an empty pool makes nextInt(0) throw, which
     * startNextBattle catches as a failed start.
     */
    private static List<BattleFactoryRentalEntry> chooseOpponentEntries(ServerPlayer player, BattleTowerSession session, int battleNumber) {
        int tier = tierForBattleNumber(battleNumber);
        BattleTowerTrainerPools.TrainerPools pools = BattleTowerTrainerPools.load(
                player.getServer().getResourceManager(),
                session.battleLevel(),
                tier);
        // Boss pools are chosen per battle number, while mob battles share a single pool for the
        // tier.
        List<BattleTowerTrainerPools.TrainerParty> sourcePool = isBossBattle(battleNumber)
                ? pools.bossPoolForBattle(battleNumber)
                : pools.mobPool();
        BattleTowerTrainerPools.TrainerParty chosenParty = sourcePool.get(ThreadLocalRandom.current().nextInt(sourcePool.size()));
        return chosenParty.members();
    }

    private static NPCEntity createOpponentNpc(ServerPlayer player, OpponentTrainerDefinition trainer, List<BattleFactoryRentalEntry> opponentEntries, BattleArenaSlot arenaSlot) {
        NPCEntity npc = new NPCEntity(player.serverLevel());
        // Falls back to Cobblemon's dummy NPC class if no class named "standard" is registered.
        NPCClass npcClass = NPCClasses.INSTANCE.getByName("standard");
        if (npcClass == null) {
            npcClass = NPCClasses.INSTANCE.dummy();
        }
        npc.setNpc(npcClass);
        npc.initialize(50);
        npc.setCustomName(DisplayTextConfig.text(trainer.translationKey()));
        npc.setCustomNameVisible(true);
        applyStationaryProtection(npc);
        // This tag marks the entity as a tower opponent NPC.
        npc.addTag("cobblemonbattleplus.battle_tower_opponent_npc");

        BattleArenaSupport.OpponentSpawn spawn = BattleArenaSupport.resolveOpponentSpawn(player, arenaSlot);
        npc.moveTo(spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        npc.setYHeadRot(spawn.yaw());
        npc.setYBodyRot(spawn.yaw());
        npc.setForcedResourceIdentifier(ResourceLocation.parse("cobblemon:standard"));
        applyTrainerTexture(npc, trainer);
        NPCPartyStore npcParty = new NPCPartyStore(npc);
        // Party slots are filled in the order of the entries, starting at slot 0.
        int index = 0;
        for (BattleFactoryRentalEntry entry : opponentEntries) {
            npcParty.set(index++, ConfiguredPokemonFactory.createPokemon(entry, player));
        }
        npcParty.initialize();
        npc.setParty(npcParty);
        // The entity is added to the world only after its position, texture and party are set.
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

    private static void applyTrainerTexture(NPCEntity npc, OpponentTrainerDefinition trainer) {
        NpcTextureApplier.applyTexture(npc, trainer.texturePath(), trainer.displayName());
    }

    /**
     * Makes the NPC stand still and stay put: no AI, no damage, no sound, no despawn, not movable,
     * and with any current motion cleared.
     */
    private static void applyStationaryProtection(NPCEntity npc) {
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.setMovable(false);
        npc.setDeltaMovement(Vec3.ZERO);
    }

    private record OpponentTrainerDefinition(String displayName, String translationKey, String texturePath, boolean boss) {
    }
}
