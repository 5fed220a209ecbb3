/*
 * Builds the /battletower command tree for Brigadier and sends each subcommand to a private
 * handler. Each handler calls the session manager, battle service, arena config, NPC controller or
 * quick-startup service, then reports back in chat. Every executes lambda gets the acting player
 * through getPlayerOrException, so running these from a source that is not a player fails before
 * any handler runs. Handlers return 1 for success and 0 for a failure or empty result. The one
 * session manager passed to register is captured by the lambdas and shared by all session-related
 * handlers.
 */
package jp.fenvinia.cobblemonbattleplus.battletower.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaConfig;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerBattleService;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerMode;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerRecordStore;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSession;
import jp.fenvinia.cobblemonbattleplus.battletower.BattleTowerSessionManager;
import jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController;
import jp.fenvinia.cobblemonbattleplus.gui.FacilityPoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.quickstartup.QuickStartupService;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for the command tree and its handlers; it keeps no state of its own.
 */
public final class BattleTowerCommand {
    /**
     * Private so the class cannot be instantiated; all entry points are static.
     */
    private BattleTowerCommand() {
    }

    /**
     * The root node requires permission 0, which every source passes. Admin branches (reload,
     * pool_manage, quick_*, arena, spawn, remove_npc) add their own level-2 check. Brigadier
     * enforces the integer ranges before any handler runs. level accepts any value from 50 to 100,
     * so 75 parses as well as 50 or 100. Each slot must be 1 to 6, so "start normal 50 1 2 7" is
     * rejected by the parser. quick_startup has two forms, and the bare form passes a null id.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, BattleTowerSessionManager sessionManager) {
        dispatcher.register(Commands.literal("battletower")
                .requires(source -> source.hasPermission(0))
                .then(Commands.literal("start")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .then(Commands.argument("level", IntegerArgumentType.integer(50, 100))
                                        .then(Commands.argument("slot1", IntegerArgumentType.integer(1, 6))
                                                .then(Commands.argument("slot2", IntegerArgumentType.integer(1, 6))
                                                        .then(Commands.argument("slot3", IntegerArgumentType.integer(1, 6))
                                                                .executes(context -> start(
                                                                        context.getSource().getPlayerOrException(),
                                                                        sessionManager,
                                                                        StringArgumentType.getString(context, "mode"),
                                                                        IntegerArgumentType.getInteger(context, "level"),
                                                                        IntegerArgumentType.getInteger(context, "slot1"),
                                                                        IntegerArgumentType.getInteger(context, "slot2"),
                                                                        IntegerArgumentType.getInteger(context, "slot3")
                                                                ))))))))
                .then(Commands.literal("resume")
                        .executes(context -> resume(context.getSource().getPlayerOrException(), sessionManager)))
                .then(Commands.literal("suspend")
                        .executes(context -> suspend(context.getSource().getPlayerOrException(), sessionManager)))
                .then(Commands.literal("next_battle")
                        .executes(context -> nextBattle(context.getSource().getPlayerOrException(), sessionManager)))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource().getPlayerOrException(), sessionManager)))
                .then(Commands.literal("leaderboard")
                        .then(Commands.argument("level", IntegerArgumentType.integer(50, 100))
                                .executes(context -> leaderboard(
                                        context.getSource().getPlayerOrException(),
                                        sessionManager,
                                        IntegerArgumentType.getInteger(context, "level")
                                ))))
                .then(Commands.literal("reload")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> reload(context.getSource().getPlayerOrException(), sessionManager)))
                .then(Commands.literal("pool_manage")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> openPoolManage(context.getSource().getPlayerOrException())))
                .then(Commands.literal("quick_startup")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> quickStartup(context.getSource().getPlayerOrException(), null))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> quickStartup(
                                        context.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(context, "id")
                                ))))
                .then(Commands.literal("quick_status")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> quickStatus(
                                        context.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(context, "id")
                                ))))
                .then(Commands.literal("quick_cleanup")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> quickCleanup(
                                        context.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(context, "id")
                                ))))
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
                                .executes(context -> spawnCounterNpc(context.getSource().getPlayerOrException())))
                )
                .then(Commands.literal("remove_npc")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> removeNpc(context.getSource().getPlayerOrException())))
                .then(Commands.literal("end")
                        .executes(context -> end(context.getSource().getPlayerOrException(), sessionManager))));
    }

    /**
     * Starts a new run for the player with three party slot numbers and confirms it with the
     * resolved mode name and the chosen values.
     */
    private static int start(
            ServerPlayer player,
            BattleTowerSessionManager sessionManager,
            String modeValue,
            int level,
            int slot1,
            int slot2,
            int slot3
    ) {
        // Only IllegalArgumentException and IllegalStateException are turned into chat feedback;
        // any other exception escapes to Brigadier.
        try {
            // The mode is resolved here, before startSession, so the success message can print the
            // enum's name() rather than the word as typed; "normal" would print as that constant's
            // name.
            BattleTowerMode mode = BattleTowerMode.fromString(modeValue);
            // Repeated slots such as 2 2 5 are passed through unchanged; List.of allows duplicates
            // and this method does not check for them.
            sessionManager.startSession(player, mode, level, List.of(slot1, slot2, slot3));
            player.sendSystemMessage(DisplayTextConfig.text(
                    "battle_tower.message.session_started",
                    mode.name(),
                    level,
                    slot1,
                    slot2,
                    slot3
            ));
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // The raw mode word is handed along so resolveError can tell a bad mode from other
            // argument failures.
            player.sendSystemMessage(resolveError(modeValue, exception));
            return 0;
        }
    }

