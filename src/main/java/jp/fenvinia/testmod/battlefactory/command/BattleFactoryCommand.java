/*
 * Registers the Battle Factory chat commands: a /battlefactory root with its subcommands, plus
 * /battlepoint and /bp, which both only print battle points. Each executes lambda gets the player
 * from the source with method_9207 and passes it to a static handler. The handler calls the
 * session manager, BattleFactoryBattleService or BattleFactoryNpcController, then replies with
 * plain text lines. Handlers return 1 on success and 0 when a check fails, and Brigadier reports
 * that number as the command result. All session state is held by the one
 * BattleFactorySessionManager given to register, and start's reply tells the player to run pick
 * next.
 */
package jp.fenvinia.testmod.battlefactory.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import jp.fenvinia.testmod.battlefactory.battle.BattleFactoryBattleService;
import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.testmod.battlefactory.gui.BattleFactoryStartMenu;
import jp.fenvinia.testmod.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySession;
import jp.fenvinia.testmod.battlefactory.session.BattleFactorySessionManager;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_747;

public final class BattleFactoryCommand {
	/**
	 * Only static members are used, and the private constructor keeps the class from being
	 * instantiated.
	 */
	private BattleFactoryCommand() {
	}

	/**
	 * Every handler closes over the sessionManager passed here, so all three command roots read
	 * and change the same sessions.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher, BattleFactorySessionManager sessionManager) {
		// Despite the indentation, open, next_battle, the three NPC subcommands, status, pick and
		// reset are all children of battlefactory, not of start. The root passes 0 to method_9259,
		// and each NPC subcommand adds its own requires check that passes 2.
		dispatcher.register(class_2170.method_9247("battlefactory")
				.requires(source -> source.method_9259(0))
				.then(class_2170.method_9247("start")
						.executes(context -> start(context.getSource().method_9207(), sessionManager, 50))
						.then(class_2170.method_9244("level", IntegerArgumentType.integer(50, 100))
								.executes(context -> start(context.getSource().method_9207(), sessionManager, IntegerArgumentType.getInteger(context, "level")))))
						.then(class_2170.method_9247("open")
							.executes(context -> open(context.getSource().method_9207(), sessionManager)))
						.then(class_2170.method_9247("next_battle")
						.executes(context -> nextBattle(context.getSource().method_9207(), sessionManager)))
						.then(class_2170.method_9247("spawn_start_npc")
								.requires(source -> source.method_9259(2))
								.executes(context -> spawnStartNpc(context.getSource().method_9207())))
							.then(class_2170.method_9247("spawn_counter_npc")
								.requires(source -> source.method_9259(2))
								.executes(context -> spawnCounterNpc(context.getSource().method_9207())))
							.then(class_2170.method_9247("remove_npc")
								.requires(source -> source.method_9259(2))
								.executes(context -> removeNpc(context.getSource().method_9207())))
						.then(class_2170.method_9247("status")
								.executes(context -> status(context.getSource().method_9207(), sessionManager)))
						.then(class_2170.method_9247("pick")
								.then(class_2170.method_9244("slot1", IntegerArgumentType.integer(1, 6))
										.then(class_2170.method_9244("slot2", IntegerArgumentType.integer(1, 6))
												.then(class_2170.method_9244("slot3", IntegerArgumentType.integer(1, 6))
														.executes(context -> pick(
																context.getSource().method_9207(),
																sessionManager,
																IntegerArgumentType.getInteger(context, "slot1"),
																IntegerArgumentType.getInteger(context, "slot2"),
																IntegerArgumentType.getInteger(context, "slot3")))))))
						.then(class_2170.method_9247("reset")
								.executes(context -> reset(context.getSource().method_9207(), sessionManager))));

		// battlepoint and bp are separate roots with identical bodies, so a change to one must be
		// copied to the other.
		dispatcher.register(class_2170.method_9247("battlepoint")
				.requires(source -> source.method_9259(0))
				.executes(context -> points(context.getSource().method_9207(), sessionManager)));

		dispatcher.register(class_2170.method_9247("bp")
				.requires(source -> source.method_9259(0))
				.executes(context -> points(context.getSource().method_9207(), sessionManager)));
	}

	/**
	 * A bare "start" passes 50. The level argument is bounded to 50–100 by the parser, and this
	 * check narrows it to the two accepted values. For example, "start 75" parses but returns 0
	 * here without creating a session.
	 */
	private static int start(class_3222 player, BattleFactorySessionManager sessionManager, int level) {
		if (level != 50 && level != 100) {
			player.method_43496(class_2561.method_43470("Battle Factory level must be 50 or 100."));
			return 0;
		}

		// No existing-session check happens here, so what happens to a prior session is left to
		// createSession.
		var session = sessionManager.createSession(player, level);
		player.method_43496(class_2561.method_43470("Battle Factory session started. Choose 3 rentals with /battlefactory pick <1-6> <1-6> <1-6>"));
		sendOfferedRentals(player, session);
		return 1;
	}

