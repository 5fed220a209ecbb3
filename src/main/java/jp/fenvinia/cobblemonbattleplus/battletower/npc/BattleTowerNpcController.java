/*
 * Spawns and services the villager NPCs that front the Battle Tower, marking each one with a
 * scoreboard tag that names its role. registerInteractions hooks server-side entity clicks and
 * keeps only clicks on tagged NPCs. It drops off-hand clicks and rapid repeat clicks through a
 * per-player gate map, then sends start and options NPCs to their menu openers, while opponent
 * NPCs just absorb the click. The create methods build frozen, invulnerable, silent, persistent
 * villagers, either at the player or at given coordinates, optionally with an extra quick-startup
 * tag. Removal and lookup scan the player's enlarged bounding box for those same tags.
 */
package jp.fenvinia.cobblemonbattleplus.battletower.npc;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battletower.gui.BattleTowerOptionsMenu;
import jp.fenvinia.cobblemonbattleplus.battletower.gui.BattleTowerStartMenu;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;

public final class BattleTowerNpcController {
    /**
     * Window in game ticks, inclusive: if a click on the same NPC is accepted at tick 100, a
     * repeat at tick 104 gives 104 - 100 = 4 <= 4 and is ignored, while one at tick 105 is
     * accepted.
     */
    private static final long INTERACTION_COOLDOWN_TICKS = 4L;
    public static final String START_NPC_TAG = "cobblemonbattleplus.battle_tower_start_npc";
    public static final String OPTIONS_NPC_TAG = "cobblemonbattleplus.battle_tower_options_npc";
    public static final String OPPONENT_NPC_TAG = "cobblemonbattleplus.battle_tower_opponent_npc";

    /**
     * Holds one entry per player UUID with the last accepted NPC and its tick; an entry is
     * replaced on each accepted click, and nothing in this class removes one.
     */
    private static final Map<UUID, InteractionGate> INTERACTION_GATES = new ConcurrentHashMap<>();

    private BattleTowerNpcController() {
    }

    public static void registerInteractions() {
        InteractionEvent.INTERACT_ENTITY.register((player, entity, hand) -> {
            // Client-side events and non-server players pass through unchanged, so normal handling
            // continues for them.
            if (!(player.level().isClientSide) && player instanceof ServerPlayer serverPlayer) {
                if (!isBattleTowerNpc(entity)) {
                    return EventResult.pass();
                }
                // The off-hand click is still consumed rather than passed, so normal villager
                // handling cannot start from it; only the main hand reaches the menus.
                if (hand != InteractionHand.MAIN_HAND) {
                    return EventResult.interruptTrue();
                }
                // This runs after the hand check, so only main-hand clicks record or refresh a
                // player's gate.
                if (isDuplicateInteraction(serverPlayer, entity)) {
                    return EventResult.interruptTrue();
                }

                // The opponent tag is tested before the start and options tags, so an entity that
                // also carries the opponent tag never opens a menu.
                if (entity.getTags().contains(OPPONENT_NPC_TAG)) {
                    return EventResult.interruptTrue();
                }
                if (entity.getTags().contains(START_NPC_TAG)) {
                    return handleStartNpc(serverPlayer, entity);
                }
                if (entity.getTags().contains(OPTIONS_NPC_TAG)) {
                    return handleOptionsNpc(serverPlayer, entity);
                }
                return EventResult.pass();
            }
            return EventResult.pass();
        });
    }

    public static Entity createStartNpc(ServerPlayer player) {
        return createTaggedNpc(player, DisplayTextConfig.text("battle_tower.npc.starter"), START_NPC_TAG);
    }

    public static Entity createQuickStartupStartNpc(ServerPlayer player, double x, double y, double z, String quickStartupTag) {
        return createTaggedNpc(
            player,
            x,
            y,
            z,
            DisplayTextConfig.text("battle_tower.npc.starter"),
            START_NPC_TAG,
            quickStartupTag
        );
    }

    public static Entity createOptionsNpc(ServerPlayer player) {
        return createTaggedNpc(player, DisplayTextConfig.text("battle_tower.npc.counter"), OPTIONS_NPC_TAG);
    }

    public static Entity createQuickStartupOptionsNpc(ServerPlayer player, double x, double y, double z, String quickStartupTag) {
        return createTaggedNpc(
            player,
            x,
            y,
            z,
            DisplayTextConfig.text("battle_tower.npc.counter"),
            OPTIONS_NPC_TAG,
            quickStartupTag
        );
    }

