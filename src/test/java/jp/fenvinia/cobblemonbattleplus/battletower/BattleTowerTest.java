/*
 * Integration tests drive the Battle Tower on the test host through commands, the reception and
 * counter NPC menus, the pool editor, arena slots, per-player record files and config reload. Each
 * test's player owns Garchomp, Pikachu, Charizard and Eevee at level 50 and stands at its own x
 * along a shared z line. start begins a challenge and then its first battle. wins starts the next
 * battle by command only when none is running, which happens after a boss, because normal wins
 * chain on by themselves. Tests that rewrite a config file write back its old text in finally, and
 * most of them reload it.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController.OPPONENT_NPC_TAG;
import static jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController.OPTIONS_NPC_TAG;
import static jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController.START_NPC_TAG;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import jp.fenvinia.cobblemonbattleplus.TestHost;

import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** The Battle Tower (T1-T6) and its rules, driven as the example console does. */
class BattleTowerTest {
    /** Ticks for the recall beams after a battle ends; the tower settles the result on the next tick. */
    private static final int SETTLE = 35;
    /**
     * Shared z coordinate; tests differ in x in steps of 500.
     */
    private static final double Z = 11000;
    /**
     * Collects the argument strings of the probe command registered in the unlimited test.
     * CopyOnWriteArrayList is a thread-safe list.
     */
    private static final List<String> PROBED = new CopyOnWriteArrayList<>();
    /**
     * Party order given by the player helper. The species helper is compared to it to show that
     * the original party came back.
     */
    private static final List<String> OWN = List.of("Garchomp", "Pikachu", "Charizard", "Eevee");

