/*
 * Spawns and handles the server-side Battle Factory villager NPCs, which are recognised only by
 * their scoreboard tags and not by entity type. The create methods build a frozen, invulnerable,
 * persistent villager that carries one role tag and, optionally, a quick-startup tag.
 * registerInteractions installs a single entity-interaction listener. That listener ignores
 * client-side calls and untagged entities, consumes off-hand and repeated clicks, and then
 * dispatches on the role tag to the start menu, the options menu or the point shop. Debouncing
 * keeps per-player state in a shared concurrent map keyed by player UUID.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.npc;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryOptionsMenu;
import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryStartMenu;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.shop.BattlePointShopService;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;

public final class BattleFactoryNpcController {
    /**
     * Measured in server game ticks. A second click on the same NPC counts as a duplicate when it
     * arrives at most 4 ticks after the recorded one, so a click exactly 4 ticks later is still
     * rejected.
     */
    private static final long INTERACTION_COOLDOWN_TICKS = 4L;
    public static final String START_NPC_TAG = "cobblemonbattleplus.battle_factory_start_npc";
    public static final String OPTIONS_NPC_TAG = "cobblemonbattleplus.battle_factory_options_npc";
    public static final String POINT_SHOP_NPC_TAG = "cobblemonbattleplus.battle_factory_point_shop_npc";
    public static final String OPPONENT_NPC_TAG = "cobblemonbattleplus.battle_factory_opponent_npc";
    /**
     * Holds only the last NPC each player clicked and the tick of that click. Entries are keyed by
     * player UUID and are overwritten, but this class never removes them.
     */
    private static final Map<UUID, InteractionGate> INTERACTION_GATES = new ConcurrentHashMap<>();

    private BattleFactoryNpcController() {
    }

    public static void registerInteractions() {
        // Returning pass lets the click continue to other handlers, while interruptTrue consumes
        // it. Every tagged NPC click ends up consumed, even when nothing opens.
        InteractionEvent.INTERACT_ENTITY.register((player, entity, hand) -> {
            if (player.level().isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
                return EventResult.pass();
            }
            if (!isBattleFactoryNpc(entity)) {
                return EventResult.pass();
            }
            // Off-hand clicks on a factory NPC are consumed without action, so only the main-hand
            // pass of a click can reach the menu handlers.
            if (hand != InteractionHand.MAIN_HAND) {
                return EventResult.interruptTrue();
            }
            // Ignore repeated interactions with the same NPC within the cooldown window.
            if (isDuplicateInteraction(serverPlayer, entity)) {
                return EventResult.interruptTrue();
            }
            // Opponent NPCs are checked first, so a clicked opponent opens nothing even if it also
            // carries another role tag.
            if (entity.getTags().contains(OPPONENT_NPC_TAG)) {
                return EventResult.interruptTrue();
            }
            if (entity.getTags().contains(START_NPC_TAG)) {
                return handleStartNpc(serverPlayer, entity);
            }
            if (entity.getTags().contains(OPTIONS_NPC_TAG)) {
                return handleOptionsNpc(serverPlayer, entity);
            }
            if (entity.getTags().contains(POINT_SHOP_NPC_TAG)) {
                return handlePointShopNpc(serverPlayer);
            }
            return EventResult.pass();
        });
    }

    /**
     * Spawns the starter NPC at the player's exact position and returns the live villager.
     */
    public static Entity createStartNpc(ServerPlayer player) {
        return createTaggedNpc(
                player,
                player.getX(),
                player.getY(),
                player.getZ(),
                DisplayTextConfig.text("battle_factory.npc.starter"),
                START_NPC_TAG);
    }

    /**
     * Same as createStartNpc, but at the given coordinates. quickStartupTag is added as a second
     * tag unless it is null or blank.
     */
    public static Entity createQuickStartupStartNpc(ServerPlayer player, double x, double y, double z, String quickStartupTag) {
        return createTaggedNpc(
                player,
                x,
                y,
                z,
                DisplayTextConfig.text("battle_factory.npc.starter"),
                START_NPC_TAG,
                quickStartupTag);
    }

    public static Entity createOptionsNpc(ServerPlayer player) {
        return createTaggedNpc(
                player,
                player.getX(),
                player.getY(),
                player.getZ(),
                DisplayTextConfig.text("battle_factory.npc.counter"),
                OPTIONS_NPC_TAG);
    }

    public static Entity createQuickStartupOptionsNpc(ServerPlayer player, double x, double y, double z, String quickStartupTag) {
        return createTaggedNpc(
                player,
                x,
                y,
                z,
                DisplayTextConfig.text("battle_factory.npc.counter"),
                OPTIONS_NPC_TAG,
                quickStartupTag);
    }

    public static Entity createPointShopNpc(ServerPlayer player) {
        return createTaggedNpc(
                player,
                player.getX(),
                player.getY(),
                player.getZ(),
                DisplayTextConfig.text("battle_factory.npc.shop"),
                POINT_SHOP_NPC_TAG);
    }

    /**
     * Discards every tagged factory NPC, opponents included, inside the player's bounding box
     * grown by radius on every side, and returns how many were removed. For a 0.6 by 1.8 player
     * box, a radius of 5 searches a box 10.6 wide and 11.8 tall.
     */
    public static int removeNearbyNpcs(ServerPlayer player, double radius) {
        List<Entity> npcs = player.serverLevel().getEntities(
                player,
                player.getBoundingBox().inflate(radius),
                BattleFactoryNpcController::isBattleFactoryNpc);
        for (Entity npc : npcs) {
            npc.discard();
        }
        return npcs.size();
    }

    /**
     * Only tags are checked, so any entity type carrying one of the four tags is treated as a
     * factory NPC.
     */
    public static boolean isBattleFactoryNpc(Entity entity) {
        return entity.getTags().contains(START_NPC_TAG)
                || entity.getTags().contains(OPTIONS_NPC_TAG)
                || entity.getTags().contains(POINT_SHOP_NPC_TAG)
                || entity.getTags().contains(OPPONENT_NPC_TAG);
    }

    /**
     * Returns the closest options NPC by squared distance, which orders entities the same way as
     * true distance without a square root. The result is empty when none lie in the inflated box.
     */
    public static Optional<Entity> findNearestOptionsNpc(ServerPlayer player, double radius) {
        return player.serverLevel().getEntities(
                player,
                player.getBoundingBox().inflate(radius),
                entity -> entity.getTags().contains(OPTIONS_NPC_TAG)
        ).stream().min((left, right) -> Double.compare(left.distanceToSqr(player), right.distanceToSqr(player)));
    }

    /**
     * Same search as findNearestOptionsNpc, but for starter NPCs.
     */
    public static Optional<Entity> findNearestStartNpc(ServerPlayer player, double radius) {
        return player.serverLevel().getEntities(
                player,
                player.getBoundingBox().inflate(radius),
                entity -> entity.getTags().contains(START_NPC_TAG)
        ).stream().min((left, right) -> Double.compare(left.distanceToSqr(player), right.distanceToSqr(player)));
    }

    /**
     * The quick-startup binding happens before any session check, so it runs even when the early
     * challenge-in-progress reply returns. A session with a non-empty rented party blocks the
     * menu. An existing session without one records this NPC as its tracked starter. With no
     * session at all, the menu opens untracked.
     */
    private static EventResult handleStartNpc(ServerPlayer serverPlayer, Entity startNpc) {
        CobblemonBattlePlus.QUICK_STARTUPS.bindFromNpc(serverPlayer, startNpc, "battle_factory");
        BattleFactorySession session = CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSession(serverPlayer);
        if (session != null && !session.rentedParty().isEmpty()) {
            serverPlayer.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.challenge_in_progress"));
            return EventResult.interruptTrue();
        }
        if (session != null) {
            CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.setTrackedStarterNpc(serverPlayer, startNpc.getUUID());
        }
        // The menu is built by the provider when openMenu runs, and it receives the shared session
        // manager rather than a particular session.
        MenuProvider provider = new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleFactoryStartMenu(
                        syncId,
                        inventory,
                        CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS
                ),
                DisplayTextConfig.text("battle_factory.title.start")
        );
        serverPlayer.openMenu(provider);
        return EventResult.interruptTrue();
    }

    /**
     * Opens the options menu only when the player has a session with a rented party and no active
     * battle. Only after both checks pass is this NPC recorded as the tracked counter NPC. The
     * menu captures the session object fetched at click time.
     */
    private static EventResult handleOptionsNpc(ServerPlayer serverPlayer, Entity counterNpc) {
        CobblemonBattlePlus.QUICK_STARTUPS.bindFromNpc(serverPlayer, counterNpc, "battle_factory");
        BattleFactorySession session = CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.getSession(serverPlayer);
        if (session == null || session.rentedParty().isEmpty()) {
            serverPlayer.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.start_first"));
            return EventResult.interruptTrue();
        }
        if (CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.hasActiveBattle(serverPlayer)) {
            serverPlayer.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_in_progress"));
            return EventResult.interruptTrue();
        }

        CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.setTrackedCounterNpc(serverPlayer, counterNpc.getUUID());
        MenuProvider provider = new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleFactoryOptionsMenu(
                        syncId,
                        inventory,
                        session,
                        CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS
                ),
                DisplayTextConfig.text("battle_factory.title.counter")
        );
        serverPlayer.openMenu(provider);
        return EventResult.interruptTrue();
    }

    /**
     * Hands the click to the point shop service with 0 as its second argument, and always consumes
     * the click.
     */
    private static EventResult handlePointShopNpc(ServerPlayer serverPlayer) {
        BattlePointShopService.open(serverPlayer, 0);
        return EventResult.interruptTrue();
    }

    private static Villager createTaggedNpc(
            ServerPlayer player,
            double x,
            double y,
            double z,
            Component name,
            String tag
    ) {
        // A null quick-startup tag makes the full overload skip the extra tag.
        return createTaggedNpc(player, x, y, z, name, tag, null);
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
        // The entity factory can return null, and an exception is raised so callers never receive
        // a missing NPC.
        Villager npc = EntityType.VILLAGER.create(player.serverLevel());
        if (npc == null) {
            throw new IllegalStateException("Failed to create Battle Factory NPC");
        }
        // Everything is configured before addFreshEntity, so the villager enters the world already
        // named, without AI, invulnerable, silent and exempt from despawning.
        npc.setPos(x, y, z);
        npc.setCustomName(name);
        npc.setCustomNameVisible(true);
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.addTag(tag);
        // Blank quick-startup tags are skipped, so only a meaningful second tag is added.
        if (quickStartupTag != null && !quickStartupTag.isBlank()) {
            npc.addTag(quickStartupTag);
        }
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    /**
     * Example: a click on NPC A at tick 100 stores (A, 100). Another click on A at tick 104 gives
     * 104 - 100 = 4, which is within the window, so it is a duplicate and the gate is not
     * refreshed. A click at tick 105 passes and stores (A, 105). A click on NPC B in between
     * replaces the gate, so clicks that alternate between NPCs are never debounced.
     */
    private static boolean isDuplicateInteraction(ServerPlayer player, Entity entity) {
        long currentTick = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        InteractionGate previous = INTERACTION_GATES.get(playerId);
        if (previous != null
                && previous.entityId().equals(entity.getUUID())
                && currentTick - previous.tick() <= INTERACTION_COOLDOWN_TICKS) {
            return true;
        }
        INTERACTION_GATES.put(playerId, new InteractionGate(entity.getUUID(), currentTick));
        return false;
    }

    /**
     * Last NPC a player clicked and the game tick of that click.
     */
    private record InteractionGate(UUID entityId, long tick) {
    }
}