	/**
	 * Battle points are printed whether or not a session exists, but the no-session branch still
	 * returns 0.
	 */
	private static int status(class_3222 player, BattleFactorySessionManager sessionManager) {
		BattleFactorySession session = sessionManager.getSession(player);
		if (session == null) {
			player.method_43496(class_2561.method_43470("No active Battle Factory session."));
			player.method_43496(class_2561.method_43470("Battle Points: " + sessionManager.getBattlePoints(player)));
			return 0;
		}

		player.method_43496(class_2561.method_43470("Battle Points: " + sessionManager.getBattlePoints(player)));

		player.method_43496(class_2561.method_43470("Battle level: " + session.battleLevel()));
		player.method_43496(class_2561.method_43470("Current streak: " + session.streak()));
		// The upcoming battle number is computed once and drives both the Boss/Normal label and
		// the tier line.
		int nextBattleNumber = BattleFactoryBattleService.nextBattleNumber(session);
		player.method_43496(class_2561.method_43470("Next battle: " + nextBattleNumber + (BattleFactoryBattleService.isBossBattle(nextBattleNumber) ? " (Boss)" : " (Normal)")));
		player.method_43496(class_2561.method_43470("Current tier: " + BattleFactoryBattleService.tierForBattleNumber(nextBattleNumber)));
		// An empty rented party means pick has not run yet. The offer list is re-sent, and the
		// method returns before any party or opponent output.
		if (session.rentedParty().isEmpty()) {
			player.method_43496(class_2561.method_43470("Initial rentals not selected yet."));
			sendOfferedRentals(player, session);
			return 1;
		}

		player.method_43496(class_2561.method_43470("Current rental party:"));
		for (int i = 0; i < session.rentedParty().size(); i++) {
			player.method_43496(formatEntry(i + 1, session.rentedParty().get(i)));
		}
		// The opponent block needs both a non-empty opponent party and a non-null name; either one
		// alone prints nothing.
		if (!session.currentOpponentParty().isEmpty() && session.currentOpponentName() != null) {
			player.method_43496(class_2561.method_43470("Current opponent: " + session.currentOpponentName()));
			for (int i = 0; i < session.currentOpponentParty().size(); i++) {
				player.method_43496(formatEntry(i + 1, session.currentOpponentParty().get(i)));
			}
		}
		if (session.isExchangePending()) {
			player.method_43496(class_2561.method_43470("Exchange pending. Win screen swap selection is waiting."));
		}
		return 1;
	}

	private static int points(class_3222 player, BattleFactorySessionManager sessionManager) {
		player.method_43496(class_2561.method_43470("Battle Points: " + sessionManager.getBattlePoints(player)));
		return 1;
	}

	/**
	 * The menu factory ignores its menuPlayer argument and gives BattleFactoryStartMenu the shared
	 * session manager instead.
	 */
	private static int open(class_3222 player, BattleFactorySessionManager sessionManager) {
		class_3908 provider = new class_747((syncId, inventory, menuPlayer) -> new BattleFactoryStartMenu(syncId, inventory, sessionManager), class_2561.method_43470("Battle Factory Start"));
		player.method_17355(provider);
		return 1;
	}

	/**
	 * The three slot numbers are passed in the order typed. The parser bounds each to 1–6 but does
	 * not stop repeats such as "2 2 5", so those reach chooseInitialParty as given. The party is
	 * then read back from the session, so the echo shows what was stored rather than the raw
	 * input.
	 */
	private static int pick(class_3222 player, BattleFactorySessionManager sessionManager, int slot1, int slot2, int slot3) {
		sessionManager.chooseInitialParty(player, List.of(slot1, slot2, slot3));
		BattleFactorySession session = sessionManager.getSession(player);
		player.method_43496(class_2561.method_43470("Initial rental party locked in:"));
		for (int i = 0; i < session.rentedParty().size(); i++) {
			player.method_43496(formatEntry(i + 1, session.rentedParty().get(i)));
		}
		return 1;
	}

	private static int nextBattle(class_3222 player, BattleFactorySessionManager sessionManager) {
		// The battle service's boolean result becomes the command result: true gives 1, false
		// gives 0.
		return BattleFactoryBattleService.startNextBattle(player, sessionManager) ? 1 : 0;
	}

	private static int reset(class_3222 player, BattleFactorySessionManager sessionManager) {
		// The confirmation below is sent no matter what endSession found.
		sessionManager.endSession(player);
		player.method_43496(class_2561.method_43470("Battle Factory session cleared."));
		return 1;
	}

	private static int spawnStartNpc(class_3222 player) {
		BattleFactoryNpcController.createStartNpc(player);
		player.method_43496(class_2561.method_43470("Battle Factory Starter spawned."));
		return 1;
	}

	private static int spawnCounterNpc(class_3222 player) {
		BattleFactoryNpcController.createOptionsNpc(player);
		player.method_43496(class_2561.method_43470("Battle Factory Counter spawned."));
		return 1;
	}

	private static int removeNpc(class_3222 player) {
		// Only NPCs within a radius of 8.0 are considered. A count of zero gives result 0, and any
		// other count is echoed back.
		int removed = BattleFactoryNpcController.removeNearbyNpcs(player, 8.0);
		if (removed == 0) {
			player.method_43496(class_2561.method_43470("No Battle Factory NPC found nearby."));
			return 0;
		}
		player.method_43496(class_2561.method_43470("Removed " + removed + " Battle Factory NPC(s)."));
		return 1;
	}

	/**
	 * Entries are numbered from 1, which matches the 1–6 slot numbers that pick accepts.
	 */
	private static void sendOfferedRentals(class_3222 player, BattleFactorySession session) {
		player.method_43496(class_2561.method_43470("Offered rentals:"));
		for (int i = 0; i < session.offeredRentals().size(); i++) {
			player.method_43496(formatEntry(i + 1, session.offeredRentals().get(i)));
		}
	}

	/**
	 * The index is supplied by the caller, so every list printed through here starts at whatever
	 * number the loop passes, which is 1 in each caller.
	 */
	private static class_2561 formatEntry(int index, BattleFactoryRentalEntry entry) {
		return class_2561.method_43470(index + ". " + entry.displayLabel());
	}
}
