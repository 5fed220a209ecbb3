// Example console for the stand-in host: one op player ("Player") in a fresh game directory, driven from stdin.
// Run from the project root:
//   mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt && java -cp "target/classes:$(cat target/cp.txt)" example/ExampleConsole.java
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Reads console input one line at a time and acts as the joined player. After each line it prints
 * what that player has newly received.
 */
public class ExampleConsole {
    /**
     * Number of chat messages already printed. report prints only the entries past this index, so
     * each message appears once.
     */
    private static int seenChat;
    /**
     * Same counter as seenChat, kept for action-bar messages.
     */
    private static int seenActionBar;

    public static void main(String[] args) throws Exception {
        // First thing: boot Mixin and start the host, before any Minecraft or Cobblemon class loads.
        StandInLauncher launcher = StandInLauncher.start(Files.createTempDirectory("cobblemonbattleplus-example"));
        // Mixin failures collected during start-up are listed before the player joins, so they
        // show before any command runs.
        StandInLauncher.mixinErrors().forEach(error -> System.out.println("[mixin error] " + error.getMessage()));
        ServerPlayer player = launcher.join("Player", true);
        System.out.println("Joined as Player (op). Type /commands, or: click <slot> [right|shift], entities, interact <n>, rightclick <x> <y> <z>,"
            + " attack <n>, hold <item id>, use, tp <x> <y> <z>, op, deop, tick [n], win, lose, quit");
        // A first report before any input shows what the player received on joining, and moves
        // both counters past it.
        report(player);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop also ends when input runs out, for example when a piped file ends. In that case
        // launcher.quit is not called.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            // quit is checked here because handle has no case for it and would print "Unknown
            // input".
            if (line.equals("quit")) {
                launcher.quit(player);
                break;
            }
            // A runtime failure, such as NumberFormatException from "click x" or
            // IndexOutOfBoundsException from "interact 99", is printed. The loop then goes on, and
            // report still runs for that line.
            try {
                handle(launcher, player, line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
            }
            report(player);
        }
    }