    /**
     * id is null for the bare "quick_startup" form; what null means is up to createBattleTower.
     * The service's message is shown as literal text, not as a display-text key.
     */
    private static int quickStartup(ServerPlayer player, String id) {
        QuickStartupService.OperationResult result = CobblemonBattlePlus.QUICK_STARTUPS.createBattleTower(player, id);
        player.sendSystemMessage(Component.literal(result.message()));
        return result.success() ? 1 : 0;
    }

    /**
     * Read-only status query for the given id; it needs no player, so only the id is passed to the
     * service.
     */
    private static int quickStatus(ServerPlayer player, String id) {
        QuickStartupService.OperationResult result = CobblemonBattlePlus.QUICK_STARTUPS.statusBattleTower(id);
        player.sendSystemMessage(Component.literal(result.message()));
        return result.success() ? 1 : 0;
    }

    /**
     * Same pattern as quickStartup: the service message goes to chat and its success flag becomes
     * the command result.
     */
    private static int quickCleanup(ServerPlayer player, String id) {
        QuickStartupService.OperationResult result = CobblemonBattlePlus.QUICK_STARTUPS.cleanupBattleTower(player, id);
        player.sendSystemMessage(Component.literal(result.message()));
        return result.success() ? 1 : 0;
    }

    /**
     * Brings back a suspended run and echoes its mode, level and current streak.
     */
    private static int resume(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        try {
            BattleTowerSession session = sessionManager.resumeSession(player);
            player.sendSystemMessage(DisplayTextConfig.text(
                    "battle_tower.message.resumed",
                    session.mode().name(),
                    session.battleLevel(),
                    session.streak()
            ));
            return 1;
        } catch (IllegalStateException exception) {
            // Any IllegalStateException from resumeSession is reported as "no checkpoint",
            // whatever its actual cause.
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.no_checkpoint"));
            return 0;
        }
    }

    /**
     * Any IllegalStateException from suspendSession is reported as "suspend unavailable"; no other
     * failure path exists here.
     */
    private static int suspend(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        try {
            sessionManager.suspendSession(player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.suspended"));
            return 1;
        } catch (IllegalStateException exception) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.suspend_unavailable"));
            return 0;
        }
    }

    private static int nextBattle(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        // All work and feedback for the next fight live in the battle service; only its boolean is
        // mapped to 1 or 0.
        return BattleTowerBattleService.startNextBattle(player, sessionManager) ? 1 : 0;
    }