    /**
     * Discards every NPC carrying any of the three role tags whose box meets the player's box
     * grown by radius, and returns how many were discarded; the player itself is excluded by the
     * first argument.
     */
    public static int removeNearbyNpcs(ServerPlayer player, double radius) {
        List<Entity> npcs = player.serverLevel().getEntities(
            player,
            player.getBoundingBox().inflate(radius),
            BattleTowerNpcController::isBattleTowerNpc
        );
        for (Entity npc : npcs) {
            npc.discard();
        }
        return npcs.size();
    }

    /**
     * Compares squared distances to the player and returns the closest options NPC, or an empty
     * Optional when none lies in range.
     */
    public static Optional<Entity> findNearestOptionsNpc(ServerPlayer player, double radius) {
        return player.serverLevel().getEntities(
            player,
            player.getBoundingBox().inflate(radius),
            entity -> entity.getTags().contains(OPTIONS_NPC_TAG)
        ).stream().min((left, right) -> Double.compare(left.distanceToSqr(player), right.distanceToSqr(player)));
    }

    public static boolean isBattleTowerNpc(Entity entity) {
        return entity.getTags().contains(START_NPC_TAG)
            || entity.getTags().contains(OPTIONS_NPC_TAG)
            || entity.getTags().contains(OPPONENT_NPC_TAG);
    }

    private static EventResult handleStartNpc(ServerPlayer player, Entity startNpc) {
        // The quick-startup binding is made before the menu opens; the menu gets the shared
        // session manager from CobblemonBattlePlus.
        CobblemonBattlePlus.QUICK_STARTUPS.bindFromNpc(player, startNpc, "battle_tower");
        MenuProvider provider = new SimpleMenuProvider(
            (id, inv, p) -> new BattleTowerStartMenu(id, inv, CobblemonBattlePlus.BATTLE_TOWER_SESSIONS),
            DisplayTextConfig.text("battle_tower.title.start")
        );
        player.openMenu(provider);
        return EventResult.interruptTrue();
    }

    private static EventResult handleOptionsNpc(ServerPlayer player, Entity optionsNpc) {
        // The binding still happens when the session check below fails and no menu opens.
        CobblemonBattlePlus.QUICK_STARTUPS.bindFromNpc(player, optionsNpc, "battle_tower");
        // Without an active tower session the player gets a message instead of the options menu,
        // and the click is still consumed.
        if (CobblemonBattlePlus.BATTLE_TOWER_SESSIONS.getSession(player) == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.no_session"));
            return EventResult.interruptTrue();
        }
        MenuProvider provider = new SimpleMenuProvider(
            (id, inv, p) -> new BattleTowerOptionsMenu(id, inv, CobblemonBattlePlus.BATTLE_TOWER_SESSIONS),
            DisplayTextConfig.text("battle_tower.title.counter")
        );
        player.openMenu(provider);
        return EventResult.interruptTrue();
    }

    private static Villager createTaggedNpc(ServerPlayer player, Component name, String tag) {
        // Spawns at the player's current position, with no quick-startup tag.
        return createTaggedNpc(player, player.getX(), player.getY(), player.getZ(), name, tag, null);
    }

    private static Villager createTaggedNpc(
        ServerPlayer player,
        double x,
        double y,
        double z,
        Component name,
        String tag,
        String quickStartupTag
    ) {
        // create may return null; turning that into an exception means callers always get a real,
        // spawned entity back.
        Villager npc = EntityType.VILLAGER.create(player.serverLevel());
        if (npc == null) {
            throw new IllegalStateException("Failed to create Battle Tower NPC");
        }
        npc.setPos(x, y, z);
        npc.setCustomName(name);
        npc.setCustomNameVisible(true);
        // No AI keeps the villager in place, invulnerable and silent keep it from being hurt or
        // making noise, and required persistence keeps it from despawning.
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.addTag(tag);
        // A null or blank quick-startup tag is skipped, so only the role tag is added.
        if (quickStartupTag != null && !quickStartupTag.isBlank()) {
            npc.addTag(quickStartupTag);
        }
        // Every tag and flag is set before the entity joins the level, so it never exists in the
        // world untagged.
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    // Ignores repeated clicks by the same player on the same NPC within the cooldown window.
    private static boolean isDuplicateInteraction(ServerPlayer player, Entity entity) {
        long currentTick = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        InteractionGate previous = INTERACTION_GATES.get(playerId);
        if (previous != null && previous.entityId().equals(entity.getUUID())
            && currentTick - previous.tick() <= INTERACTION_COOLDOWN_TICKS) {
            return true;
        }
        // A rejected click does not refresh the stored tick, so the window runs from the last
        // accepted click; a click on a different NPC replaces the gate right away.
        INTERACTION_GATES.put(playerId, new InteractionGate(entity.getUUID(), currentTick));
        return false;
    }

    private record InteractionGate(UUID entityId, long tick) {
    }
}