    private static void handle(StandInLauncher launcher, ServerPlayer player, String line) {
        // The line is already stripped and known to be non-empty, so words[0] always holds the
        // first word.
        String[] words = line.split("\\s+");
        // A slash line goes to the dispatcher whole, slash included, because
        // performPrefixedCommand expects the prefix. words is unused on this path.
        if (line.startsWith("/")) {
            // Syntax and permission errors come back as failure lines in the player's chat.
            launcher.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        switch (words[0]) {
            case "click" -> {
                // The third word chooses the click. For example, "click 12 right" is a PICKUP on
                // slot 12 with button 1. "click 12 shift" is a QUICK_MOVE with button 0, and any
                // other word or none is a left PICKUP.
                boolean shift = words.length > 2 && words[2].equals("shift");
                int button = words.length > 2 && words[2].equals("right") ? 1 : 0;
                if (player.containerMenu == null) {
                    System.out.println("No menu is open.");
                } else {
                    // The slot number indexes the menu's slot list, which is the same numbering
                    // report prints.
                    player.containerMenu.clicked(Integer.parseInt(words[1]), button, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP, player);
                }
            }
            case "entities" -> {
                // Entities are numbered from 1, nearest first. interact and attack rebuild this
                // list and subtract 1, so a number refers to the order at that moment and can
                // change once anything moves.
                List<Entity> nearby = nearby(player);
                for (int i = 0; i < nearby.size(); i++) {
                    Entity e = nearby.get(i);
                    System.out.printf("%d. %s \"%s\"%s at %.1f %.1f %.1f tags=%s%n", i + 1, BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                        e.getName().getString(), e instanceof ItemEntity item ? " x" + item.getItem().getCount() : "", e.getX(), e.getY(), e.getZ(), e.getTags());
                }
                if (nearby.isEmpty()) {
                    System.out.println("No entities nearby.");
                }
            }
            // Prints the InteractionResult from interacting with the chosen entity using the main
            // hand.
            case "interact" -> System.out.println("-> " + player.interactOn(nearby(player).get(Integer.parseInt(words[1]) - 1), InteractionHand.MAIN_HAND));
            case "rightclick" -> System.out.println("-> " + player.rightClickBlock(
                new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])), Direction.UP, InteractionHand.MAIN_HAND));
            // Deals 1000 damage as an attack by the player and prints hurt's boolean result, which
            // is false when the damage is refused.
            case "attack" -> System.out.println("-> hurt: " + nearby(player).get(Integer.parseInt(words[1]) - 1).hurt(DamageSource.attack(player), 1000));
            case "hold" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1]));
                if (item == null) {
                    System.out.println("Unknown item " + words[1]);
                } else {
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                }
            }
            case "use" -> {
                // use returns both a result and the resulting stack. That stack is put back in the
                // hand so a consumed or changed item is kept.
                var result = player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
                player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
                System.out.println("-> " + result.getResult());
            }
            case "tp" -> player.teleportTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            // op sets permission level 4 and deop sets 0, so the effect of "/" commands can be
            // compared with and without rights.
            case "op", "deop" -> player.setPermissionLevel(words[0].equals("op") ? 4 : 0);
            // A bare "tick" advances one tick and "tick 20" advances twenty.
            case "tick" -> launcher.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "win", "lose" -> endBattle(player, words[0].equals("win"));
            default -> System.out.println("Unknown input: " + line);
        }
    }

    // Ends the player's open battle with the player's side (win) or the other side (lose) as the winner.
    private static void endBattle(ServerPlayer player, boolean win) {
        // A null battle means the player takes part in no battle, so there is no winner to
        // declare.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null) {
            System.out.println("You are not in a battle.");
            return;
        }
        BattleActor mine = battle.getActor(player);
        // For a loss, the winner is the first actor other than the player's. If no such actor
        // exists, orElseThrow throws, and the main loop prints the error.
        BattleActor winner = win ? mine : battle.getActors().stream().filter(actor -> actor != mine).findFirst().orElseThrow();
        battle.declareWinner(winner);
    }

    // Entities within 32 blocks of the player, nearest first.
    private static List<Entity> nearby(ServerPlayer player) {
        // The player passed as the excluded entity is left out of the list. The box grows by 32
        // along each axis, so entities near its corners can be farther than 32 blocks away.
        return player.level().getEntities(player, player.getBoundingBox().inflate(32), e -> true).stream()
            .sorted(Comparator.comparingDouble(player::distanceToSqr)).toList();
    }

    // Prints what the player newly received, then the open menu's title and its non-empty top slots.
    private static void report(ServerPlayer player) {
        List<Component> chat = player.receivedMessages();
        // Only entries from seenChat onward are printed. For example, with 3 seen and 5 received,
        // entries 3 and 4 are shown and the counter becomes 5.
        chat.subList(seenChat, chat.size()).forEach(line -> System.out.println("[chat] " + line.getString()));
        seenChat = chat.size();
        List<Component> actionBar = player.receivedActionBar();
        actionBar.subList(seenActionBar, actionBar.size()).forEach(line -> System.out.println("[action bar] " + line.getString()));
        seenActionBar = actionBar.size();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) {
            return;
        }
        // The title comes from the last open-screen packet whose container id matches the open
        // menu. If no such packet was received, it prints "?".
        String title = player.receivedPackets().stream()
            .filter(p -> p instanceof ClientboundOpenScreenPacket open && open.containerId() == menu.containerId)
            .map(p -> ((ClientboundOpenScreenPacket) p).title().getString()).reduce((first, last) -> last).orElse("?");
        System.out.println("[menu] " + title);
        int fillers = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            // Slots backed by the player's own inventory are skipped, so only the menu's own slots
            // are listed.
            if (slot.container == player.getInventory() || !slot.hasItem()) {
                continue;
            }
            ItemStack stack = slot.getItem();
            String name = stack.getHoverName().getString();
            if (name.isBlank()) {
                fillers++; // blank-named panes only frame the menu
                continue;
            }
            // Each slot prints with the index that "click" takes, and "x<count>" is added only for
            // stacks of more than one.
            System.out.println("  " + i + ": " + name + (stack.getCount() > 1 ? " x" + stack.getCount() : ""));
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                lore.lines().forEach(line -> System.out.println("      " + line.getString()));
            }
        }
        if (fillers > 0) {
            System.out.println("  (+" + fillers + " blank filler slots)");
        }
    }
}
