/*
 * Bootstraps the mod: it registers a snack food item, initialises the RCT API under the mod id,
 * and wires server events to one shared Battle Factory session manager. Factory NPCs are shielded
 * from damage and death, and rental Pokemon gain no experience. Every 40 ticks, each active
 * session is checked for the player straying from its opponent or counter NPC. Disconnecting ends
 * the player's session, and the Battle Factory command is registered against the same manager that
 * other classes reach through the static field.
 */
package jp.fenvinia.testmod;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.gitlab.srcmc.rctapi.api.RCTApi;

import java.util.UUID;

import jp.fenvinia.testmod.battlefactory.command.BattleFactoryCommand;
import jp.fenvinia.testmod.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySession;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySessionManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4174;
import net.minecraft.class_7923;

public class Testmod implements ModInitializer {
    public static final String MOD_ID = "cobblemonbattleplus";
    private static final int BATTLE_FACTORY_DISTANCE_CHECK_INTERVAL = 40;
    /**
     * Squared radius of 16 blocks, compared against squared distance so no square root is needed;
     * 15 blocks away gives 225 and passes, while 17 gives 289 and cancels.
     */
    private static final double COUNTER_MAX_DISTANCE_SQR = 16.0 * 16.0;
    private static final double OPPONENT_MAX_DISTANCE_SQR = 32.0 * 32.0;
    /**
     * Single shared instance read by the command guard and handed to the command, tick and
     * disconnect handlers, so all of them see the same sessions.
     */
    public static final BattleFactorySessionManager BATTLE_FACTORY_SESSIONS = new BattleFactorySessionManager();

    public static final class_1792 TRAINER_SNACK = registerItem("trainer_snack", new class_1792(new class_1792.class_1793()
            .method_19265(new class_4174.class_4175().method_19238(4).method_19237(0.3f).method_19242())));

    private static class_1792 registerItem(String name, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, name), item);
    }

    @Override
    public void onInitialize() {
        RCTApi.initInstance(MOD_ID);
        BattleFactoryNpcController.registerInteractions();

        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !BattleFactoryNpcController.isBattleFactoryNpc(entity));
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (!BattleFactoryNpcController.isBattleFactoryNpc(entity)) {
                return true;
            }

            // Instead of dying, a Factory NPC is healed back to its maximum health and the death
            // is vetoed by returning false.
            entity.method_6033(entity.method_6063());
            return false;
        });

        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.subscribe(event -> {
            // Cancelling before the gain is applied keeps rental Pokemon from levelling during a
            // run.
            if (BATTLE_FACTORY_SESSIONS.isBattleFactoryRentalPokemon(event.getPokemon())) {
                event.cancel();
            }
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> RCTApi.getInstance(MOD_ID).getTrainerRegistry().init(server));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Distance checks only run every few ticks
            if (server.method_3780() % BATTLE_FACTORY_DISTANCE_CHECK_INTERVAL != 0) {
                return;
            }

            // Sessions whose player is not found online are skipped rather than ended; the
            // disconnect handler ends those sessions separately.
            for (BattleFactorySession session : BATTLE_FACTORY_SESSIONS.activeSessions()) {
                class_3222 player = server.method_3760().method_14602(session.playerId());
                if (player == null) {
                    continue;
                }

                if (session.hasActiveBattle()) {
                    class_1297 opponentNpc = findTrackedEntity(player, session.opponentNpcId());
                    // An opponent missing from the player's world or more than 32 blocks away
                    // forfeits the battle; the continue means a session in battle never also gets
                    // the counter check.
                    if (opponentNpc == null || player.method_5858(opponentNpc) > OPPONENT_MAX_DISTANCE_SQR) {
                        BATTLE_FACTORY_SESSIONS.forfeitActiveBattle(
                                player,
                                "You moved too far away from the Battle Factory opponent. The challenge has been forfeited."
                        );
                    }
                    continue;
                }

                if (session.isAwaitingCounterDecision()) {
                    class_1297 counterNpc = findTrackedEntity(player, session.counterNpcId());
                    // While the player is deciding at the counter, a missing counter NPC or a
                    // distance over 16 blocks fails the whole challenge rather than a single
                    // battle.
                    if (counterNpc == null || player.method_5858(counterNpc) > COUNTER_MAX_DISTANCE_SQR) {
                        BATTLE_FACTORY_SESSIONS.failChallenge(
                                player,
                                "You left the Battle Factory counter area. The challenge has been canceled."
                        );
                    }
                }
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> BATTLE_FACTORY_SESSIONS.endSession(handler.method_32311()));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                BattleFactoryCommand.register(dispatcher, BATTLE_FACTORY_SESSIONS));
    }

    /**
     * Looks the id up only in the player's current world, so an NPC in another dimension counts as
     * missing; a null id short-circuits to null.
     */
    private static class_1297 findTrackedEntity(class_3222 player, UUID entityId) {
        if (entityId == null) {
            return null;
        }

        return player.method_51469().method_14190(entityId);
    }
}
