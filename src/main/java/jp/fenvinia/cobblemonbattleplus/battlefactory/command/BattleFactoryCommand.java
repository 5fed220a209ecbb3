/*
 * Registers the /battlefactory, /battlepoint and /bp command trees for the Battle Factory feature.
 * Each handler resolves the executing player and hands the work to the session manager, a battle,
 * shop, NPC, quick-startup or arena-config service. It then reports back through chat and returns
 * 1 or 0 as the Brigadier result. Setting an arena or waiting-room area corner takes two steps. An
 * arm command stores a pending entry in the static map, and the right-click-block handler consumes
 * that entry with the clicked block. Corners are saved only once registerAreaSelectionHandler has
 * been called.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaConfig;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battlefactory.battle.BattleFactoryBattleService;
import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryPoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryStartMenu;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySelection;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;
import jp.fenvinia.cobblemonbattleplus.battlefactory.shop.BattlePointShopConfig;
import jp.fenvinia.cobblemonbattleplus.battlefactory.shop.BattlePointShopService;
import jp.fenvinia.cobblemonbattleplus.quickstartup.QuickStartupService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;

public final class BattleFactoryCommand {
	/**
	 * Pending area-corner requests keyed by player UUID, shared between command execution and the
	 * block-click event, hence a ConcurrentHashMap. Each player holds at most one entry: arming
	 * again replaces the earlier request. An entry stays until that player's next qualifying
	 * right-click, with no expiry.
	 */
	private static final Map<UUID, PendingAreaSelection> PENDING_AREA_SELECTIONS = new ConcurrentHashMap<>();

	private BattleFactoryCommand() {
	}

	/**
	 * 登録済みの area selection 入力を受け取るための共通ハンドラ。
	 */
	public static void registerAreaSelectionHandler() {
		// Runs for every block right-click on both sides, so the guard below filters the click
		// before the map is touched.
		InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
			// Off-hand clicks, client-side events and non-server players pass through untouched.
			// This keeps an off-hand click from consuming the pending entry.
			if (player.level().isClientSide || hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer serverPlayer)) {
				return EventResult.pass();
			}

			// remove rather than get makes the selection one-shot. The click that saves a corner
			// clears the request, and a player with nothing armed falls through to normal
			// handling.
			PendingAreaSelection selection = PENDING_AREA_SELECTIONS.remove(serverPlayer.getUUID());
			if (selection == null) {
				return EventResult.pass();
			}

			selection.save(serverPlayer, pos);
			// Interrupting with true stops further handling of this click, so the block that picks
			// a corner is not also used or built on.
			return EventResult.interruptTrue();
		});
	}

	/**
	 * Builds all three roots at permission level 0; admin subcommands add their own level-2
	 * requirement. The bare start form defaults to level 50. The level argument accepts 50 to 100,
	 * although start later narrows that to 50 or 100. Here "reset" is attached to the root, not
	 * under pick, as the closing parentheses of the pick chain show.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher, BattleFactorySessionManager sessionManager) {
		dispatcher.register(literal("battlefactory")
				.requires(source -> source.hasPermission(0))
				.then(literal("start")
						.executes(ctx -> start(ctx.getSource().getPlayerOrException(), sessionManager, 50))
						.then(argument("level", IntegerArgumentType.integer(50, 100))
								.executes(ctx -> start(ctx.getSource().getPlayerOrException(), sessionManager, IntegerArgumentType.getInteger(ctx, "level")))))
				.then(literal("open")
						.executes(ctx -> open(ctx.getSource().getPlayerOrException(), sessionManager)))
				.then(literal("open_shop")
						.executes(ctx -> openShop(ctx.getSource().getPlayerOrException())))
				.then(literal("pool_manage")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> openPoolManage(ctx.getSource().getPlayerOrException())))
				.then(literal("reload_shop")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> reloadShop(ctx.getSource().getPlayerOrException())))
				.then(literal("next_battle")
						.executes(ctx -> nextBattle(ctx.getSource().getPlayerOrException(), sessionManager)))
				.then(literal("spawn")
						.requires(source -> source.hasPermission(2))
						.then(literal("start_npc")
								.executes(ctx -> spawnStartNpc(ctx.getSource().getPlayerOrException())))
						.then(literal("counter_npc")
								.executes(ctx -> spawnCounterNpc(ctx.getSource().getPlayerOrException())))
						.then(literal("shop_npc")
								.executes(ctx -> spawnShopNpc(ctx.getSource().getPlayerOrException()))))
				.then(literal("spawn_start_npc")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> spawnStartNpc(ctx.getSource().getPlayerOrException())))
				.then(literal("spawn_counter_npc")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> spawnCounterNpc(ctx.getSource().getPlayerOrException())))
				.then(literal("spawn_shop_npc")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> spawnShopNpc(ctx.getSource().getPlayerOrException())))
				.then(literal("remove_npc")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> removeNpc(ctx.getSource().getPlayerOrException())))
				.then(literal("quick_startup")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> quickStartup(ctx.getSource().getPlayerOrException(), null))
						.then(argument("id", StringArgumentType.word())
								.executes(ctx -> quickStartup(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
				.then(literal("quick_status")
						.requires(source -> source.hasPermission(2))
						.then(argument("id", StringArgumentType.word())
								.executes(ctx -> quickStatus(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
				.then(literal("quick_cleanup")
						.requires(source -> source.hasPermission(2))
						.then(argument("id", StringArgumentType.word())
								.executes(ctx -> quickCleanup(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
				.then(literal("arena")
						.requires(source -> source.hasPermission(2))
						.then(literal("set_player_spawn")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setArenaPlayerSpawn(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("set_opponent_spawn")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setArenaOpponentSpawn(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("set_waiting_room_spawn")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setWaitingRoomSpawn(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("set_failure_spawn")
								.executes(ctx -> setArenaFailureSpawn(ctx.getSource().getPlayerOrException())))
						.then(literal("set_arena_area_pos1")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setArenaAreaPos1(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("set_arena_area_pos2")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setArenaAreaPos2(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("set_waiting_room_area_pos1")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setWaitingRoomAreaPos1(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("set_waiting_room_area_pos2")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> setWaitingRoomAreaPos2(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
						.then(literal("list")
								.executes(ctx -> listArenaSlots(ctx.getSource().getPlayerOrException())))
						.then(literal("remove")
								.then(argument("id", StringArgumentType.word())
										.executes(ctx -> removeArenaSlot(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
				)
				.then(literal("status")
						.executes(ctx -> status(ctx.getSource().getPlayerOrException(), sessionManager)))
                .then(literal("pick")
                        .then(argument("slot1", IntegerArgumentType.integer(1, 6))
                                .then(argument("slot2", IntegerArgumentType.integer(1, 6))
                                        .then(argument("slot3", IntegerArgumentType.integer(1, 6))
                                                .executes(ctx -> pick(
                                                        ctx.getSource().getPlayerOrException(),
                                                        sessionManager,
                                                        IntegerArgumentType.getInteger(ctx, "slot1"),
                                                        IntegerArgumentType.getInteger(ctx, "slot2"),
                                                        IntegerArgumentType.getInteger(ctx, "slot3")
                                                ))))))
						.then(literal("reset")
								.executes(ctx -> reset(ctx.getSource().getPlayerOrException(), sessionManager))));

		// Without a subcommand this shows the caller's battle points. The add amount must be at
		// least 1 and the set amount at least 0, and both act on the executing player's own
		// balance.
		dispatcher.register(literal("battlepoint")
				.requires(source -> source.hasPermission(0))
				.executes(ctx -> points(ctx.getSource().getPlayerOrException(), sessionManager))
				.then(literal("add")
						.requires(source -> source.hasPermission(2))
						.then(argument("amount", IntegerArgumentType.integer(1))
								.executes(ctx -> addPoints(ctx.getSource().getPlayerOrException(), sessionManager, IntegerArgumentType.getInteger(ctx, "amount")))))
				.then(literal("set")
						.requires(source -> source.hasPermission(2))
						.then(argument("amount", IntegerArgumentType.integer(0))
							.executes(ctx -> setPoints(ctx.getSource().getPlayerOrException(), sessionManager, IntegerArgumentType.getInteger(ctx, "amount"))))));

		// Same tree as /battlepoint under a shorter name; the two must be kept in step by hand
		// when either changes.
		dispatcher.register(literal("bp")
				.requires(source -> source.hasPermission(0))
				.executes(ctx -> points(ctx.getSource().getPlayerOrException(), sessionManager))
				.then(literal("add")
						.requires(source -> source.hasPermission(2))
						.then(argument("amount", IntegerArgumentType.integer(1))
								.executes(ctx -> addPoints(ctx.getSource().getPlayerOrException(), sessionManager, IntegerArgumentType.getInteger(ctx, "amount")))))
				.then(literal("set")
						.requires(source -> source.hasPermission(2))
						.then(argument("amount", IntegerArgumentType.integer(0))
							.executes(ctx -> setPoints(ctx.getSource().getPlayerOrException(), sessionManager, IntegerArgumentType.getInteger(ctx, "amount"))))));
	}

	/**
	 * Brigadier lets any value from 50 to 100 through, so this check narrows it to the two
	 * supported levels. For example, /battlefactory start 75 gets the level_invalid message and
	 * returns 0.
	 */
	private static int start(ServerPlayer player, BattleFactorySessionManager sessionManager, int level) {
		if (level != 50 && level != 100) {
			player.sendSystemMessage(Component.translatable("battle_factory.message.level_invalid"));
			return 0;
		}
		// The selection holds the rental offers shown right after the started message, so the
		// player sees their choices straight away.
		BattleFactorySelection selection = sessionManager.createSelection(player, level);
		player.sendSystemMessage(Component.translatable("battle_factory.message.session_started"));
		sendOfferedRentals(player, selection);
		return 1;
	}

	/**
	 * id is null when the command is run without an argument, and that null goes straight to the
	 * quick-startup service. The service's message is sent as literal text, and its success flag
	 * becomes 1 or 0.
	 */
	private static int quickStartup(ServerPlayer player, String id) {
		QuickStartupService.OperationResult result = CobblemonBattlePlus.QUICK_STARTUPS.createBattleFactory(player, id);
		player.sendSystemMessage(Component.literal(result.message()));
		return result.success() ? 1 : 0;
	}

	/**
	 * Reports state for one quick-startup id; unlike startup and cleanup, the player is not passed
	 * to the service.
	 */
	private static int quickStatus(ServerPlayer player, String id) {
		QuickStartupService.OperationResult result = CobblemonBattlePlus.QUICK_STARTUPS.statusBattleFactory(id);
		player.sendSystemMessage(Component.literal(result.message()));
		return result.success() ? 1 : 0;
	}

	/**
	 * Same result mapping as quickStartup, for tearing down the facility with the given id.
	 */
	private static int quickCleanup(ServerPlayer player, String id) {
		QuickStartupService.OperationResult result = CobblemonBattlePlus.QUICK_STARTUPS.cleanupBattleFactory(player, id);
		player.sendSystemMessage(Component.literal(result.message()));
		return result.success() ? 1 : 0;
	}

	/**
	 * Chooses among three states: no selection and no session, a selection only, or an active
	 * session. The first returns 0 after still showing points; the others return 1.
	 */
	private static int status(ServerPlayer player, BattleFactorySessionManager sessionManager) {
		BattleFactorySession session = sessionManager.getSession(player);
		BattleFactorySelection selection = sessionManager.getSelection(player);
		if (session == null && selection == null) {
			player.sendSystemMessage(Component.translatable("battle_factory.message.no_session"));
			player.sendSystemMessage(Component.translatable("battle_factory.status.points", sessionManager.getBattlePoints(player)));
			return 0;
		}
		// Points are shown first in both remaining branches, so the line comes before the branch
		// split.
		player.sendSystemMessage(Component.translatable("battle_factory.status.points", sessionManager.getBattlePoints(player)));
		// Selection without a session means the player started but has not yet picked an initial
		// party. The level comes from the selection, and the offers are re-listed.
		if (selection != null && session == null) {
			player.sendSystemMessage(Component.translatable("battle_factory.status.level", selection.battleLevel()));
			player.sendSystemMessage(Component.translatable("battle_factory.status.initial_not_selected"));
			sendOfferedRentals(player, selection);
			return 1;
		}
		player.sendSystemMessage(Component.translatable("battle_factory.status.level", session.battleLevel()));
		player.sendSystemMessage(Component.translatable("battle_factory.status.streak", session.streak()));
		// The upcoming battle number comes from the service. It decides the boss/normal label and
		// the tier shown next, so these lines describe the next fight, not the last one.
		int nextBattleNumber = BattleFactoryBattleService.nextBattleNumber(session);
		Component battleType = Component.translatable(BattleFactoryBattleService.isBossBattle(nextBattleNumber)
				? "battle_factory.status.battle_type.boss"
				: "battle_factory.status.battle_type.normal");
		player.sendSystemMessage(Component.translatable("battle_factory.status.next_battle", nextBattleNumber, battleType));
		player.sendSystemMessage(Component.translatable("battle_factory.status.tier", BattleFactoryBattleService.tierForBattleNumber(nextBattleNumber)));
		// A session with an empty rented party is treated as not yet picked. The offers are
		// re-listed only if a selection is still held.
		if (session.rentedParty().isEmpty()) {
			player.sendSystemMessage(Component.translatable("battle_factory.status.initial_not_selected"));
			if (selection != null) {
				sendOfferedRentals(player, selection);
			}
			return 1;
		}
		player.sendSystemMessage(Component.translatable("battle_factory.status.current_party"));
		for (int i = 0; i < session.rentedParty().size(); i++) {
			// Entries are numbered from 1 to match the slot numbers the pick command takes.
			player.sendSystemMessage(formatEntry(i + 1, session.rentedParty().get(i)));
		}
		// The opponent block needs both a non-empty party and a name. The name is used as a
		// translation key, not as display text.
		if (!session.currentOpponentParty().isEmpty() && session.currentOpponentName() != null) {
			player.sendSystemMessage(Component.translatable("battle_factory.status.current_opponent", Component.translatable(session.currentOpponentName())));
			for (int i = 0; i < session.currentOpponentParty().size(); i++) {
				player.sendSystemMessage(formatEntry(i + 1, session.currentOpponentParty().get(i)));
			}
		}
		// Shown last as a reminder that an exchange is waiting after the party listings.
		if (session.isExchangePending()) {
			player.sendSystemMessage(Component.translatable("battle_factory.status.exchange_pending"));
		}
		return 1;
	}

	private static int points(ServerPlayer player, BattleFactorySessionManager sessionManager) {
		player.sendSystemMessage(Component.translatable("battle_factory.status.points", sessionManager.getBattlePoints(player)));
		return 1;
	}

	private static int addPoints(ServerPlayer player, BattleFactorySessionManager sessionManager, int amount) {
		// Reports both the amount added and the new total returned by the manager, e.g. adding 30
		// to 100 shows 30 and 130.
		int total = sessionManager.addBattlePoints(player, amount);
		player.sendSystemMessage(Component.translatable("battle_factory.message.bp_admin_add", amount, total));
		return 1;
	}

	private static int setPoints(ServerPlayer player, BattleFactorySessionManager sessionManager, int amount) {
		// Only the total returned by the manager is shown, not the requested amount.
		int total = sessionManager.setBattlePoints(player, amount);
		player.sendSystemMessage(Component.translatable("battle_factory.message.bp_admin_set", total));
		return 1;
	}

	/**
	 * The start menu receives the session manager through the factory lambda, so the menu acts on
	 * the same sessions as these commands.
	 */
	private static int open(ServerPlayer player, BattleFactorySessionManager sessionManager) {
		net.minecraft.world.MenuProvider provider = new SimpleMenuProvider(
				(syncId, inventory, menuPlayer) -> new BattleFactoryStartMenu(syncId, inventory, sessionManager),
				Component.translatable("battle_factory.title.start")
		);
		player.openMenu(provider);
		return 1;
	}

	private static int openShop(ServerPlayer player) {
		// Always opens the shop on page 0.
		BattlePointShopService.open(player, 0);
		return 1;
	}

	/**
	 * Opens the pool manager as if page 0 were requested.
	 */
	private static int openPoolManage(ServerPlayer player) {
		return openPoolManage(player, 0);
	}

	private static int openPoolManage(ServerPlayer player, int page) {
		// The pool manager title is a literal English string, unlike the translated titles of the
		// other menus.
		player.openMenu(new SimpleMenuProvider(
				(containerId, inventory, ignored) -> new BattleFactoryPoolManageMenu(containerId, inventory),
				Component.literal("Battle Factory Pool Manager")
		));
		return 1;
	}

	private static int reloadShop(ServerPlayer player) {
		// Reloading before opening makes the reopened shop show the freshly loaded config rather
		// than the old one.
		BattlePointShopConfig.reload();
		BattlePointShopService.open(player, 0);
		player.sendSystemMessage(Component.translatable("battle_factory.shop.message.reloaded"));
		return 1;
	}

	private static int pick(ServerPlayer player, BattleFactorySessionManager sessionManager, int slot1, int slot2, int slot3) {
		// Each slot is limited to 1 to 6 by the argument types; the three are passed in the typed
		// order, and repeats are not rejected here. The party listed below is read back from the
		// manager after the choice rather than built from the arguments.
		sessionManager.chooseInitialParty(player, List.of(slot1, slot2, slot3));
		BattleFactorySession session = sessionManager.getSession(player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.party_locked"));
		for (int i = 0; i < session.rentedParty().size(); i++) {
			player.sendSystemMessage(formatEntry(i + 1, session.rentedParty().get(i)));
		}
		return 1;
	}

	private static int nextBattle(ServerPlayer player, BattleFactorySessionManager sessionManager) {
		// The service does the work; its boolean becomes the command's 1 or 0 result.
		return BattleFactoryBattleService.startNextBattle(player, sessionManager) ? 1 : 0;
	}

	private static int reset(ServerPlayer player, BattleFactorySessionManager sessionManager) {
		// Both the session and the pending selection are cleared. This way status afterwards
		// reports no session instead of falling into the selection-only branch.
		sessionManager.endSession(player);
		sessionManager.clearSelection(player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.session_cleared"));
		return 1;
	}

	private static int spawnStartNpc(ServerPlayer player) {
		// Spawns at the player via the NPC controller; the confirmation is sent without checking
		// any result.
		BattleFactoryNpcController.createStartNpc(player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.starter_spawned"));
		return 1;
	}

	private static int spawnCounterNpc(ServerPlayer player) {
		// The counter_npc command maps to the options NPC creator.
		BattleFactoryNpcController.createOptionsNpc(player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.counter_spawned"));
		return 1;
	}

	private static int spawnShopNpc(ServerPlayer player) {
		BattleFactoryNpcController.createPointShopNpc(player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.shop_spawned"));
		return 1;
	}

	private static int removeNpc(ServerPlayer player) {
		// Removes Battle Factory NPCs within 8 blocks of the player. A count of zero reports
		// npc_missing and returns 0.
		int removed = BattleFactoryNpcController.removeNearbyNpcs(player, 8.0D);
		if (removed == 0) {
			player.sendSystemMessage(Component.translatable("battle_factory.message.npc_missing"));
			return 0;
		}
		player.sendSystemMessage(Component.translatable("battle_factory.message.npc_removed", removed));
		return 1;
	}

	private static int setArenaPlayerSpawn(ServerPlayer player, String id) {
		// Spawn setters pass the player to the config under the "battle_factory" facility key, so
		// the position comes from where the admin is standing.
		BattleArenaConfig.setPlayerSpawn("battle_factory", id, player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.arena_player_saved", id));
		return 1;
	}

	private static int setArenaOpponentSpawn(ServerPlayer player, String id) {
		BattleArenaConfig.setOpponentSpawn("battle_factory", id, player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.arena_opponent_saved", id));
		return 1;
	}

	private static int setWaitingRoomSpawn(ServerPlayer player, String id) {
		BattleArenaConfig.setWaitingRoomSpawn("battle_factory", id, player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.arena_waiting_room_saved", id));
		return 1;
	}

	private static int setArenaFailureSpawn(ServerPlayer player) {
		// The failure spawn is facility-wide, so it takes no slot id.
		BattleArenaConfig.setFailureSpawn("battle_factory", player);
		player.sendSystemMessage(Component.translatable("battle_factory.message.arena_failure_saved"));
		return 1;
	}

	/**
	 * Area corners are not taken from the player's position. These commands only arm a request,
	 * and the next main-hand block right-click supplies the corner.
	 */
	private static int setArenaAreaPos1(ServerPlayer player, String id) {
		return armAreaSelection(player, id, AreaSelectionType.ARENA_POS1);
	}

	private static int setArenaAreaPos2(ServerPlayer player, String id) {
		return armAreaSelection(player, id, AreaSelectionType.ARENA_POS2);
	}

	private static int setWaitingRoomAreaPos1(ServerPlayer player, String id) {
		return armAreaSelection(player, id, AreaSelectionType.WAITING_ROOM_POS1);
	}

	private static int setWaitingRoomAreaPos2(ServerPlayer player, String id) {
		return armAreaSelection(player, id, AreaSelectionType.WAITING_ROOM_POS2);
	}

	/**
	 * put overwrites any earlier armed request for this player. For example, arming pos1 and then
	 * pos2 before clicking saves only pos2 on the next click.
	 */
	private static int armAreaSelection(ServerPlayer player, String id, AreaSelectionType type) {
		PENDING_AREA_SELECTIONS.put(player.getUUID(), new PendingAreaSelection(id, type));
		player.sendSystemMessage(Component.translatable("battle_factory.message.area_selection_armed", type.label(), id));
		return 1;
	}

	private static int listArenaSlots(ServerPlayer player) {
		// Slots are loaded fresh from config on each call; an empty list reports arena_none and
		// returns 0.
		java.util.List<BattleArenaSlot> slots = BattleArenaConfig.loadFacilitySlots("battle_factory");
		if (slots.isEmpty()) {
			player.sendSystemMessage(Component.translatable("battle_factory.message.arena_none"));
			return 0;
		}
		player.sendSystemMessage(Component.translatable("battle_factory.message.arena_list_header", slots.size()));
		// The failure spawn is printed once, before the per-slot lines, because it is shared
		// across slots.
		player.sendSystemMessage(Component.literal("failure=(" + formatSpawn(BattleArenaConfig.loadFailureSpawn("battle_factory")) + ")"));
			for (BattleArenaSlot slot : slots) {
				// Marks the slot reserved by the calling player with [you], comparing slot ids
				// under the battle_factory facility.
				boolean reserved = CobblemonBattlePlus.BATTLE_ARENAS.getReservedSlot("battle_factory", player.getUUID())
						.map(current -> current.id().equals(slot.id()))
						.orElse(false);
				player.sendSystemMessage(Component.literal(
						slot.id() + " player=(" + formatSpawn(slot.playerSpawn()) + ") opponent=(" + formatSpawn(slot.opponentSpawn()) + ") waitingRoom=(" + formatSpawn(slot.waitingRoomSpawn()) + ") arenaArea=(" + formatArea(slot.arenaArea()) + ") waitingRoomArea=(" + formatArea(slot.waitingRoomArea()) + ")"
								+ (reserved ? " [you]" : "")
				));
			}
		return 1;
	}

	private static int removeArenaSlot(ServerPlayer player, String id) {
		boolean removed = BattleArenaConfig.removeSlot("battle_factory", id);
		if (!removed) {
			player.sendSystemMessage(Component.translatable("battle_factory.message.arena_missing", id));
			return 0;
		}
		player.sendSystemMessage(Component.translatable("battle_factory.message.arena_removed", id));
		return 1;
	}

	/**
	 * Unset spawns print as "unset". Otherwise the dimension is followed by coordinates to one
	 * decimal, e.g. x 10, y 64, z -3.5 gives "10.0, 64.0, -3.5".
	 */
	private static String formatSpawn(BattleArenaSlot.SpawnPoint spawnPoint) {
		if (spawnPoint == null) {
			return "unset";
		}
		return spawnPoint.dimension() + " "
				+ String.format("%.1f, %.1f, %.1f", spawnPoint.x(), spawnPoint.y(), spawnPoint.z());
	}

	/**
	 * Prints the box as its min corner -> max corner with one decimal each, or "unset" when no box
	 * is stored.
	 */
	private static String formatArea(BattleArenaSlot.AreaBox area) {
		if (area == null) {
			return "unset";
		}
		return area.dimension() + " "
				+ String.format("%.1f, %.1f, %.1f -> %.1f, %.1f, %.1f",
						area.minX(), area.minY(), area.minZ(),
						area.maxX(), area.maxY(), area.maxZ());
	}

	/**
	 * Lists the selection's offered rentals after a header, numbered from 1 in offer order.
	 */
	private static void sendOfferedRentals(ServerPlayer player, BattleFactorySelection selection) {
		player.sendSystemMessage(Component.translatable("battle_factory.status.offered_rentals"));
		for (int i = 0; i < selection.offeredRentals().size(); i++) {
			player.sendSystemMessage(formatEntry(i + 1, selection.offeredRentals().get(i)));
		}
	}

	/**
	 * Uses the shared offer translation with the index, the entry's display label and an empty
	 * third argument.
	 */
	private static Component formatEntry(int index, jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry entry) {
		return Component.translatable("battle_factory.selected.offer", index, entry.displayLabel(), Component.empty());
	}

	/**
	 * An armed corner request: which slot to update and which of the four corners the next clicked
	 * block sets.
	 */
	private record PendingAreaSelection(String slotId, AreaSelectionType type) {
		void save(ServerPlayer player, BlockPos blockPos) {
			// Each case saves the clicked block with the player's current server level. The
			// corner's dimension is therefore taken at click time, not when the request was armed.
			switch (type) {
				case ARENA_POS1 -> {
					BattleArenaConfig.setArenaAreaPos1("battle_factory", slotId, player.serverLevel(), blockPos);
					player.sendSystemMessage(Component.translatable("battle_factory.message.arena_area_pos1_saved", slotId));
				}
				case ARENA_POS2 -> {
					BattleArenaConfig.setArenaAreaPos2("battle_factory", slotId, player.serverLevel(), blockPos);
					player.sendSystemMessage(Component.translatable("battle_factory.message.arena_area_pos2_saved", slotId));
				}
				case WAITING_ROOM_POS1 -> {
					BattleArenaConfig.setWaitingRoomAreaPos1("battle_factory", slotId, player.serverLevel(), blockPos);
					player.sendSystemMessage(Component.translatable("battle_factory.message.arena_waiting_room_area_pos1_saved", slotId));
				}
				case WAITING_ROOM_POS2 -> {
					BattleArenaConfig.setWaitingRoomAreaPos2("battle_factory", slotId, player.serverLevel(), blockPos);
					player.sendSystemMessage(Component.translatable("battle_factory.message.arena_waiting_room_area_pos2_saved", slotId));
				}
			}
		}
	}

	/**
	 * The four corners an admin can arm, each tied to a translation key for the label shown when
	 * arming.
	 */
	private enum AreaSelectionType {
		ARENA_POS1("battle_factory.area_selection.arena_pos1"),
		ARENA_POS2("battle_factory.area_selection.arena_pos2"),
		WAITING_ROOM_POS1("battle_factory.area_selection.waiting_room_pos1"),
		WAITING_ROOM_POS2("battle_factory.area_selection.waiting_room_pos2");

		private final String translationKey;

		AreaSelectionType(String translationKey) {
			this.translationKey = translationKey;
		}

		/**
		 * Builds a new translatable component on each call from the stored key.
		 */
		Component label() {
			return Component.translatable(this.translationKey);
		}
	}
}