    /**
     * Shows unlock state, best unlimited streaks and the checkpoint hint even when no run is
     * active, and only then reports the missing session and returns 0. A player with a checkpoint
     * but no live session therefore sees the hint before "no session".
     */
    private static int status(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        BattleTowerSession session = sessionManager.getSession(player);
        BattleTowerRecordStore.PlayerTowerRecord record = sessionManager.getRecord(player);
        boolean checkpoint = sessionManager.hasCheckpoint(player);
        // Component.translatable is resolved from the client's language files, unlike the
        // DisplayTextConfig lines. The two nested locked/unlocked components fill the key's
        // arguments in order: level 50 first, then level 100.
        player.sendSystemMessage(Component.translatable(
                "battle_tower.status.unlocks",
                record.normalLevel50Cleared() ? DisplayTextConfig.text("battle_tower.status.unlocked") : DisplayTextConfig.text("battle_tower.status.locked"),
                record.normalLevel100Cleared() ? DisplayTextConfig.text("battle_tower.status.unlocked") : DisplayTextConfig.text("battle_tower.status.locked")
        ));
        player.sendSystemMessage(DisplayTextConfig.text(
                "battle_tower.status.best_unlimited",
                record.bestUnlimitedLevel50(),
                record.bestUnlimitedLevel100()
        ));
        if (checkpoint) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.status.checkpoint_available"));
        }
        if (session == null) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.no_session"));
            return 0;
        }

        // The next battle number is computed once and used for both the number shown and the boss
        // check, so the two always describe the same battle.
        int nextBattle = BattleTowerBattleService.nextBattleNumber(session);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.status.mode", session.mode().name()));
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.status.level", session.battleLevel()));
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.status.streak", session.streak()));
        player.sendSystemMessage(DisplayTextConfig.text(
                "battle_tower.status.next_battle",
                nextBattle,
                BattleTowerBattleService.isBossBattle(nextBattle)
                        ? DisplayTextConfig.text("battle_tower.status.boss")
                        : DisplayTextConfig.text("battle_tower.status.normal")
        ));
        // The suspend hint appears only when the session reports that suspending is allowed at
        // this point.
        if (session.canSuspend()) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.status.can_suspend"));
        }
        return 1;
    }

    /**
     * Asks the manager for at most 10 entries at the given level. The manager also receives the
     * player, whose role in the query is up to the manager.
     */
    private static int leaderboard(ServerPlayer player, BattleTowerSessionManager sessionManager, int level) {
        List<BattleTowerRecordStore.LeaderboardEntry> entries = sessionManager.leaderboard(player, level, 10);
        // An empty board sends its own message and returns 0, so no header is printed without
        // rows.
        if (entries.isEmpty()) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.leaderboard_empty", level));
            return 0;
        }

        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.leaderboard_header", level));
        // Ranks are 1-based positions in the returned order; for three entries the lines read 1,
        // 2, 3 with each name and streak.
        for (int index = 0; index < entries.size(); index++) {
            BattleTowerRecordStore.LeaderboardEntry entry = entries.get(index);
            player.sendSystemMessage(DisplayTextConfig.text(
                    "battle_tower.message.leaderboard_entry",
                    index + 1,
                    entry.playerName(),
                    entry.streak()
            ));
        }
        return 1;
    }

    private static int reload(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        // Session config reloads first and display text second. The confirmation below is then
        // built from the freshly loaded text.
        sessionManager.reloadConfig();
        DisplayTextConfig.reload();
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.reloaded"));
        return 1;
    }

    /**
     * The command form always opens at page 0.
     */
    private static int openPoolManage(ServerPlayer player) {
        return openPoolManage(player, 0);
    }

    private static int openPoolManage(ServerPlayer player, int page) {
        // The menu is built server-side through SimpleMenuProvider, whose factory receives the
        // container id, the player's inventory and the player, which is ignored here. The menu is
        // fixed to the battle tower facility, and its title is a literal string, not a
        // display-text key.
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (containerId, inventory, ignored) -> new FacilityPoolManageMenu(
                        containerId,
                        inventory,
                        FacilityPoolManageMenu.Facility.BATTLE_TOWER
                ),
                Component.literal("Battle Tower Party Pools")
        ));
        return 1;
    }

    private static int setArenaPlayerSpawn(ServerPlayer player, String id) {
        // Stores the player's current position as the player spawn of arena slot id under the
        // "battle_tower" facility. No failure path is handled here, so the command always returns
        // 1.
        BattleArenaConfig.setPlayerSpawn("battle_tower", id, player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_player_saved", id));
        return 1;
    }

    private static int setArenaOpponentSpawn(ServerPlayer player, String id) {
        // Stores the player's current position as the opponent spawn of arena slot id. It mirrors
        // setArenaPlayerSpawn and shares the same facility key.
        BattleArenaConfig.setOpponentSpawn("battle_tower", id, player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_opponent_saved", id));
        return 1;
    }

    /**
     * Lists every configured battle tower arena with both spawns and tags the one reserved for the
     * caller. An empty list returns 0 with its own message.
     */
    private static int listArenaSlots(ServerPlayer player) {
        List<BattleArenaSlot> slots = BattleArenaConfig.loadFacilitySlots("battle_tower");
        if (slots.isEmpty()) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_none"));
            return 0;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_list_header", slots.size()));
        for (BattleArenaSlot slot : slots) {
            // The caller's reservation is looked up for each slot and matched by id. When the
            // player holds no reservation, the Optional is empty and no slot is tagged.
            boolean reserved = CobblemonBattlePlus.BATTLE_ARENAS.getReservedSlot("battle_tower", player.getUUID())
                    .map(current -> current.id().equals(slot.id()))
                    .orElse(false);
            // Example line: "a1 player=(<dimension> 12.3, 64.0, -5.5) opponent=(...) [you]", where
            // " [you]" appears only on the reserved slot.
            player.sendSystemMessage(Component.literal(
                    slot.id()
                            + " player=(" + formatSpawn(slot.playerSpawn()) + ")"
                            + " opponent=(" + formatSpawn(slot.opponentSpawn()) + ")"
                            + (reserved ? " [you]" : "")
            ));
        }
        return 1;
    }

    private static int removeArenaSlot(ServerPlayer player, String id) {
        // removeSlot reports whether a slot with this id existed. A missing id gives the "missing"
        // message and result 0, and nothing is removed.
        boolean removed = BattleArenaConfig.removeSlot("battle_tower", id);
        if (!removed) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_missing", id));
            return 0;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.arena_removed", id));
        return 1;
    }

    private static int end(ServerPlayer player, BattleTowerSessionManager sessionManager) {
        // Ending has no failure path here, so the "ended" message is sent and 1 returned whether
        // or not a run was active.
        sessionManager.endSession(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.ended"));
        return 1;
    }

    private static int spawnStartNpc(ServerPlayer player) {
        // Places the NPC that begins a battle tower run, relative to the calling player, and
        // always returns 1.
        BattleTowerNpcController.createStartNpc(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.starter_spawned"));
        return 1;
    }

    private static int spawnCounterNpc(ServerPlayer player) {
        // The "counter_npc" subcommand creates the options NPC, so the command word and the
        // controller method use different names for the same NPC.
        BattleTowerNpcController.createOptionsNpc(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.counter_spawned"));
        return 1;
    }

    private static int removeNpc(ServerPlayer player) {
        // Only NPCs within 8.0 blocks of the caller are removed. A count of 0 gives "npc_missing"
        // and result 0; removing 2 reports 2.
        int removed = BattleTowerNpcController.removeNearbyNpcs(player, 8.0);
        if (removed == 0) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.npc_missing"));
            return 0;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.npc_removed", removed));
        return 1;
    }

    private static String formatSpawn(BattleArenaSlot.SpawnPoint spawnPoint) {
        // Each coordinate is rounded to one decimal, so x = 12.345 prints as 12.3. String.format
        // here uses the default locale, so the decimal mark can differ between servers.
        return spawnPoint.dimension() + " "
                + String.format("%.1f, %.1f, %.1f", spawnPoint.x(), spawnPoint.y(), spawnPoint.z());
    }

    // Maps known start failures to display text; anything else is shown as the raw exception message.
    private static Component resolveError(String modeValue, RuntimeException exception) {
        // Matching is on the exact exception text and is checked before the exception type, so
        // either exception type carrying this text maps to the banned-Pokemon message.
        if ("Selected Pokemon is banned".equals(exception.getMessage())) {
            return DisplayTextConfig.text("battle_tower.message.banned_pokemon");
        }

        // Same exact-text rule for the locked unlimited mode; any change in the thrown wording
        // makes this fall through to the later branches.
        if ("Unlimited mode is locked".equals(exception.getMessage())) {
            return DisplayTextConfig.text("battle_tower.message.unlimited_locked");
        }

        // Only an IllegalArgumentException with a mode word other than NORMAL or UNLIMITED, in any
        // case, counts as an invalid mode. "hard" maps here, while "normal" with the same
        // exception type falls through.
        if (exception instanceof IllegalArgumentException
                && !"NORMAL".equalsIgnoreCase(modeValue)
                && !"UNLIMITED".equalsIgnoreCase(modeValue)) {
            return DisplayTextConfig.text("battle_tower.message.mode_invalid");
        }

        // Every remaining failure shows the exception's own message verbatim, untranslated.
        return Component.literal(exception.getMessage());
    }
}
