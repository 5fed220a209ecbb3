/*
 * Registers the permission-level-2 /trainernpc command and its four player-only subcommands. Each
 * handler turns its result into a chat message and a Brigadier result of 1 for success or 0 for
 * failure. manage opens a paged chest-style menu over every known preset id. spawn loads a preset
 * and hands it to TrainerNpcController. remove_nearest and refresh_nearest pass the executing
 * player to the controller's nearest-NPC methods.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.command;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPreset;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPresetLoader;
import jp.fenvinia.cobblemonbattleplus.trainernpc.gui.TrainerNpcManageMenu;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class TrainerNpcCommand {
    private TrainerNpcCommand() {
    }

    /**
     * getPlayerOrException makes every subcommand fail for non-player sources such as the console.
     * The spawn suggestions are rebuilt on each request, so they include presets added to the
     * config folder since the last call.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("trainernpc")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("manage")
                        .executes(context -> manage(context.getSource().getPlayerOrException(), 0)))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("preset", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                        TrainerNpcPresetLoader.listPresetIds(context.getSource().getServer().getResourceManager()),
                                        builder
                                ))
                                .executes(context -> spawn(
                                        context.getSource().getPlayerOrException(),
                                        ResourceLocationArgument.getId(context, "preset")
                                ))))
                .then(Commands.literal("remove_nearest")
                        .executes(context -> removeNearest(context.getSource().getPlayerOrException())))
                .then(Commands.literal("refresh_nearest")
                        .executes(context -> refreshNearest(context.getSource().getPlayerOrException())))
        );
    }

    /**
     * The preset list is read once per opening and shared by the menu. A page change does not
     * mutate the open menu. The callback closes it and calls manage again with the target page, so
     * a fresh menu and a fresh list are built for each page.
     */
    private static int manage(ServerPlayer player, int page) {
        List<ResourceLocation> presetIds = TrainerNpcPresetLoader.listPresetIds(player.getServer().getResourceManager());
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new TrainerNpcManageMenu(containerId, inventory, presetIds, page, targetPage -> {
                    // The current container is closed before the recursive call opens the next
                    // one.
                    player.closeContainer();
                    manage(player, targetPage);
                }),
                Component.literal("Trainer NPC Manager")
        ));
        return 1;
    }

    /**
     * Any failure in load or spawnTrainerNpc ends here, including a missing preset, bad JSON, an
     * empty party or a missing team file. Only the exception message reaches the player, and the
     * stack trace goes to standard error.
     */
    private static int spawn(ServerPlayer player, ResourceLocation presetId) {
        try {
            TrainerNpcPreset preset = TrainerNpcPresetLoader.load(player.getServer().getResourceManager(), presetId);
            TrainerNpcController.spawnTrainerNpc(player, preset);
            player.sendSystemMessage(Component.translatable("trainer_npc.message.spawned", preset.displayName(), preset.id().toString()));
            return 1;
        } catch (Exception exception) {
            player.sendSystemMessage(Component.literal("Trainer NPC spawn failed: " + exception.getMessage()));
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * removeNearestNpc reports whether anything was removed. False gives the not-found message and
     * result 0.
     */
    private static int removeNearest(ServerPlayer player) {
        boolean removed = TrainerNpcController.removeNearestNpc(player, 8.0D);
        if (!removed) {
            player.sendSystemMessage(Component.literal("近くに Trainer NPC はいません。"));
            return 0;
        }
        player.sendSystemMessage(Component.literal("最寄りの Trainer NPC を削除しました。"));
        return 1;
    }

    private static int refreshNearest(ServerPlayer player) {
        try {
            // An empty Optional means no NPC was found. Exceptions from reloading are reported
            // without a stack trace.
            if (TrainerNpcController.refreshNearestNpc(player, 8.0D).isEmpty()) {
                player.sendSystemMessage(Component.literal("近くに Trainer NPC はいません。"));
                return 0;
            }
            player.sendSystemMessage(Component.literal("最寄りの Trainer NPC を再読み込みしました。"));
            return 1;
        } catch (Exception exception) {
            player.sendSystemMessage(Component.literal("Trainer NPC の再読み込みに失敗しました: " + exception.getMessage()));
            return 0;
        }
    }
}
