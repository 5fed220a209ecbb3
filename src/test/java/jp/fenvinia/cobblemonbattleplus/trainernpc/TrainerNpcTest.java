/*
 * Tests trainer NPCs from preset JSON files written into the config folder's trainertest
 * namespace. These presets are spawned by /trainernpc commands or the manage menu, and fought
 * through TestHost. Each test writes its presets with preset, which records the path in written so
 * deletePresets removes it afterwards. A static counter gives each player its own spot 1000 blocks
 * apart. Battle-end cleanup happens later on a server tick, so the tests wait with awaitCleanup,
 * which sleeps and ticks in turn until a condition holds. The cases cover spawning and tab
 * completion, result commands and removal after battle, menu paging, refresh and remove,
 * permissions, the remover item, cooldown and busy checks, and a broken party.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.TestHost;
import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryPoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.battlerogue.gui.BattleRoguePoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.gui.BattlePlusManageHubMenu;
import jp.fenvinia.cobblemonbattleplus.gui.FacilityPoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.trainernpc.battle.TrainerNpcBattleTracker;
import jp.fenvinia.cobblemonbattleplus.trainernpc.gui.TrainerNpcManageMenu;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrainerNpcTest {
    /**
     * Static, so it keeps counting across test instances; player n stands at x = 1000 × n.
     */
    private static int place;
    /**
     * An instance field; JUnit makes a new instance per test, so the list holds only the current
     * test's files.
     */
    private final List<Path> written = new ArrayList<>();

    @AfterEach
    void deletePresets() throws Exception {
        // deleteIfExists is used because a test may have deleted its preset already, as
        // missingPresetIsReported does.
        for (Path path : written) {
            Files.deleteIfExists(path);
        }
    }

    @Test
    void n1SpawnWithSuggestionsThenBattleRunsResultCommandsAndRemoval() throws Exception {
        // Removal after battle is on, and there are separate command lists for a win and a loss.
        // One list is written with a leading slash and one without; the party checked below shows
        // the outcome of each.
        preset("n1", "Gym Leader Brock", ", \"remove_after_battle\": true, \"player_win_commands\": [\"pctake 1 1 %player%\"],"
            + " \"player_loss_commands\": [\"/pctake 1 2 %player%\"]");
        ServerPlayer player = player("Brock");
        for (String command : new String[] {"/pokegive pikachu 50", "/pokegive eevee 10", "/pokegive bulbasaur 10", "/pokebox 2", "/pokebox 3"}) {
            TestHost.run(player, command);
        }
        CommandDispatcher<CommandSourceStack> dispatcher = TestHost.launcher().server().getCommands().getDispatcher();
        // Completing the partial id "trainertest:n" lists this preset among the suggestions.
        assertTrue(dispatcher.getCompletionSuggestions(dispatcher.parse("trainernpc spawn trainertest:n", player.createCommandSourceStack()))
            .join().getList().contains("trainertest:n1"));

        // The loop runs one round per outcome. A new NPC is spawned each round because
        // remove_after_battle takes the old one away.
        for (boolean win : new boolean[] {true, false}) {
            TestHost.run(player, "/trainernpc spawn trainertest:n1");
            assertTrue(TestHost.chat(player).endsWith("Spawned trainer NPC Gym Leader Brock (trainertest:n1)."), TestHost.chat(player));
            Entity npc = trainer(player);
            TestHost.interact(player, npc);
            assertTrue(TestHost.chat(player).endsWith("Gym Leader Brock wants to battle!"), TestHost.chat(player));
            // Finds the trainer's Onix, which is the only member of every party written by preset.
            TestHost.nearest(player, entity -> entity instanceof PokemonEntity sent && sent.getPokemon().getSpecies().getName().equals("Onix"));
            TestHost.endBattle(player, win);
            awaitCleanup(() -> !npc.isAlive());
            assertEquals(win ? List.of("Pikachu", "Eevee") : List.of("Pikachu", "Eevee", "Bulbasaur"), party(player));
        }
    }

    @Test
    void n2ManageMenuSavesDraftPagesAndSpawnsPresets() throws Exception {
        for (int i = 1; i <= 5; i++) {
            preset("m" + i, "Manage Trainer " + i, "");
        }
        // A held item written as its display name, and a file name that is no id, leave the list intact.
        Path holder = preset("m1", "Manage Trainer 1", "");
        // This relies on the exact text "\"level\": 12" written by preset, and adds a held item
        // given by its display name.
        Files.writeString(holder, Files.readString(holder).replace("\"level\": 12", "\"level\": 12, \"item\": \"Choice Band\""));
        // The file name has a space in it, so it is not a valid id; the menu must still list the
        // other presets.
        preset("Bad Name", "Bad Name", "");
        ServerPlayer player = player("Manager");
        TestHost.run(player, "/pokegive pikachu 50");
        TestHost.run(player, "/trainernpc manage");
        TestHost.click(player, 49);
        // The greedy (?s) pattern strips everything up to the last success marker, which leaves
        // only the new draft id.
        String draftId = TestHost.chat(player).replaceAll("(?s).*トレーナーNPCプリセットを作成しスポーンしました: ", "");
        // An id like cobblemonbattleplus:draft_x maps to presets/cobblemonbattleplus/draft_x.json;
        // the file is recorded so the draft is deleted after the test.
        written.add(Platform.getConfigFolder().resolve("cobblemonbattleplus/trainer_npc/presets/cobblemonbattleplus/"
            + draftId.substring(draftId.indexOf(':') + 1) + ".json"));
        assertTrue(draftId.startsWith("cobblemonbattleplus:draft_"), TestHost.chat(player));
        assertEquals(player.getScoreboardName() + " Trainer", trainer(player).getName().getString());
        trainer(player).discard();

        TestHost.run(player, "/trainernpc spawn " + draftId);
        assertTrue(TestHost.chat(player).endsWith("Spawned trainer NPC " + player.getScoreboardName() + " Trainer (" + draftId + ")."));
        trainer(player).discard();

        TestHost.run(player, "/trainernpc manage");
        List<String> firstPage = TestHost.slotNames(player);
        assertTrue(firstPage.contains("Manage Trainer 1"), firstPage::toString);
        // Going to the next page must show a different list, with the fifth preset on it.
        TestHost.click(player, 53);
        List<String> secondPage = TestHost.slotNames(player);
        assertNotEquals(firstPage, secondPage);
        assertTrue(secondPage.contains("Manage Trainer 5"), secondPage::toString);
        // The name's index in slotNames is used as the slot to click, so the list order must match
        // slot order.
        TestHost.click(player, secondPage.indexOf("Manage Trainer 5"));
        assertTrue(TestHost.chat(player).endsWith("Spawned trainer NPC Manage Trainer 5 (trainertest:m5)."), TestHost.chat(player));
        assertEquals("Manage Trainer 5", trainer(player).getName().getString());
        trainer(player).discard();
    }

    @Test
    void n3RemoveRefreshRemoverItemAndIdleFacing() throws Exception {
        preset("n3", "Hiker Ken", "");
        ServerPlayer player = player("Remover");
        TestHost.run(player, "/trainernpc spawn trainertest:n3");
        Entity first = trainer(player);
        // The player steps 3 blocks toward +x. After a few ticks the idle NPC has turned to face
        // them, at a yaw of -90.
        player.teleportTo(player.getX() + 3, player.getY(), player.getZ());
        TestHost.tick(5);
        assertEquals(-90.0F, first.getYRot(), 0.01F);

        TestHost.run(player, "/trainernpc refresh_nearest");
        assertTrue(TestHost.chat(player).endsWith("最寄りの Trainer NPC を再読み込みしました。"), TestHost.chat(player));
        Entity refreshed = trainer(player);
        assertFalse(first.isAlive());
        assertEquals("Hiker Ken", refreshed.getName().getString());
        ServerPlayer guest = TestHost.launcher().join("NpcGuest", false);
        guest.teleportTo(player.getX(), player.getY(), player.getZ());
        for (String command : List.of("spawn trainertest:n3", "remove_nearest", "refresh_nearest", "manage")) {
            // For a player without permission, each subcommand returns 0.
            assertEquals(0, TestHost.run(guest, "/trainernpc " + command));
        }
        assertTrue(TestHost.chat(guest).startsWith("You do not have permission to use 'trainernpc'"), TestHost.chat(guest));
        // Only the refreshed NPC remains within 8 blocks, so refresh replaced the old entity
        // rather than adding a second one.
        assertEquals(List.of(refreshed), player.level().getEntities(player, player.getBoundingBox().inflate(8), TrainerNpcController::isTrainerNpc));

        TestHost.run(player, "/trainernpc remove_nearest");
        assertTrue(TestHost.chat(player).endsWith("最寄りの Trainer NPC を削除しました。"), TestHost.chat(player));
        assertFalse(refreshed.isAlive());

        TestHost.run(player, "/trainernpc spawn trainertest:n3");
        Entity third = trainer(player);
        hold(player, CobblemonBattlePlus.TRAINER_NPC_REMOVER.get());
        TestHost.interact(player, third);
        assertTrue(TestHost.chat(player).endsWith("Removed 1 trainer NPC(s)."), TestHost.chat(player));
        assertFalse(third.isAlive());
    }

    @Test
    void h1ManagerItemHubOpensEachMenu() {
        ServerPlayer player = player("Hub");
        hold(player, CobblemonBattlePlus.BATTLE_PLUS_MANAGER.get());
        // Buttons and expected menus are paired by index. Each round uses the manager item again,
        // because the click replaces the hub menu.
        int[] buttons = {11, 13, 15, 22};
        Class<?>[] menus = {TrainerNpcManageMenu.class, BattleFactoryPoolManageMenu.class, FacilityPoolManageMenu.class, BattleRoguePoolManageMenu.class};
        for (int i = 0; i < buttons.length; i++) {
            player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            assertInstanceOf(BattlePlusManageHubMenu.class, player.containerMenu);
            TestHost.click(player, buttons[i]);
            assertInstanceOf(menus[i], player.containerMenu);
        }
    }

    @Test
    void trainerOnCooldownOrBusyRefusesSecondBattle() throws Exception {
        preset("rule", "Ace Trainer Amy", ", \"cooldown_in_seconds\": 60");
        ServerPlayer first = player("Cooldown");
        ServerPlayer second = TestHost.join("Busy");
        second.teleportTo(first.getX(), first.getY(), first.getZ());
        TestHost.run(first, "/pokegive pikachu 50");
        TestHost.run(second, "/pokegive eevee 50");
        TestHost.run(first, "/trainernpc spawn trainertest:rule");
        NPCEntity npc = (NPCEntity) trainer(first);

        TestHost.interact(first, npc);
        // The second player tries the same trainer while the first player's battle is still
        // running.
        TestHost.interact(second, npc);
        assertTrue(TestHost.chat(second).endsWith("This trainer is already in a battle."), TestHost.chat(second));
        TestHost.endBattle(first, true);
        awaitCleanup(() -> !TrainerNpcBattleTracker.isBattling(npc.getUUID()));

        TestHost.interact(first, npc);
        // Either 59 or 60 is accepted, because time has passed since the battle ended and the
        // remaining seconds may have dropped by one.
        assertTrue(TestHost.chat(first).matches("(?s).*This trainer is resting\\. Try again in (59|60) seconds\\."), TestHost.chat(first));
        TestHost.interact(second, npc);
        // The cooldown applies to the player who just fought: the second player can still start a
        // battle.
        assertTrue(TestHost.chat(second).endsWith("Ace Trainer Amy wants to battle!"), TestHost.chat(second));
        TestHost.endBattle(second, true);
        awaitCleanup(() -> !TrainerNpcBattleTracker.isBattling(npc.getUUID()));
        npc.discard();

        // A party edited into one that no longer builds fails the start without leaving the trainer busy,
        // and a malformed music id plays nothing instead of failing a battle that has begun.
        Path file = preset("broken", "Hiker Bob", ", \"battle_music\": \"Bad Music\"");
        TestHost.run(first, "/trainernpc spawn trainertest:broken");
        NPCEntity broken = (NPCEntity) trainer(first);
        String party = Files.readString(file);
        // The species is replaced by one that does not exist, so building the party throws when
        // the battle starts.
        Files.writeString(file, party.replace("cobblemon:onix", "cobblemon:missingno"));
        assertThrows(IllegalArgumentException.class, () -> TestHost.interact(first, broken));
        // The failed start must not leave the trainer marked as battling, or every later challenge
        // would be refused.
        assertFalse(TrainerNpcBattleTracker.isBattling(broken.getUUID()));
        Files.writeString(file, party);
        Thread.sleep(600); // past the interaction tracker's duplicate-click window
        TestHost.interact(first, broken);
        // The battle begins even though the preset's music id is malformed.
        assertTrue(TestHost.chat(first).endsWith("Hiker Bob wants to battle!"), TestHost.chat(first));
        assertTrue(TrainerNpcBattleTracker.isBattling(broken.getUUID()));
        TestHost.endBattle(first, true);
        awaitCleanup(() -> !TrainerNpcBattleTracker.isBattling(broken.getUUID()));
        broken.discard();
    }

    @Test
    void missingPresetIsReported() throws Exception {
        ServerPlayer player = player("Missing");
        TestHost.run(player, "/trainernpc spawn trainertest:nowhere");
        assertTrue(TestHost.chat(player).endsWith("Trainer NPC spawn failed: Missing trainer NPC preset: trainertest:nowhere"), TestHost.chat(player));

        Path file = preset("gone", "Gone Trainer", "");
        TestHost.run(player, "/trainernpc spawn trainertest:gone");
        // The preset is deleted after the spawn. Refresh then fails with the missing-preset
        // message and leaves the NPC in place, so it is discarded by hand.
        Files.delete(file);
        TestHost.run(player, "/trainernpc refresh_nearest");
        assertTrue(TestHost.chat(player).endsWith("Trainer NPC の再読み込みに失敗しました: Missing trainer NPC preset: trainertest:gone"),
            TestHost.chat(player));
        trainer(player).discard();
    }

    /** A fresh player at its own spot, so trainer NPCs of different tests never meet. */
    private static ServerPlayer player(String name) {
        ServerPlayer player = TestHost.join(name);
        // Pre-increment, so the first player stands at x 1000 and never at the origin.
        player.teleportTo(1000.0 * ++place, 64.0, 1000.0);
        return player;
    }

    private Path preset(String name, String displayName, String extra) throws Exception {
        TestHost.launcher(); // the config folder is the launcher's game directory
        Path file = Platform.getConfigFolder().resolve("cobblemonbattleplus/trainer_npc/presets/trainertest/" + name + ".json");
        Files.createDirectories(file.getParent());
        // The JSON is built by string concatenation. extra is inserted right after the party
        // array, so it must be empty or begin with a comma. displayName is inserted without
        // escaping.
        Files.writeString(file, "{\"display_name\": \"" + displayName + "\", \"party\": [{\"species\": \"cobblemon:onix\", \"level\": 12}]" + extra + "}");
        written.add(file);
        return file;
    }

    private static Entity trainer(ServerPlayer player) {
        // Any entity that TrainerNpcController recognises counts, not only the most recently
        // spawned one.
        return TestHost.nearest(player, TrainerNpcController::isTrainerNpc);
    }

    private static void hold(ServerPlayer player, Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private static List<String> party(ServerPlayer player) {
        // Returns the species names in party order, which is the form compared against in the
        // first test.
        return StreamSupport.stream(Cobblemon.INSTANCE.getStorage().getParty(player).spliterator(), false)
            .map(Pokemon::getSpecies).map(species -> species.getName()).toList();
    }

    /** The end handler's cleanup runs two real seconds after the battle, on a later server tick. */
    private static void awaitCleanup(BooleanSupplier done) throws InterruptedException {
        // The wait gives up after 15 seconds. Each pass sleeps 100 ms of real time, then runs one
        // tick so the delayed cleanup can fire.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "the battle end cleanup did not run");
            Thread.sleep(100);
            TestHost.tick(1);
        }
    }
}
