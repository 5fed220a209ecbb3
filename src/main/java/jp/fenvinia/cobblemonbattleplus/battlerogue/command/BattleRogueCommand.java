/*
 * Registers the /battlerogue command tree with Brigadier and sends each subcommand to a private
 * handler that reports back to the calling player in chat. The session subcommands (start,
 * next_battle, reward, status, end) all use the one session manager given to register, so every
 * run of the command shares its state. pool_manage, arena, spawn and remove_npc need permission
 * level 2, and every arena subcommand works on the "battle_rogue" facility in BattleArenaConfig.
 * Each handler returns 1 on success and 0 otherwise, which Brigadier treats as the command result.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaConfig;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueBattleService;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueMode;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSession;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSessionManager;
import jp.fenvinia.cobblemonbattleplus.battlerogue.gui.BattleRoguePoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.battlerogue.npc.BattleRogueNpcController;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class BattleRogueCommand {
    private BattleRogueCommand() {
    }

    /**
     * Call this once with the dispatcher during command registration; the lambdas capture
     * sessionManager, so it must live as long as the commands do.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            BattleRogueSessionManager sessionManager
    ) {
        // The root needs only level 0, and the child requires() checks narrow single branches to
        // level 2. Brigadier rejects a slot outside 1..6 before start runs. Every handler calls
        // getPlayerOrException, so running any subcommand from a non-player source, such as the
        // console, fails with Brigadier's own error.
        dispatcher.register(Commands.literal("battlerogue")
                .requires(source -> source.hasPermission(0))
                .then(Commands.literal("start")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 6))
                                        .executes(context -> start(
                                                context.getSource().getPlayerOrException(),
                                                sessionManager,
                                                StringArgumentType.getString(context, "mode"),
                                                IntegerArgumentType.getInteger(context, "slot")
                                        )))))
                .then(Commands.literal("next_battle")
                        .executes(context -> nextBattle(
                                context.getSource().getPlayerOrException(),
                                sessionManager
                        )))
                .then(Commands.literal("reward")
                        .executes(context -> reward(
                                context.getSource().getPlayerOrException(),
                                sessionManager
                        )))
                .then(Commands.literal("status")
                        .executes(context -> status(
                                context.getSource().getPlayerOrException(),
                                sessionManager
                        )))
                .then(Commands.literal("pool_manage")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> openPoolManage(context.getSource().getPlayerOrException())))
                .then(Commands.literal("arena")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("set_player_spawn")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> setArenaPlayerSpawn(
                                                context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "id")
                                        ))))
                        .then(Commands.literal("set_opponent_spawn")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> setArenaOpponentSpawn(
                                                context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "id")
                                        ))))
                        .then(Commands.literal("list")
                                .executes(context -> listArenaSlots(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> removeArenaSlot(
                                                context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "id")
                                        )))))
                .then(Commands.literal("spawn")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("start_npc")
                                .executes(context -> spawnStartNpc(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("counter_npc")
                                .executes(context -> spawnCounterNpc(context.getSource().getPlayerOrException()))))
                .then(Commands.literal("remove_npc")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> removeNpc(context.getSource().getPlayerOrException())))
                .then(Commands.literal("end")
                        .executes(context -> end(
                                context.getSource().getPlayerOrException(),
                                sessionManager
                        ))));
    }

    /**
     * Starts the session and then goes straight into its first battle, so one command both creates
     * the run and begins floor one.
     */
    private static int start(
            ServerPlayer player,
            BattleRogueSessionManager sessionManager,
            String modeValue,
            int slot
    ) {
        // The try covers mode parsing, session creation and the first battle, so a
        // RuntimeException from any of them shows its message to the player and returns 0.
        try {
            BattleRogueMode mode = BattleRogueMode.fromString(modeValue);
            sessionManager.startSession(player, mode, slot);
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.session_started", mode.id(), slot));
            // The session already exists at this point, so a 0 here means it was created but no
            // battle began; next_battle calls the same startNextBattle.
            return BattleRogueBattleService.startNextBattle(player, sessionManager) ? 1 : 0;
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Has no try block, unlike start and reward, so it returns 1 only when startNextBattle returns
     * true.
     */
    private static int nextBattle(ServerPlayer player, BattleRogueSessionManager sessionManager) {
        return BattleRogueBattleService.startNextBattle(player, sessionManager) ? 1 : 0;
    }

    /**
     * Failures such as having no reward to claim come back from the manager as RuntimeExceptions,
     * and their messages are shown as they are.
     */
    private static int reward(ServerPlayer player, BattleRogueSessionManager sessionManager) {
        try {
            sessionManager.openRewardMenu(player);
            return 1;
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * A null session means the player has no run open; in that case nothing else is sent and the
     * command returns 0.
     */
    private static int status(ServerPlayer player, BattleRogueSessionManager sessionManager) {
        BattleRogueSession session = sessionManager.getSession(player);
        if (session == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.no_session"));
            return 0;
        }

        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.status.mode", session.mode().id()));
        // Passes the cleared-floor count and the mode's maxFloor as two arguments, for a text such
        // as "3 / 10".
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.status.floor", session.clearedFloors(), session.mode().maxFloor()));
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.status.next_floor", session.nextFloor()));
        return 1;
    }

    /**
     * Each open builds a new BattleRoguePoolManageMenu for the container id; the lambda's third
     * argument, the player, is not used, and the title is a fixed literal rather than display
     * text.
     */
    private static int openPoolManage(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new BattleRoguePoolManageMenu(containerId, inventory),
                Component.literal("Battle Rogue Pool Manager")
        ));
        return 1;
    }

    /**
     * Saves the player's current position as the player spawn of arena slot id; the opponent spawn
     * is set on its own by setArenaOpponentSpawn.
     */
    private static int setArenaPlayerSpawn(ServerPlayer player, String id) {
        BattleArenaConfig.setPlayerSpawn("battle_rogue", id, player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_player_saved", id));
        return 1;
    }

    private static int setArenaOpponentSpawn(ServerPlayer player, String id) {
        BattleArenaConfig.setOpponentSpawn("battle_rogue", id, player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_opponent_saved", id));
        return 1;
    }

    /**
     * Returns 0 when no slots exist so the command counts as failed; otherwise it sends a header
     * with the count and then one line per slot with its id and both spawns run through
     * formatSpawn.
     */
    private static int listArenaSlots(ServerPlayer player) {
        List<BattleArenaSlot> slots = BattleArenaConfig.loadFacilitySlots("battle_rogue");
        if (slots.isEmpty()) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_none"));
            return 0;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_list_header", slots.size()));
        for (BattleArenaSlot slot : slots) {
            player.sendSystemMessage(Component.literal(slot.id() + " player=("
                    + formatSpawn(slot.playerSpawn()) + ") opponent=("
                    + formatSpawn(slot.opponentSpawn()) + ")"));
        }
        return 1;
    }

    /**
     * removeSlot returns false when no slot has this id, which is reported as missing, with result
     * 0.
     */
    private static int removeArenaSlot(ServerPlayer player, String id) {
        boolean removed = BattleArenaConfig.removeSlot("battle_rogue", id);
        if (!removed) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_missing", id));
            return 0;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.arena_removed", id));
        return 1;
    }

    private static int spawnStartNpc(ServerPlayer player) {
        BattleRogueNpcController.createStartNpc(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.starter_spawned"));
        return 1;
    }

    /**
     * The counter subcommand maps to createOptionsNpc.
     */
    private static int spawnCounterNpc(ServerPlayer player) {
        BattleRogueNpcController.createOptionsNpc(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.counter_spawned"));
        return 1;
    }

    /**
     * Removes the mod's NPCs within 8 blocks of the player; a count of 0 gives the missing message
     * and result 0.
     */
    private static int removeNpc(ServerPlayer player) {
        int removed = BattleRogueNpcController.removeNearbyNpcs(player, 8.0D);
        if (removed == 0) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.npc_missing"));
            return 0;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.npc_removed", removed));
        return 1;
    }

    /**
     * Reports that the session ended and returns 1 whatever endSession does, with no check here
     * that a session was open.
     */
    private static int end(ServerPlayer player, BattleRogueSessionManager sessionManager) {
        sessionManager.endSession(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.ended"));
        return 1;
    }

    /**
     * Gives the dimension followed by the coordinates to one decimal place, e.g. x 10.25, y 64, z
     * -3 gives "10.3, 64.0, -3.0". String.format uses the JVM default locale, so the decimal
     * separator follows that locale.
     */
    private static String formatSpawn(BattleArenaSlot.SpawnPoint spawnPoint) {
        return spawnPoint.dimension() + " "
                + String.format("%.1f, %.1f, %.1f", spawnPoint.x(), spawnPoint.y(), spawnPoint.z());
    }
}
