/*
 * Runs the admin-configured reward commands when a player clears the normal Battle Tower. The
 * command list is read through BattleTowerRewardConfig.load on every call, so edits to the config
 * file apply on the next clear. Each line has the player and session placeholders filled in and is
 * run as a server command.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class BattleTowerRewardCommands {
    private BattleTowerRewardCommands() {
    }

    public static void executeNormalClear(ServerPlayer player, BattleTowerSession session) {
        List<String> commands = BattleTowerRewardConfig.load().normalClearCommands();
        if (commands.isEmpty()) {
            return;
        }

        // Runs with permission level 4 and no chat feedback, placed at the player's level and
        // position, so commands with relative coordinates act where the player stands.
        CommandSourceStack source = player.getServer().createCommandSourceStack()
                .withSuppressedOutput()
                .withPermission(4)
                .withLevel(player.serverLevel())
                .withPosition(player.position());

        for (String command : commands) {
            String resolved = applyPlaceholders(command, player, session);
            // Skips a line that is blank after substitution, so an empty entry in the config runs
            // nothing.
            if (resolved.isBlank()) {
                continue;
            }
            player.getServer().getCommands().performPrefixedCommand(source, stripLeadingSlash(resolved));
        }
    }

    /**
     * Plain text replacement of every occurrence, so "/give %player% emerald %streak%" becomes the
     * player's name and the streak number; unknown tokens are left as written.
     */
    private static String applyPlaceholders(String command, ServerPlayer player, BattleTowerSession session) {
        return command
                .replace("%player%", player.getScoreboardName())
                .replace("%player_uuid%", player.getUUID().toString())
                .replace("%battle_level%", Integer.toString(session.battleLevel()))
                .replace("%mode%", session.mode().name())
                .replace("%streak%", Integer.toString(session.streak()));
    }

    /**
     * Removes one leading slash so that config entries work with or without it.
     */
    private static String stripLeadingSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
