package jp.fenvinia.cobblemonbattleplus;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Starts the mod once per test JVM through the stand-in launcher and drives it as the example
 * console does: commands, menu clicks, NPC right-clicks and battles ended by the host.
 */
public final class TestHost {
    /**
     * A shared counter makes repeated join("X") calls across tests yield distinct player names.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();
    private static StandInLauncher launcher;

    private TestHost() {
    }

    /**
     * Synchronized and lazy, so concurrent callers still start exactly one server per JVM.
     */
    public static synchronized StandInLauncher launcher() {
        if (launcher == null) {
            try {
                // Each JVM gets a new temporary directory for the launcher.
                launcher = StandInLauncher.start(Files.createTempDirectory("cobblemonbattleplus-test"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return launcher;
    }

    /** A fresh op player with a unique name, so tests share the server but not their sessions. */
    public static ServerPlayer join(String name) {
        return launcher().join(name + PLAYERS.incrementAndGet(), true);
    }

    public static int run(ServerPlayer player, String command) {
        // Returns the command's result: tests read 1 as accepted and 0 as refused. The leading "/"
        // is accepted by performPrefixedCommand.
        return launcher().server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public static void click(ServerPlayer player, int slot) {
        // Button 0 with PICKUP is a plain left click.
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    public static void tick(int ticks) {
        launcher().tick(ticks);
    }

    /** Every chat line the player has received so far, rendered, one per line. */
    public static String chat(ServerPlayer player) {
        return player.receivedMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** The rendered names of the open menu's non-empty top slots, by slot index ("" for empty). */
    public static List<String> slotNames(ServerPlayer player) {
        List<String> names = new ArrayList<>();
        for (Slot slot : player.containerMenu.slots) {
            // Slots backed by the player's own inventory are skipped. Indices match menu slot
            // numbers only because the top slots come first in the menu.
            if (slot.container != player.getInventory()) {
                names.add(slot.hasItem() ? slot.getItem().getHoverName().getString() : "");
            }
        }
        return names;
    }

    public static Entity nearest(ServerPlayer player, Predicate<Entity> filter) {
        // Searches a 64-block box around the player. It fails with an AssertionError instead of
        // returning null when nothing matches.
        return player.level().getEntities(player, player.getBoundingBox().inflate(64), filter).stream()
            .min(Comparator.comparingDouble(player::distanceToSqr))
            .orElseThrow(() -> new AssertionError("no matching entity near " + player.getScoreboardName()));
    }

    public static void interact(ServerPlayer player, Entity entity) {
        player.interactOn(entity, net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /** Ends the player's open battle with the player's side (win) or the other side as winner. */
    public static void endBattle(ServerPlayer player, boolean win) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null) {
            throw new AssertionError(player.getScoreboardName() + " is not in a battle");
        }
        BattleActor mine = battle.getActor(player);
        // The losing side is the first actor other than the player's. In a two-sided battle, that
        // is the opponent.
        battle.declareWinner(win ? mine : battle.getActors().stream().filter(actor -> actor != mine).findFirst().orElseThrow());
    }
}
