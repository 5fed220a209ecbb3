/*
 * Spawns, tags, finds and removes the villager NPCs used by Battle Rogue and routes player
 * interactions with them. Entity tags mark the three NPC roles. registerInteractions installs one
 * entity-interaction listener that acts only on the server. It consumes every hand's clicks on
 * tagged NPCs, drops quick repeats through a per-player gate, ignores opponent NPCs, and opens
 * either the start menu or, when the player has a session, the reward menu. The gate map is static
 * and keyed by player UUID.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue.npc;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSession;
import jp.fenvinia.cobblemonbattleplus.battlerogue.gui.BattleRogueRewardMenu;
import jp.fenvinia.cobblemonbattleplus.battlerogue.gui.BattleRogueStartMenu;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;

public final class BattleRogueNpcController {
    /**
     * Two clicks on the same NPC count as one when their game times differ by at most 4 ticks.
     */
    private static final long INTERACTION_COOLDOWN_TICKS = 4L;

    /**
     * These strings are stored as entity tags, and every role check compares against them.
     * Changing a value leaves previously spawned NPCs unrecognised.
     */
    public static final String START_NPC_TAG = "cobblemonbattleplus.battle_rogue_start_npc";
    public static final String OPTIONS_NPC_TAG = "cobblemonbattleplus.battle_rogue_options_npc";
    public static final String OPPONENT_NPC_TAG = "cobblemonbattleplus.battle_rogue_opponent_npc";

    /**
     * Keeps only each player's most recent accepted interaction. Clicking a different entity
     * replaces the entry.
     */
    private static final Map<UUID, InteractionGate> INTERACTION_GATES = new ConcurrentHashMap<>();

    private BattleRogueNpcController() {
    }

    public static void registerInteractions() {
        InteractionEvent.INTERACT_ENTITY.register((player, entity, hand) -> {
            // Client-side calls and non-server players pass through, so normal handling continues.
            if (player.level().isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return EventResult.pass();
            }
            if (!isBattleRogueNpc(entity)) {
                return EventResult.pass();
            }
            // Off-hand clicks on tagged NPCs are consumed without action, so only the main-hand
            // event can open a menu.
            if (hand != InteractionHand.MAIN_HAND) {
                return EventResult.interruptTrue();
            }
            // Checked before dispatching on role, so repeats are swallowed for every role.
            // Opponent NPCs still update the gate.
            if (isDuplicateInteraction(serverPlayer, entity)) {
                return EventResult.interruptTrue();
            }
            // Opponent NPCs are consumed with no action.
            if (entity.getTags().contains(OPPONENT_NPC_TAG)) {
                return EventResult.interruptTrue();
            }
            if (entity.getTags().contains(START_NPC_TAG)) {
                return handleStartNpc(serverPlayer);
            }
            if (entity.getTags().contains(OPTIONS_NPC_TAG)) {
                return handleOptionsNpc(serverPlayer);
            }
            return EventResult.pass();
        });
    }

    /**
     * Spawns at the player's position. The tag decides which handler runs when the NPC is clicked.
     */
    public static Entity createStartNpc(ServerPlayer player) {
        return createTaggedNpc(player, DisplayTextConfig.text("battle_rogue.npc.starter"), START_NPC_TAG);
    }

    public static Entity createOptionsNpc(ServerPlayer player) {
        return createTaggedNpc(player, DisplayTextConfig.text("battle_rogue.npc.counter"), OPTIONS_NPC_TAG);
    }

    /**
     * Discards each NPC of any role inside the player's bounding box grown by radius on every
     * side, excluding the player. Returns how many were removed.
     */
    public static int removeNearbyNpcs(ServerPlayer player, double radius) {
        List<Entity> npcs = player.serverLevel().getEntities(
                player,
                player.getBoundingBox().inflate(radius),
                BattleRogueNpcController::isBattleRogueNpc
        );
        for (Entity npc : npcs) {
            npc.discard();
        }
        return npcs.size();
    }

    /**
     * Picks the options NPC with the smallest squared distance to the player. The result is empty
     * when no options NPC is inside the grown box.
     */
    public static Optional<Entity> findNearestOptionsNpc(ServerPlayer player, double radius) {
        return player.serverLevel().getEntities(
                player,
                player.getBoundingBox().inflate(radius),
                entity -> entity.getTags().contains(OPTIONS_NPC_TAG)
        ).stream().min((left, right) -> Double.compare(left.distanceToSqr(player), right.distanceToSqr(player)));
    }

    public static boolean isBattleRogueNpc(Entity entity) {
        return entity.getTags().contains(START_NPC_TAG)
                || entity.getTags().contains(OPTIONS_NPC_TAG)
                || entity.getTags().contains(OPPONENT_NPC_TAG);
    }

    /**
     * Each time the provider opens, it builds a new start menu backed by the shared session
     * manager.
     */
    private static EventResult handleStartNpc(ServerPlayer player) {
        MenuProvider provider = new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleRogueStartMenu(
                        syncId,
                        inventory,
                        CobblemonBattlePlus.BATTLE_ROGUE_SESSIONS
                ),
                DisplayTextConfig.text("battle_rogue.title.start")
        );
        player.openMenu(provider);
        return EventResult.interruptTrue();
    }

    private static EventResult handleOptionsNpc(ServerPlayer player) {
        BattleRogueSession session = CobblemonBattlePlus.BATTLE_ROGUE_SESSIONS.getSession(player);
        // Without a session the reward menu never opens, but the click is still consumed.
        if (session == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.no_session"));
            return EventResult.interruptTrue();
        }

        MenuProvider provider = new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleRogueRewardMenu(
                        syncId,
                        inventory,
                        CobblemonBattlePlus.BATTLE_ROGUE_SESSIONS
                ),
                DisplayTextConfig.text("battle_rogue.title.counter")
        );
        player.openMenu(provider);
        return EventResult.interruptTrue();
    }

    /**
     * Spawns a villager at the player's exact position with AI disabled and set invulnerable,
     * silent, persistent and tagged, then adds it to the world. Throws if the entity type returns
     * null.
     */
    private static Villager createTaggedNpc(ServerPlayer player, Component name, String tag) {
        Villager npc = EntityType.VILLAGER.create(player.serverLevel());
        if (npc == null) {
            throw new IllegalStateException("Failed to create Battle Rogue NPC");
        }

        npc.setPos(player.getX(), player.getY(), player.getZ());
        npc.setCustomName(name);
        npc.setCustomNameVisible(true);
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.addTag(tag);
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    // Ignores repeated interactions with the same entity within a few ticks.
    private static boolean isDuplicateInteraction(ServerPlayer player, Entity entity) {
        long currentTick = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        InteractionGate previous = INTERACTION_GATES.get(playerId);
        // For example, a click at tick 100 stores (entity, 100). Another click on the same entity
        // at tick 104 gives 104 - 100 = 4, which is at most 4, so it is dropped and the stored
        // tick stays 100. A click at tick 105 passes and becomes the new entry.
        if (previous != null
                && previous.entityId().equals(entity.getUUID())
                && currentTick - previous.tick() <= INTERACTION_COOLDOWN_TICKS) {
            return true;
        }

        // Each accepted click replaces the entry, so clicks that alternate between two NPCs are
        // never filtered.
        INTERACTION_GATES.put(playerId, new InteractionGate(entity.getUUID(), currentTick));
        return false;
    }

    /**
     * The entity last clicked and the game tick of that click.
     */
    private record InteractionGate(UUID entityId, long tick) {
    }
}
