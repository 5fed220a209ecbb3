/*
 * Registers server-side attack and use handlers for entities carrying one of three tag strings. It
 * also spawns tagged villager-style NPCs at a player's position, and finds or removes tagged NPCs
 * within a radius. When a player uses a start or counter NPC, the handler checks that player's
 * session in Testmod.BATTLE_FACTORY_SESSIONS before opening the matching menu. The start NPC opens
 * BattleFactoryStartMenu only while no rented party exists. The counter NPC opens
 * BattleFactoryOptionsMenu only when a rented party exists and no battle is active. Before opening
 * a menu, the clicked NPC's id is recorded with the session manager, but the start NPC records it
 * only when a session exists.
 */
package jp.fenvinia.testmod.battlefactory.npc;

import java.util.List;
import java.util.Optional;

import jp.fenvinia.testmod.Testmod;
import jp.fenvinia.testmod.battlefactory.gui.BattleFactoryOptionsMenu;
import jp.fenvinia.testmod.battlefactory.gui.BattleFactoryStartMenu;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySession;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_747;

public final class BattleFactoryNpcController {
    /**
     * These exact tag strings are the only marker of a Battle Factory NPC: every lookup, removal
     * and interaction check matches on them, so renaming one makes NPCs already carrying the old
     * tag stop matching.
     */
    public static final String START_NPC_TAG = "cobblemonbattleplus.battle_factory_start_npc";
    public static final String OPTIONS_NPC_TAG = "cobblemonbattleplus.battle_factory_options_npc";
    public static final String OPPONENT_NPC_TAG = "cobblemonbattleplus.battle_factory_opponent_npc";

    private BattleFactoryNpcController() {
    }

