/*
 * Sets up the mod's shared behaviour: init registers two items and a creative tab, creates the RCT
 * API instance, hooks NPC interactions, and subscribes to entity, experience, lifecycle, tick,
 * quit and command events. Static managers for factory, tower and rogue sessions, arenas and quick
 * startups are created when the class loads and are shared by the commands and handlers. NPCs
 * owned by the four controllers cannot be hurt and are healed instead of dying. Two post-tick
 * handlers check, every 40 ticks, whether players in factory or rogue challenges have strayed too
 * far, and then forfeit or fail them.
 */
package jp.fenvinia.cobblemonbattleplus;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.gitlab.srcmc.rctapi.api.RCTApi;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import java.util.UUID;

import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaManager;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSupport;
import jp.fenvinia.cobblemonbattleplus.battlefactory.command.BattleFactoryCommand;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSession;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSessionManager;
import jp.fenvinia.cobblemonbattleplus.battlerogue.command.BattleRogueCommand;
import jp.fenvinia.cobblemonbattleplus.battlerogue.npc.BattleRogueNpcController;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSessionManager;
import jp.fenvinia.cobblemonbattleplus.battletower.command.BattleTowerCommand;
import jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController;
import jp.fenvinia.cobblemonbattleplus.item.BattlePlusManagerItem;
import jp.fenvinia.cobblemonbattleplus.npc.TrainerNpcTextureSync;
import jp.fenvinia.cobblemonbattleplus.quickstartup.QuickStartupService;
import jp.fenvinia.cobblemonbattleplus.trainernpc.command.TrainerNpcCommand;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CobblemonBattlePlus {
    public static final String MOD_ID = "cobblemonbattleplus";
    /**
     * Checks run only on ticks whose count is a multiple of this, which at the standard 20 ticks
     * per second is about every 2 seconds.
     */
    private static final int DISTANCE_CHECK_INTERVAL = 40;
    /**
     * Squared limit of 16 blocks (16*16=256) from the counter NPC, compared against distanceToSqr
     * so no square root is needed.
     */
    private static final double COUNTER_MAX_DISTANCE_SQR = 256.0;
    /**
     * Squared limit of 32 blocks (32*32=1024) from the opponent NPC. It is used for factory
     * battles without a reserved arena slot and for every rogue battle.
     */
    private static final double OPPONENT_MAX_DISTANCE_SQR = 1024.0;
    /**
     * Entries added below reach the game registries only when init calls register on each deferred
     * register.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(MOD_ID, Registries.ITEM);
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(MOD_ID, Registries.CREATIVE_MODE_TAB);

    /**
     * Single shared instances, reached by the commands, both tick handlers and the quit handler.
     */
    public static final BattleFactorySessionManager BATTLE_FACTORY_SESSIONS = new BattleFactorySessionManager();
    public static final BattleTowerSessionManager BATTLE_TOWER_SESSIONS = new BattleTowerSessionManager();
    public static final BattleRogueSessionManager BATTLE_ROGUE_SESSIONS = new BattleRogueSessionManager();
    public static final BattleArenaManager BATTLE_ARENAS = new BattleArenaManager();
    public static final QuickStartupService QUICK_STARTUPS = new QuickStartupService();

    public static final RegistrySupplier<Item> BATTLE_PLUS_MANAGER = ITEMS.register("battle_plus_manager",
        () -> new BattlePlusManagerItem(new Item.Properties().stacksTo(1)));

    public static final RegistrySupplier<Item> TRAINER_NPC_REMOVER = ITEMS.register("trainer_npc_remover",
        () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * The icon and contents call get() inside lambdas, so the item suppliers are resolved only
     * when the tab is built, not when this field is initialised.
     */
    public static final RegistrySupplier<CreativeModeTab> CREATIVE_TAB = CREATIVE_TABS.register("main",
        () -> CreativeTabRegistry.create(builder -> builder
            .title(Component.translatable("itemGroup.cobblemonbattleplus.main"))
            .icon(() -> new ItemStack(BATTLE_PLUS_MANAGER.get()))
            .displayItems((parameters, output) -> {
                output.accept(BATTLE_PLUS_MANAGER.get());
                output.accept(TRAINER_NPC_REMOVER.get());
            })));

    /**
     * Read and written only inside the synchronized init, so the handlers below are registered
     * once.
     */
    private static boolean initialized;

    private CobblemonBattlePlus() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }

        // Runs before the flag is set, so if it throws, initialized stays false and a later call
        // tries again.
        TrainerNpcTextureSync.initialize();
        initialized = true;

        // アイテムとクリエイティブモードタブを登録
        ITEMS.register();
        CREATIVE_TABS.register();
        // Creates the instance under MOD_ID that the SERVER_STARTED handler later fetches by the
        // same id.
        RCTApi.initInstance(MOD_ID);
        BattleFactoryCommand.registerAreaSelectionHandler();
        BattleFactoryNpcController.registerInteractions();
        BattleTowerNpcController.registerInteractions();
        BattleRogueNpcController.registerInteractions();
        TrainerNpcController.registerInteractions();
        // interruptFalse cancels damage to protected NPCs, while any other entity passes through
        // unchanged.
        EntityEvent.LIVING_HURT.register((entity, source, amount) ->
            isProtectedNpc(entity)
                ? EventResult.interruptFalse()
                : EventResult.pass());
        // Covers deaths that the hurt handler did not stop: the NPC is restored to full health and
        // the death is interrupted.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (!isProtectedNpc(entity)) {
                return EventResult.pass();
            }
            entity.setHealth(entity.getMaxHealth());
            return EventResult.interruptFalse();
        });
        // Blocks experience for Pokémon that a factory, tower or rogue session marks as its own.
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.subscribe(event -> {
            if (BATTLE_FACTORY_SESSIONS.isBattleFactoryRentalPokemon(event.getPokemon())
                || BATTLE_TOWER_SESSIONS.isBattleTowerPokemon(event.getPokemon())
                || BATTLE_ROGUE_SESSIONS.isBattleRoguePokemon(event.getPokemon())) {
                event.cancel();
            }
        });

        LifecycleEvent.SERVER_STARTED.register(server -> RCTApi.getInstance(MOD_ID)
            .getTrainerRegistry()
            .init(server));

        TickEvent.SERVER_POST.register(CobblemonBattlePlus::tickBattleFactorySessions);
        TickEvent.SERVER_POST.register(CobblemonBattlePlus::tickBattleRogueSessions);

        // Clears all per-player state, so nothing keeps tracking a player who has disconnected.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            BATTLE_FACTORY_SESSIONS.endSession(player);
            BATTLE_FACTORY_SESSIONS.clearSelection(player);
            BATTLE_TOWER_SESSIONS.endSession(player);
            BATTLE_ROGUE_SESSIONS.endSession(player);
            QUICK_STARTUPS.clearAllBindings(player);
        });

        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, environment) -> {
            BattleFactoryCommand.register(dispatcher, BATTLE_FACTORY_SESSIONS);
            BattleTowerCommand.register(dispatcher, BATTLE_TOWER_SESSIONS);
            BattleRogueCommand.register(dispatcher, BATTLE_ROGUE_SESSIONS);
            TrainerNpcCommand.register(dispatcher);
        });
    }

    // ダメージや死亡から保護する NPC かどうか
    private static boolean isProtectedNpc(Entity entity) {
        return BattleFactoryNpcController.isBattleFactoryNpc(entity)
            || BattleTowerNpcController.isBattleTowerNpc(entity)
            || BattleRogueNpcController.isBattleRogueNpc(entity)
            || TrainerNpcController.isTrainerNpc(entity);
    }

    /**
     * A session whose player is offline is skipped but not ended. During a battle the player must
     * stay inside the reserved arena box, or else within range of the opponent NPC. While awaiting
     * the counter decision the player must stay in the waiting room, or else near the counter NPC.
     */
    private static void tickBattleFactorySessions(MinecraftServer server) {
        for (BattleFactorySession session : BATTLE_FACTORY_SESSIONS.activeSessions()) {
            ServerPlayer player = server.getPlayerList().getPlayer(session.playerId());
            if (player == null) {
                continue;
            }

            if (session.hasActiveBattle()) {
                // On off-interval ticks a player who is in battle is skipped entirely.
                if (server.getTickCount() % DISTANCE_CHECK_INTERVAL != 0) {
                    continue;
                }
                BattleArenaSlot arenaSlot = BATTLE_ARENAS.getReservedSlot("battle_factory", player.getUUID()).orElse(null);
                boolean outsideBattleArea;
                if (arenaSlot != null) {
                    // A slot without a defined arena box falls back to a box of the default radius
                    // around the player spawn.
                    BattleArenaSlot.AreaBox battleArea = arenaSlot.arenaArea() == null
                        ? BattleArenaSupport.fallbackArea(arenaSlot.playerSpawn(), BattleArenaSlot.DEFAULT_ARENA_RADIUS)
                        : arenaSlot.arenaArea();
                    outsideBattleArea = !BattleArenaSupport.isWithinArea(player, battleArea);
                } else {
                    Entity opponentNpc = findTrackedEntity(player, session.opponentNpcId());
                    // A missing opponent (null id, or no such entity in the player's level) counts
                    // as outside. Example: at 33 blocks, 33*33=1089 > 1024, so the player
                    // forfeits.
                    outsideBattleArea = opponentNpc == null || player.distanceToSqr(opponentNpc) > OPPONENT_MAX_DISTANCE_SQR;
                }
                if (outsideBattleArea) {
                    BATTLE_FACTORY_SESSIONS.forfeitActiveBattle(
                        player,
                        Component.translatable("battle_factory.message.forfeit_distance")
                    );
                }
                // Stops the counter-decision check from running for a player who is in battle.
                continue;
            }

            if (server.getTickCount() % DISTANCE_CHECK_INTERVAL == 0 && session.isAwaitingCounterDecision()) {
                BattleArenaSlot arenaSlot = BATTLE_ARENAS.getReservedSlot("battle_factory", player.getUUID()).orElse(null);
                boolean outsideWaitingRoom;
                // The waiting room applies only if the slot also has a waiting room spawn.
                // Otherwise the check uses distance to the counter NPC.
                if (arenaSlot != null && arenaSlot.waitingRoomSpawn() != null) {
                    BattleArenaSlot.AreaBox waitingRoomArea = arenaSlot.waitingRoomArea() == null
                        ? BattleArenaSupport.fallbackArea(arenaSlot.waitingRoomSpawn(), BattleArenaSlot.DEFAULT_WAITING_ROOM_RADIUS)
                        : arenaSlot.waitingRoomArea();
                    outsideWaitingRoom = !BattleArenaSupport.isWithinArea(player, waitingRoomArea);
                } else {
                    Entity counterNpc = findTrackedEntity(player, session.counterNpcId());
                    // Example: at 17 blocks, 17*17=289 > 256, so the challenge fails.
                    outsideWaitingRoom = counterNpc == null || player.distanceToSqr(counterNpc) > COUNTER_MAX_DISTANCE_SQR;
                }
                if (outsideWaitingRoom) {
                    // Fails the whole challenge, rather than forfeiting a battle as the in-battle
                    // branch does.
                    BATTLE_FACTORY_SESSIONS.failChallenge(
                        player,
                        Component.translatable("battle_factory.message.counter_too_far")
                    );
                }
            }
        }
    }

    private static void tickBattleRogueSessions(MinecraftServer server) {
        // The interval is checked once for all sessions. Rogue battles use only the opponent
        // distance, with no arena lookup.
        if (server.getTickCount() % DISTANCE_CHECK_INTERVAL != 0) {
            return;
        }

        for (BattleRogueSession session : BATTLE_ROGUE_SESSIONS.activeSessions()) {
            ServerPlayer player = server.getPlayerList().getPlayer(session.playerId());
            if (player == null) {
                continue;
            }

            if (!session.hasActiveBattle()) {
                continue;
            }

            Entity opponentNpc = findTrackedEntity(player, session.opponentNpcId());
            if (opponentNpc == null || player.distanceToSqr(opponentNpc) > OPPONENT_MAX_DISTANCE_SQR) {
                BATTLE_ROGUE_SESSIONS.forfeitActiveBattle(
                    player,
                    Component.translatable("battle_rogue.message.forfeit_distance")
                );
            }
        }
    }

    /**
     * Returns null for a null id. The search covers only the player's current level, so an NPC in
     * another dimension is not found and counts as out of range.
     */
    private static Entity findTrackedEntity(ServerPlayer player, UUID entityId) {
        if (entityId == null) {
            return null;
        }
        return player.serverLevel().getEntity(entityId);
    }
}
