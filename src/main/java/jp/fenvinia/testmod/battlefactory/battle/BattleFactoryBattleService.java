/*
 * Starts each Battle Factory battle through the RCT API. After validating the session, it picks an
 * opponent party from the trainer pools for the current tier, records it on the session, and
 * spawns a temporary opponent NPC holding that party. It then registers a uniquely named trainer
 * bound to that NPC and starts a singles battle. The battle's end handler discards the NPC,
 * unregisters the trainer and reports win or loss to the session manager, which is also given the
 * battle id and NPC id so the tick checks can track them. Battle numbers derive from the streak
 * and decide both the tier and whether a boss trainer appears.
 */
package jp.fenvinia.testmod.battlefactory.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.npc.NPCPlayerModelType;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import jp.fenvinia.testmod.Testmod;
import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.testmod.battlefactory.data.BattleFactoryTrainerPools;
import jp.fenvinia.testmod.battlefactory.pokemon.BattleFactoryPokemonFactory;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySession;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySessionManager;

import kotlin.Unit;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class BattleFactoryBattleService {
    /**
     * Last battle of a run and the third boss battle; tierForBattleNumber stays at 3 from battle
     * 29 onward.
     */
    public static final int FINAL_BATTLE_NUMBER = 42;
    /**
     * Holds one regular and one boss definition, so the boss filter in startNextBattle always
     * finds a match.
     */
    private static final List<OpponentTrainerDefinition> TRAINERS = List.of(
            new OpponentTrainerDefinition("Factory Trainer", "/assets/cobblemonbattleplus/textures/npc/factory_proxy.png", false),
            new OpponentTrainerDefinition("Factory Boss", "/assets/cobblemonbattleplus/textures/npc/factory_rena.png", true)
    );

    private BattleFactoryBattleService() {
    }

    public static boolean startNextBattle(class_3222 player, BattleFactorySessionManager sessionManager) {
        BattleFactorySession session = sessionManager.getSession(player);
        if (session == null) {
            player.method_43496(class_2561.method_43470("No active Battle Factory session."));
            return false;
        }

        // A run needs exactly three rentals; both fewer and more are rejected.
        if (session.rentedParty().size() != 3) {
            player.method_43496(class_2561.method_43470("Select your 3 rental Pokemon first."));
            return false;
        }

        // Checks both the session's own flag and Cobblemon's battle registry, so a player already
        // in any other battle cannot start one here.
        if (sessionManager.hasActiveBattle(player) || BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            player.method_43496(class_2561.method_43470("A Battle Factory battle is already in progress."));
            return false;
        }

        // The rental party is applied only on the first battle that finds it unapplied.
        if (!session.isRentalPartyApplied()) {
            sessionManager.applyRentalParty(player);
        }

        List<BattleFactoryRentalEntry> opponentEntries = chooseOpponentEntries(player, session);
        int nextBattleNumber = nextBattleNumber(session);
        boolean bossBattle = isBossBattle(nextBattleNumber);
        OpponentTrainerDefinition trainer = TRAINERS.stream()
                .filter(definition -> definition.boss() == bossBattle)
                .findFirst()
                .orElseThrow();

        // The opponent is recorded on the session before any entity or trainer exists, so it stays
        // set even if starting the battle later fails.
        sessionManager.setCurrentOpponent(player, trainer.displayName(), opponentEntries);
        NPCEntity opponentNpc = createOpponentNpc(player, trainer, opponentEntries);

        TrainerRegistry trainerRegistry = RCTApi.getInstance(Testmod.MOD_ID).getTrainerRegistry();
        BattleManager battleManager = RCTApi.getInstance(Testmod.MOD_ID).getBattleManager();

        // Combining the player UUID with nanosecond time makes ids distinct between successive
        // battles of the same player.
        String trainerId = "battle_factory_" + player.method_5667() + "_" + System.nanoTime();
        TrainerNPC opponentTrainer = trainerRegistry.registerNPC(trainerId, createTrainerModel(trainer.displayName(), opponentEntries, player));
        opponentTrainer.setEntity(opponentNpc);

        UUID battleId = battleManager.startBattle(
                List.of(new TrainerPlayer(player)),
                List.of(opponentTrainer),
                BattleFormat.GEN_9_SINGLES,
                new BattleRules()
        );

        // On either failure, the spawned NPC is discarded and the trainer unregistered, because no
        // end handler has been attached yet to clean them up.
        if (battleId == null) {
            opponentNpc.method_31472();
            trainerRegistry.unregisterById(trainerId);
            player.method_43496(class_2561.method_43470("Failed to start the RCTAPI Battle Factory battle."));
            return false;
        }

        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        if (battle == null) {
            opponentNpc.method_31472();
            trainerRegistry.unregisterById(trainerId);
            player.method_43496(class_2561.method_43470("Failed to resolve the started RCTAPI battle."));
            return false;
        }

        sessionManager.markBattleStarted(player, battle.getBattleId(), opponentNpc.method_5667());
        // Cleans up the NPC and trainer before handing the outcome to the session manager;
        // playerWon is false whenever the player's UUID is not among the winners.
        battle.getOnEndHandlers().add(endedBattle -> {
            opponentNpc.method_31472();
            trainerRegistry.unregisterById(trainerId);
            sessionManager.handleBattleFinished(player, playerWon(endedBattle, player));
            return Unit.INSTANCE;
        });

        player.method_43496(class_2561.method_43470("Battle started against " + trainer.displayName() + " using RCTAPI."));
        return true;
    }

    private static boolean playerWon(PokemonBattle battle, class_3222 player) {
        return battle.getWinners().stream().anyMatch(actor -> actor.getUuid().equals(player.method_5667()));
    }

    /**
     * Builds the NPC in the player's world and falls back to the dummy class when no "standard"
     * class is registered. It is placed two blocks along both horizontal axes from the player, and
     * its party is filled from the entries.
     */
    private static NPCEntity createOpponentNpc(class_3222 player, OpponentTrainerDefinition trainer, List<BattleFactoryRentalEntry> opponentEntries) {
        NPCEntity npc = new NPCEntity(player.method_51469());
        NPCClass npcClass = NPCClasses.INSTANCE.getByName("standard");
        if (npcClass == null) {
            npcClass = NPCClasses.INSTANCE.dummy();
        }

        npc.setNpc(npcClass);
        npc.initialize(50);
        npc.method_5665(class_2561.method_43470(trainer.displayName()));
        npc.method_5880(true);
        npc.method_5977(true);
        npc.method_5684(true);
        npc.method_5803(true);
        npc.method_5971();
        npc.method_5780("cobblemonbattleplus.battle_factory_opponent_npc");
        npc.method_5814(player.method_23317() + 2.0, player.method_23318(), player.method_23321() + 2.0);
        npc.setSkill(3);
        npc.setForcedResourceIdentifier(class_2960.method_60654("cobblemon:standard"));
        applyTrainerTexture(npc, trainer);

        NPCPartyStore npcParty = new NPCPartyStore(npc);
        // Party slots are filled from slot 0 in entry order.
        int index = 0;
        for (BattleFactoryRentalEntry entry : opponentEntries) {
            npcParty.set(index++, BattleFactoryPokemonFactory.createPokemon(entry, player));
        }
        npcParty.initialize();
        npc.setParty(npcParty);

        player.method_51469().method_8649(npc);
        return npc;
    }

    /**
     * Builds the battle-side team from freshly created Pokemon made from the same entries as the
     * NPC's party, using the RCT battle AI and an empty list as the third argument.
     */
    private static TrainerModel createTrainerModel(String opponentName, List<BattleFactoryRentalEntry> opponentEntries, class_3222 player) {
        List<PokemonModel> team = new ArrayList<>();
        for (BattleFactoryRentalEntry entry : opponentEntries) {
            team.add(new PokemonModel(BattleFactoryPokemonFactory.createPokemon(entry, player)));
        }

        return new TrainerModel(opponentName, JTO.of(RCTBattleAI::new), List.of(), team);
    }

    /**
     * The streak counts completed wins, so a streak of 13 gives battle 14.
     */
    public static int nextBattleNumber(BattleFactorySession session) {
        return session.streak() + 1;
    }

    /**
     * Battles 1 to 14 are tier 1, 15 to 28 tier 2, and 29 onward tier 3; for example, battle 28 is
     * tier 2 and battle 29 is tier 3.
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

    private static List<BattleFactoryRentalEntry> chooseOpponentEntries(class_3222 player, BattleFactorySession session) {
        int battleNumber = nextBattleNumber(session);
        int tier = tierForBattleNumber(battleNumber);
        // Pools are loaded on every call from the server's resource manager, keyed by the
        // session's battle level and this tier.
        BattleFactoryTrainerPools.TrainerPools pools = BattleFactoryTrainerPools.load(player.method_5682().method_34864(), session.battleLevel(), tier);
        List<BattleFactoryTrainerPools.TrainerParty> sourcePool = isBossBattle(battleNumber) ? pools.bossPool() : pools.mobPool();
        // Picks one party uniformly at random; an empty pool makes nextInt(0) throw
        // IllegalArgumentException.
        BattleFactoryTrainerPools.TrainerParty chosenParty = sourcePool.get(ThreadLocalRandom.current().nextInt(sourcePool.size()));
        return chosenParty.members();
    }

    public static boolean isBossBattle(int battleNumber) {
        // Bosses appear at the last battle of each tier: 14, 28 and 42.
        return battleNumber == 14 || battleNumber == 28 || battleNumber == FINAL_BATTLE_NUMBER;
    }

    /**
     * Loads the skin from a classpath resource. A missing resource or any exception ends in
     * unloadTexture, with a warning logged only for the exception.
     */
    private static void applyTrainerTexture(NPCEntity npc, OpponentTrainerDefinition trainer) {
        try {
            URL resource = BattleFactoryBattleService.class.getResource(trainer.texturePath());
            if (resource != null) {
                npc.loadTexture(resource.toURI(), NPCPlayerModelType.DEFAULT);
                return;
            }
        } catch (Exception ignored) {
            Cobblemon.LOGGER.warn("Failed to load Battle Factory trainer skin for {}", trainer.displayName());
        }

        npc.unloadTexture();
    }

    private record OpponentTrainerDefinition(String displayName, String texturePath, boolean boss) {
    }
}