    /**
     * Each call registers another pair of listeners on the global Fabric events, so calling it
     * twice makes both handlers run twice per interaction.
     */
    public static void registerInteractions() {
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // When world.field_9236 is true, or the entity has none of the three tags, field_5811
            // is returned; any tagged NPC, opponents included, gets field_5814 instead.
            if (world.field_9236 || !isBattleFactoryNpc(entity)) {
                return class_1269.field_5811;
            }

            return class_1269.field_5814;
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // The pattern binding also rejects any player that is not a class_3222, so the
            // handlers below can send messages to and open screens for serverPlayer.
            if (world.field_9236 || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }

            // Opponent NPCs are checked first and answered with field_5812 without opening
            // anything, so an entity tagged both opponent and start never opens a menu.
            if (entity.method_5752().contains(OPPONENT_NPC_TAG)) {
                return class_1269.field_5812;
            }

            if (entity.method_5752().contains(START_NPC_TAG)) {
                return handleStartNpc(serverPlayer, entity);
            }

            if (entity.method_5752().contains(OPTIONS_NPC_TAG)) {
                return handleOptionsNpc(serverPlayer, entity);
            }

            // Entities with none of the three tags fall through with field_5811.
            return class_1269.field_5811;
        });
    }

    /**
     * Spawns at the player's exact coordinates; the returned entity has already been added to the
     * player's world by createTaggedNpc.
     */
    public static class_1297 createStartNpc(class_3222 player) {
        return createTaggedNpc(
                player,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                "Battle Factory Starter",
                START_NPC_TAG
        );
    }

    public static class_1297 createOptionsNpc(class_3222 player) {
        return createTaggedNpc(
                player,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                "Battle Factory Counter",
                OPTIONS_NPC_TAG
        );
    }

    /**
     * Matches NPCs with any of the three tags inside the player's box widened by
     * method_1014(radius), discards each one, and returns how many were matched.
     */
    public static int removeNearbyNpcs(class_3222 player, double radius) {
        List<class_1297> npcs = player.method_51469().method_8333(
                player,
                player.method_5829().method_1014(radius),
                BattleFactoryNpcController::isBattleFactoryNpc
        );

        for (class_1297 npc : npcs) {
            npc.method_31472();
        }

        return npcs.size();
    }

    public static boolean isBattleFactoryNpc(class_1297 entity) {
        return entity.method_5752().contains(START_NPC_TAG)
                || entity.method_5752().contains(OPTIONS_NPC_TAG)
                || entity.method_5752().contains(OPPONENT_NPC_TAG);
    }

    /**
     * Picks the counter NPC with the smallest method_5858 value relative to the player, or empty
     * when none is in range.
     */
    public static Optional<class_1297> findNearestOptionsNpc(class_3222 player, double radius) {
        return player.method_51469().method_8333(
                player,
                player.method_5829().method_1014(radius),
                entity -> entity.method_5752().contains(OPTIONS_NPC_TAG)
        ).stream().min((left, right) -> Double.compare(left.method_5858(player), right.method_5858(player)));
    }

    /**
     * Same search as findNearestOptionsNpc, filtered on the start tag instead.
     */
    public static Optional<class_1297> findNearestStartNpc(class_3222 player, double radius) {
        return player.method_51469().method_8333(
                player,
                player.method_5829().method_1014(radius),
                entity -> entity.method_5752().contains(START_NPC_TAG)
        ).stream().min((left, right) -> Double.compare(left.method_5858(player), right.method_5858(player)));
    }

    private static class_1269 handleStartNpc(class_3222 serverPlayer, class_1297 startNpc) {
        BattleFactorySession session = Testmod.BATTLE_FACTORY_SESSIONS.getSession(serverPlayer);
        // A non-empty rented party means a challenge has already started, so the starter refuses
        // and points the player to the counter instead of opening a second start menu.
        if (session != null && !session.rentedParty().isEmpty()) {
            serverPlayer.method_43496(class_2561.method_43470("A challenge is already in progress. Use the Battle Factory Counter."));
            return class_1269.field_5812;
        }

        // With no session yet nothing is tracked; the starter id is only recorded for an existing
        // session whose rented party is empty.
        if (session != null) {
            Testmod.BATTLE_FACTORY_SESSIONS.setTrackedStarterNpc(serverPlayer, startNpc.method_5667());
        }

        // The menu is built by the factory when the screen opens and receives the shared session
        // manager, not the session looked up above.
        class_3908 screenHandlerFactory = new class_747(
                (syncId, inventory, menuPlayer) -> new BattleFactoryStartMenu(
                        syncId,
                        inventory,
                        Testmod.BATTLE_FACTORY_SESSIONS
                ),
                class_2561.method_43470("Battle Factory Start")
        );
        serverPlayer.method_17355(screenHandlerFactory);
        return class_1269.field_5812;
    }

    private static class_1269 handleOptionsNpc(class_3222 serverPlayer, class_1297 counterNpc) {
        BattleFactorySession session = Testmod.BATTLE_FACTORY_SESSIONS.getSession(serverPlayer);
        // Both refusals still return field_5812, so the click is consumed even though no menu
        // opens.
        if (session == null || session.rentedParty().isEmpty()) {
            serverPlayer.method_43496(class_2561.method_43470("Start a Battle Factory challenge first."));
            return class_1269.field_5812;
        }

        if (Testmod.BATTLE_FACTORY_SESSIONS.hasActiveBattle(serverPlayer)) {
            serverPlayer.method_43496(class_2561.method_43470("A Battle Factory battle is already in progress."));
            return class_1269.field_5812;
        }

        // Tracking happens only after both checks pass, so a refused click leaves any previously
        // tracked counter id untouched.
        Testmod.BATTLE_FACTORY_SESSIONS.setTrackedCounterNpc(serverPlayer, counterNpc.method_5667());

        // Unlike the start menu, this one also captures the session object fetched above and works
        // on that instance.
        class_3908 screenHandlerFactory = new class_747(
                (syncId, inventory, menuPlayer) -> new BattleFactoryOptionsMenu(
                        syncId,
                        inventory,
                        session,
                        Testmod.BATTLE_FACTORY_SESSIONS
                ),
                class_2561.method_43470("Battle Factory Counter")
        );
        serverPlayer.method_17355(screenHandlerFactory);
        return class_1269.field_5812;
    }

    private static class_1646 createTaggedNpc(
            class_3222 player,
            double x,
            double y,
            double z,
            String name,
            String tag
    ) {
        class_1646 npc = class_1299.field_6077.method_5883(player.method_51469());
        // A null result from method_5883 becomes an exception, so callers never receive a null
        // NPC.
        if (npc == null) {
            throw new IllegalStateException("Failed to create Battle Factory NPC");
        }

        // Position, name, flags and tag are all set before method_8649 adds the entity, so it
        // enters the world already configured.
        npc.method_5814(x, y, z);
        npc.method_5665(class_2561.method_43470(name));
        npc.method_5880(true);
        npc.method_5977(true);
        npc.method_5684(true);
        npc.method_5803(true);
        npc.method_5971();
        // This tag is what later lets isBattleFactoryNpc and the interaction handlers recognise
        // the entity.
        npc.method_5780(tag);
        player.method_51469().method_8649(npc);
        return npc;
    }
}
