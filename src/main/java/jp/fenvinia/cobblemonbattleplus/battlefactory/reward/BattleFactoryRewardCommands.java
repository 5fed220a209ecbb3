/*
 * Runs the configured clear commands for a player, filling placeholders from the player and their
 * session. The command list is reloaded from the reward config on every call. Commands run from a
 * server source at permission level 4, with output suppressed, positioned at the player in the
 * player's level.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.reward;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class BattleFactoryRewardCommands {
    private BattleFactoryRewardCommands() {
    }

    public static void executeClear(ServerPlayer player, BattleFactorySession session) {
        List<String> commands = BattlePointConfig.load().clearCommands();
        if (commands.isEmpty()) {
            return;
        }
        // The source comes from the server rather than the player, so commands run with level-4
        // permission whatever the player's own rank.
        CommandSourceStack source = player.getServer().createCommandSourceStack()
                .withSuppressedOutput()
                .withPermission(4)
                .withLevel(player.serverLevel())
                .withPosition(player.position());
        for (String command : commands) {
            String resolved = applyPlaceholders(command, player, session);
            // Entries that are blank after substitution are skipped instead of being sent to the
            // dispatcher.
            if (resolved.isBlank()) {
                continue;
            }
            player.getServer().getCommands().performPrefixedCommand(source, stripLeadingSlash(resolved));
        }
    }

    private static String applyPlaceholders(String command, ServerPlayer player, BattleFactorySession session) {
        return command
                .replace("%player%", player.getScoreboardName())
                .replace("%player_uuid%", player.getUUID().toString())
                .replace("%battle_level%", Integer.toString(session.battleLevel()))
                .replace("%streak%", Integer.toString(session.streak()));
    }

    private static String stripLeadingSlash(String command) {
        // Removes at most one leading slash, so "//say" becomes "/say".
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