    @Test
    void t1StartNpcMenusPickThreeAndConfirmStartBattleOne() {
        ServerPlayer player = player("T1", 11000);
        TestHost.run(player, "/battletower spawn start_npc");
        TestHost.interact(player, npc(player, START_NPC_TAG));
        assertEquals("Normal Lv.50", TestHost.slotNames(player).get(10));
        TestHost.click(player, 10);
        assertEquals("Slot 4: Eevee Lv.50", TestHost.slotNames(player).get(14));
        TestHost.click(player, 14);
        TestHost.click(player, 10);
        TestHost.click(player, 12);
        assertEquals("Slot 1: Garchomp Lv.50 [Selected]", TestHost.slotNames(player).get(10));
        TestHost.click(player, 21);
        ends(player, "Battle Tower battle 1 begins!");
        assertEquals(List.of("Eevee", "Garchomp", "Charizard"), species(player));
        assertEquals("Tower Trainer", npc(player, OPPONENT_NPC_TAG).getName().getString());

        lose(player);
        // The command form takes mode, level and three party slots in order. Unlike the menu, it
        // only starts the challenge, and next_battle begins the first battle.
        assertEquals(1, TestHost.run(player, "/battletower start normal 100 3 2 1"));
        ends(player, "Battle Tower NORMAL Lv.100 started with party slots 3, 2 and 1.");
        assertEquals(1, TestHost.run(player, "/battletower next_battle"));
        assertEquals(List.of("Charizard", "Pikachu", "Garchomp"), species(player));
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(player));
    }

    @Test
    void t2WinsChainWithPointsBossStopsAtCounterWhichContinuesOrEnds() {
        ServerPlayer player = player("T2", 11500);
        lobby(player);
        start(player, "normal 50 1 2 3");
        win(player);
        // After a normal win the next battle begins without any command.
        ends(player, "You received 1 BP. Total: 1 BP.\nYou won! Win streak: 1.\nBattle Tower battle 2 begins!");
        wins(player, 9);
        ends(player, "You received 2 BP. Total: 11 BP.\n"
            + "You beat the boss! Win streak: 10. Talk to the counter to continue or save and quit.");
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        Entity counter = npc(player, OPTIONS_NPC_TAG);
        // A squared distance below 4 means the player stands within 2 blocks of the counter.
        assertTrue(player.distanceToSqr(counter) < 4, "moved to the counter");

        TestHost.interact(player, counter);
        assertEquals(List.of("Continue to the next battle", "Save and quit", "End challenge"), buttons(player));
        // Counter buttons: slot 11 continues, slot 13 saves and quits, slot 15 ends.
        TestHost.click(player, 11);
        ends(player, "Battle Tower battle 11 begins!");
        wins(player, 10);
        ends(player, "You beat the boss! Win streak: 20. Talk to the counter to continue or save and quit.");
        TestHost.interact(player, counter);
        TestHost.click(player, 15);
        ends(player, "Your Battle Tower challenge has ended.");
        assertEquals(OWN, species(player));
        assertNull(player.containerMenu);
    }

    @Test
    void t3SuspendAtCounterResumeThenLossRecordsAndEnds() throws Exception {
        ServerPlayer player = player("T3", 12000);
        lobby(player);
        start(player, "normal 50 2 3 4");
        wins(player, 10);
        TestHost.interact(player, npc(player, OPTIONS_NPC_TAG));
        TestHost.click(player, 13);
        ends(player, "Challenge saved. Resume it at the reception.");
        assertEquals(OWN, species(player));

        // Resume restores the streak of 10 and the saved picks, 2, 3 and 4. next_battle is still
        // needed to begin battle 11.
        assertEquals(1, TestHost.run(player, "/battletower resume"));
        ends(player, "Resumed Battle Tower NORMAL Lv.50 with a win streak of 10.");
        assertEquals(1, TestHost.run(player, "/battletower next_battle"));
        ends(player, "Battle Tower battle 11 begins!");
        assertEquals(List.of("Pikachu", "Charizard", "Eevee"), species(player));
        win(player);
        lose(player);
        ends(player, "You lost. Your Battle Tower challenge is over.");
        assertEquals(OWN, species(player));
        // Record files are named by player UUID under the world's data folder.
        assertTrue(Files.readString(record(player)).contains("\"bestNormalLevel50\": 11"), Files.readString(record(player)));
        assertEquals(0, TestHost.run(player, "/battletower status"));
    }

    @Test
    void t4StatusLeaderboardReloadAndEnd() throws Exception {
        ServerPlayer player = player("T4", 12500);
        TestHost.run(player, "/battletower status");
        ends(player, "Unlimited mode: Lv.50 Locked, Lv.100 Locked\nBest Unlimited streak: Lv.50 0, Lv.100 0\n"
            + "You have no active Battle Tower challenge.");
        start(player, "normal 100 1 2 3");
        // The chat already ends with this summary because the start helper runs status last.
        ends(player, "Mode: NORMAL\nLevel: 100\nWin streak: 0\nNext battle: 1 (Normal)");
        // A truncated record file leaves only that record off the board.
        Path broken = record(player).resolveSibling("truncated.json");
        Files.createDirectories(broken.getParent());
        Files.writeString(broken, "{\"playerName\": \"Cut");
        // The leaderboard returns 0 when no valid Lv.100 record exists; the broken file is deleted
        // afterwards.
        assertEquals(0, TestHost.run(player, "/battletower leaderboard 100"));
        Files.delete(broken);
        ends(player, "No Battle Tower records for Lv.100 yet.");

        Path file = config("battle_tower.json");
        String original = Files.readString(file);
        try {
            // With bossInterval 1 every battle number is a boss, so the status below labels battle
            // 1 (Boss).
            Files.writeString(file, "{\"bannedSpecies\": [], \"bossInterval\": 1, \"normalMaxBattles\": 50}");
            assertEquals(1, TestHost.run(player, "/battletower reload"));
            ends(player, "Battle Tower config and display text reloaded.");
            TestHost.run(player, "/battletower status");
            ends(player, "Next battle: 1 (Boss)");
        } finally {
            // Writes back the saved text and reloads, so later tests read the normal config.
            Files.writeString(file, original);
            TestHost.run(player, "/battletower reload");
        }
        assertEquals(1, TestHost.run(player, "/battletower end"));
        ends(player, "Your Battle Tower challenge has ended.");
        assertEquals(OWN, species(player));
        assertEquals(0, TestHost.run(player, "/battletower status"));
        // Ends the battle that start opened; the challenge itself was already ended above.
        lose(player);
    }

    @Test
    void t5PoolManageAddsCurrentPartyPagesAndDeletesIt() throws Exception {
        ServerPlayer player = TestHost.join("TowerT5");
        OWN.subList(0, 3).forEach(species -> TestHost.run(player, "/pokegive " + species.toLowerCase() + " 50"));
        TestHost.run(player, "/battletower pool_manage");
        assertEquals("ティア 1 通常", TestHost.slotNames(player).get(12));
        TestHost.click(player, 12);
        // Entry count of tier 1's normal section, read before any change.
        int before = rows(player);
        // With the tier's config file gone (a reset), adding seeds the bundled parties first.
        Files.delete(config("battle_tower/trainer_pools/tier_1.json"));
        // Slot 49 adds the current party as a new entry; the count rises by one.
        TestHost.click(player, 49);
        assertEquals(before + 1, rows(player));
        // Slot 50 moves to the page holding the new entry, and slot 48 then offers the previous
        // page.
        TestHost.click(player, 50);
        assertTrue(TestHost.slotNames(player).get(48).startsWith("前のページ"));
        // Each page shows five entries, one per 9-slot row: the entry name first, then its
        // members. With before = 7, the new entry #8 sits in row 2, with its name at slot 18 and
        // members in slots 19 to 21.
        int last = (before % 5) * 9;
        assertEquals("通常 #" + (before + 1), TestHost.slotNames(player).get(last));
        assertEquals(List.of("Garchomp Lv.50 [Trainer]", "Pikachu Lv.50 [Trainer]", "Charizard Lv.50 [Trainer]"),
            TestHost.slotNames(player).subList(last + 1, last + 4));
        // Clicking an entry's name slot deletes it, and the count drops back.
        TestHost.click(player, last);
        ends(player, "設定プールエントリーを削除しました。");
        assertEquals(before, rows(player));
        // Slot 48 goes back to page 1, whose first row is entry #1.
        TestHost.click(player, 48);
        assertEquals("通常 #1", TestHost.slotNames(player).get(0));

        // Boss key 10 of tier 1 holds one party, and load refuses an empty section.
        TestHost.click(player, 45);
        // Slot 45 leaves the normal section and slot 14 opens the boss section.
        TestHost.click(player, 14);
        int bosses = rows(player);
        // Deleting the section's only party is refused; the count stays the same.
        TestHost.click(player, 0);
        ends(player, "設定プールエントリーの削除に失敗しました。");
        assertEquals(bosses, rows(player));
    }

    @Test
    void t6ArenaSlotSpawnsAndRemovesNpcs() {
        ServerPlayer player = player("T6", 13000);
        player.teleportTo(13000, 70, Z + 20);
        TestHost.run(player, "/battletower arena set_player_spawn tower_t6");
        player.teleportTo(13010, 70, Z + 20);
        TestHost.run(player, "/battletower arena set_opponent_spawn tower_t6");
        // Moves the player back to the ground before starting.
        player.teleportTo(13000, 0, Z);
        try {
            start(player, "normal 50 1 2 3");
            assertEquals(13000, player.getX(), 0.01);
            assertEquals(70, player.getY(), 0.01);
            assertEquals(13010, npc(player, OPPONENT_NPC_TAG).getX(), 0.01);
            TestHost.run(player, "/battletower arena list");
            // list marks with [you] the slot that this player's challenge occupies.
            assertTrue(TestHost.chat(player).contains("tower_t6 player=(minecraft:overworld 13000.0, 70.0, 11020.0) "
                + "opponent=(minecraft:overworld 13010.0, 70.0, 11020.0) [you]"), TestHost.chat(player));
            lose(player);
        } finally {
            assertEquals(1, TestHost.run(player, "/battletower arena remove tower_t6"));
        }
        // The slot was removed after the battle ended, so the removal message is the last chat
        // line.
        ends(player, "Removed arena slot tower_t6.");

        // Spawns both NPC kinds at one spot; one remove_npc takes both, and a second call returns
        // 0.
        player.teleportTo(13000, 0, Z);
        TestHost.run(player, "/battletower spawn start_npc");
        TestHost.run(player, "/battletower spawn counter_npc");
        ends(player, "Spawned a Battle Tower reception NPC.\nSpawned a Battle Tower counter NPC.");
        assertEquals(1, TestHost.run(player, "/battletower remove_npc"));
        ends(player, "Removed 2 Battle Tower NPC(s).");
        assertEquals(0, TestHost.run(player, "/battletower remove_npc"));
        ends(player, "No Battle Tower NPC found nearby.");
    }

    @Test
    void unlimitedLockedUntilNormalClearAt50WhichRunsRewardsAndALossRecordsTheBest() throws Exception {
        ServerPlayer player = player("Clear", 13500);
        TestHost.run(player, "/battletower spawn start_npc");
        TestHost.interact(player, npc(player, START_NPC_TAG));
        // Slot 14 of the reception is Unlimited; while locked, the refusal goes to the action bar.
        TestHost.click(player, 14);
        assertEquals("Clear Normal mode at this level to unlock Unlimited mode.", last(player.receivedActionBar()));
        assertEquals(0, TestHost.run(player, "/battletower start unlimited 50 1 2 3"));
        ends(player, "Clear Normal mode at this level to unlock Unlimited mode.");

        // Registers a probe command that stores its whole argument string in PROBED and returns 1.
        TestHost.launcher().server().getCommands().getDispatcher().register(Commands.literal("towerreward_probe")
            .then(Commands.argument("args", StringArgumentType.greedyString())
                .executes(context -> PROBED.add(StringArgumentType.getString(context, "args")) ? 1 : 0)));
        Path rewards = config("battle_tower_rewards.json");
        BattleTowerRewardConfig.load();
        String original = Files.readString(rewards);
        try {
            // The placeholders fill in player name, UUID, battle level, mode and streak. After 50
            // wins the probe receives one string with those five values.
            Files.writeString(rewards, "{\"normalClearCommands\": "
                + "[\"/towerreward_probe %player% %player_uuid% %battle_level% %mode% %streak%\"]}");
            start(player, "normal 50 1 2 3");
            wins(player, 50);
        } finally {
            // The clear happened inside wins, before this restore, so the probe text was still in
            // place when the clear ran it.
            Files.writeString(rewards, original);
        }
        // 65 BP in total: battles 1 to 50 hold 45 normal wins at 1 BP, bosses 10, 20, 30 and 40 at
        // 2 BP each, and battle 50 gave 12 BP. 45 + 8 + 12 = 65.
        ends(player, "You received 12 BP. Total: 65 BP.\n"
            + "Congratulations! You cleared Battle Tower Normal Lv.50!");
        assertEquals(List.of(player.getScoreboardName() + " " + player.getUUID() + " 50 NORMAL 50"), PROBED);
        assertEquals(OWN, species(player));
        TestHost.run(player, "/battletower status");
        assertTrue(TestHost.chat(player).contains("Unlimited mode: Lv.50 Unlocked, Lv.100 Locked"), TestHost.chat(player));

        // The first run ends after 3 wins and the second after 1. The best stays 3, as status and
        // the leaderboard show.
        start(player, "unlimited 50 1 2 3");
        wins(player, 3);
        lose(player);
        start(player, "unlimited 50 1 2 3");
        win(player);
        lose(player);
        TestHost.run(player, "/battletower status");
        assertTrue(TestHost.chat(player).contains("Best Unlimited streak: Lv.50 3, Lv.100 0"), TestHost.chat(player));
        assertEquals(1, TestHost.run(player, "/battletower leaderboard 50"));
        String board = TestHost.chat(player).substring(TestHost.chat(player).lastIndexOf("Battle Tower Lv.50 leaderboard:"));
        assertTrue(board.contains(". " + player.getScoreboardName() + " - 3 wins"), board);
    }

    @Test
    void bannedOrDuplicatePicksAreRefused() throws Exception {
        ServerPlayer player = player("Picks", 14000);
        Path file = config("battle_tower.json");
        BattleTowerConfig.load();
        String original = Files.readString(file);
        try {
            Files.writeString(file, "{\"bannedSpecies\": [\"cobblemon:garchomp\"], \"bossInterval\": 10, \"normalMaxBattles\": 50}");
            TestHost.run(player, "/battletower reload");
            assertEquals(0, TestHost.run(player, "/battletower start normal 50 2 1 3"));
            ends(player, "One of the selected Pokémon is banned from the Battle Tower.");
            assertEquals(1, TestHost.run(player, "/battletower start normal 50 2 3 4"));
        } finally {
            Files.writeString(file, original);
            TestHost.run(player, "/battletower reload");
        }
        assertEquals(0, TestHost.run(player, "/battletower start normal 50 2 3 2"));
        ends(player, "Duplicate party slot is not allowed");
    }

    @Test
    void suspendOnlyAfterABossWin() {
        ServerPlayer player = player("Suspend", 14500);
        lobby(player);
        TestHost.run(player, "/battletower start normal 50 1 2 3");
        assertEquals(0, TestHost.run(player, "/battletower suspend"));
        ends(player, "You can only save and quit right after a boss battle.");
        // After 9 chained wins, battle 10, the boss, is in progress when suspend is tried.
        TestHost.run(player, "/battletower next_battle");
        wins(player, 9);
        assertEquals(0, TestHost.run(player, "/battletower suspend"));
        TestHost.interact(player, npc(player, OPTIONS_NPC_TAG));
        assertEquals("Saving only after a boss battle", buttons(player).get(1));
        TestHost.click(player, 13);
        // The counter button's refusal goes to the action bar, and the boss battle stays
        // registered.
        assertEquals("You can only save and quit right after a boss battle.", last(player.receivedActionBar()));
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        // Closes the counter menu before the boss battle is ended.
        player.closeContainer();

        win(player);
        assertEquals(1, TestHost.run(player, "/battletower suspend"));
        ends(player, "Challenge saved. Resume it at the reception.");
        assertFalse(TestHost.chat(player).contains("Battle Tower battle 11"));
    }

    /** A fresh op player, far from the other tests, owning Garchomp, Pikachu, Charizard and Eevee at level 50. */
    private static ServerPlayer player(String name, double x) {
        // The "Tower" prefix keeps these names apart from the Rogue tests' players; the four
        // species are given in OWN order.
        ServerPlayer player = TestHost.join("Tower" + name);
        player.teleportTo(x, 0, Z);
        OWN.forEach(species -> TestHost.run(player, "/pokegive " + species.toLowerCase() + " 50"));
        return player;
    }

    /** The reception NPC where the player stands and the counter NPC five blocks east. */
    private static void lobby(ServerPlayer player) {
        double x = player.getX();
        TestHost.run(player, "/battletower spawn start_npc");
        player.teleportTo(x + 5, 0, Z);
        TestHost.run(player, "/battletower spawn counter_npc");
        // Ends 3 blocks south of the reception spot, so the spawned NPCs are the nearest of their
        // tags.
        player.teleportTo(x, 0, Z + 3);
    }

    private static void start(ServerPlayer player, String args) {
        // Both commands must return 1. The trailing status leaves the challenge summary at the end
        // of the chat for the next assertion.
        assertEquals(1, TestHost.run(player, "/battletower start " + args), TestHost.chat(player));
        assertEquals(1, TestHost.run(player, "/battletower next_battle"), TestHost.chat(player));
        TestHost.run(player, "/battletower status");
    }

    private static void win(ServerPlayer player) {
        TestHost.endBattle(player, true);
        TestHost.tick(SETTLE);
    }

    private static void lose(ServerPlayer player) {
        TestHost.endBattle(player, false);
        TestHost.tick(SETTLE);
    }

    /** Wins this many battles, starting the next one from the command after each boss. */
    private static void wins(ServerPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            // A boss win leaves no battle registered, so the next one is started here; normal wins
            // have already chained into a running battle.
            if (BattleRegistry.getBattleByParticipatingPlayer(player) == null) {
                assertEquals(1, TestHost.run(player, "/battletower next_battle"), TestHost.chat(player));
            }
            win(player);
        }
    }

    private static List<String> species(ServerPlayer player) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        // Species names, not translated names, of non-empty party slots, in slot order.
        return IntStream.range(0, party.size()).mapToObj(party::get).filter(Objects::nonNull).map(p -> p.getSpecies().getName()).toList();
    }

    private static List<String> buttons(ServerPlayer player) {
        // Counter menu names at slots 11, 13 and 15, in button order.
        return List.of(TestHost.slotNames(player).get(11), TestHost.slotNames(player).get(13), TestHost.slotNames(player).get(15));
    }

    /** The party count shown on the pool view's info book. */
    private static int rows(ServerPlayer player) {
        String lore = player.containerMenu.slots.get(53).getItem().get(DataComponents.LORE).lines().get(0).getString();
        // Takes the text after the first colon of the info book's first lore line, trimmed, as an
        // integer; a line ending ": 12" gives 12.
        return Integer.parseInt(lore.substring(lore.indexOf(':') + 1).trim());
    }

    private static Path config(String name) {
        TestHost.launcher();
        return Platform.getConfigFolder().resolve("cobblemonbattleplus").resolve(name);
    }

    private static Path record(ServerPlayer player) {
        // One JSON record per player UUID, under the world's data folder.
        return player.getServer().getWorldPath(LevelResource.ROOT)
            .resolve("data/cobblemonbattleplus/battle_tower_records/" + player.getUUID() + ".json");
    }

    private static String last(List<Component> lines) {
        // Last received action bar message; an empty list throws IndexOutOfBoundsException.
        return lines.get(lines.size() - 1).getString();
    }

    private static void ends(ServerPlayer player, String text) {
        // On failure, the whole chat is shown as the message.
        assertTrue(TestHost.chat(player).endsWith(text), TestHost.chat(player));
    }

    private static Entity npc(ServerPlayer player, String tag) {
        // The nearest entity carrying the given tag.
        return TestHost.nearest(player, entity -> entity.getTags().contains(tag));
    }
}
