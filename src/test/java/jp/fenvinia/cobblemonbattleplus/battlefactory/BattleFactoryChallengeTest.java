/*
 * Plays the Battle Factory through commands, menu clicks, NPC right-clicks and battles ended by
 * the host, checking chat lines, slot names, positions and parties after each step. Every test
 * makes its own op player on the z line Z, at its own x, holding one Pikachu. A run swaps in a
 * rental party, and each way a run ends must hand that Pikachu back, which assertOwnParty checks.
 * After a battle ends the tests tick SETTLE before checking, and they tick CHECK before checking a
 * distance rule. Tests that edit config files restore them in finally.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenvinia.cobblemonbattleplus.TestHost;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The Battle Factory challenge (F1-F5, F11), driven as the example console does. */
class BattleFactoryChallengeTest {
    /** Ticks for the recall beams after a battle ends, after which the factory settles the result. */
    private static final int SETTLE = 35;
    /** The distance rules run every 40 ticks. */
    private static final int CHECK = 40;
    /**
     * Every player stands on this z line and the tests differ only in x, 4000 to 7000 in 500-block
     * steps, well past the 64-block radius of TestHost.nearest.
     */
    private static final double Z = 7000;
    /**
     * Arguments received by the factoryrun_probe command, in order; static because the handler
     * registered in f4 writes to it from the command dispatcher.
     */
    private static final List<String> PROBED = new CopyOnWriteArrayList<>();

    @Test
    void f1StartNpcRentalMenuAndCommandsStartBattleOne() {
        ServerPlayer player = player("F1", 4000);
        TestHost.run(player, "/battlefactory spawn start_npc");
        TestHost.interact(player, TestHost.nearest(player, tagged(BattleFactoryNpcController.START_NPC_TAG)));
        // Slot 11 of the reception menu starts a level 50 run.
        assertEquals("Start Level 50 challenge", TestHost.slotNames(player).get(11));
        TestHost.click(player, 11);
        // The six rental offers fill slots 0-5 of the rental menu.
        List<String> offers = TestHost.slotNames(player).subList(0, 6);
        assertTrue(offers.stream().allMatch(name -> name.contains(" Lv.50")), offers::toString);
        // Picks offers 0, 2 and 4, and slot 13 confirms; the party must then hold them in that
        // order, which the loop checks as offers.get(i * 2).
        TestHost.click(player, 0);
        TestHost.click(player, 2);
        TestHost.click(player, 4);
        TestHost.click(player, 13);
        assertTrue(TestHost.chat(player).contains("Your rental party is ready.\nBattle Factory battle 1 begins!"), TestHost.chat(player));
        for (int i = 0; i < 3; i++) {
            String species = party(player).get(i).getSpecies().getTranslatedName().getString();
            assertTrue(offers.get(i * 2).contains(species), species + " not in " + offers.get(i * 2));
        }
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        // The opponent is a tagged NPC named Factory Trainer, spawned near the player.
        assertEquals("Factory Trainer", TestHost.nearest(player, tagged(BattleFactoryNpcController.OPPONENT_NPC_TAG)).getName().getString());

        // A loss ends this run, which lets the commands below begin a fresh level 100 one.
        TestHost.endBattle(player, false);
        TestHost.tick(SETTLE);
        assertEquals(1, TestHost.run(player, "/battlefactory start 100"));
        // Rentals are picked by the numbers the status list shows (1 to 6), here in reverse order.
        assertEquals(1, TestHost.run(player, "/battlefactory pick 6 5 4"));
        assertEquals(1, TestHost.run(player, "/battlefactory next_battle"));
        assertEquals(100, party(player).get(0).getLevel());
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        // A new run counts from battle 1 again.
        assertTrue(TestHost.chat(player).endsWith("Battle Factory battle 1 begins!"), TestHost.chat(player));
    }

    @Test
    void f2WinAwardsPointsThenCounterSwapsContinuesAndEnds() {
        ServerPlayer player = player("F2", 4500);
        lobby(player);
        startRun(player);
        win(player);
        // Battle 1 is in tier 1, so the win pays 1 BP.
        assertTrue(TestHost.chat(player).contains("You received 1 BP. Total: 1 BP.\nYou won!"), TestHost.chat(player));
        Entity counter = TestHost.nearest(player, tagged(BattleFactoryNpcController.OPTIONS_NPC_TAG));
        // A squared distance under 4 means the win moved the player to within 2 blocks of the
        // counter NPC.
        assertTrue(player.distanceToSqr(counter) < 4, "not sent to the counter");

        TestHost.interact(player, counter);
        // The counter menu's three buttons sit in slots 11, 13 and 15.
        assertEquals(List.of("Continue to the next battle", "Swap a Pokémon", "End challenge"), buttons(player));
        TestHost.click(player, 13);
        // Slot 1 of the swap menu shows an opponent's Pokémon; its label is kept to compare with
        // the party after the swap.
        String taken = TestHost.slotNames(player).get(1);
        assertTrue(taken.startsWith("Opponent 2: "), taken);
        // Takes that Pokémon, gives up the rental in slot 10 and confirms with 13; the party's
        // second member must then be the taken species at Lv.50.
        TestHost.click(player, 1);
        TestHost.click(player, 10);
        TestHost.click(player, 13);
        assertTrue(TestHost.chat(player).endsWith("Your rental party has been updated."), TestHost.chat(player));
        assertTrue(taken.contains(party(player).get(1).getSpecies().getTranslatedName().getString() + " Lv.50"), taken);

        TestHost.tick(5);
        TestHost.interact(player, counter);
        // Only one swap per win: the swap button now reads No swap available.
        assertEquals("No swap available", TestHost.slotNames(player).get(13));
        TestHost.click(player, 11);
        assertTrue(TestHost.chat(player).endsWith("Battle Factory battle 2 begins!"), TestHost.chat(player));

        win(player);
        TestHost.interact(player, counter);
        // Slot 15 ends the run from the counter, which also gives back the player's own party.
        TestHost.click(player, 15);
        assertTrue(TestHost.chat(player).endsWith("Your Battle Factory challenge has ended."), TestHost.chat(player));
        assertOwnParty(player);
    }

    @Test
    void f3LossSendsToFailureSpawnEndsRunAndRestoresOwnParty() throws IOException {
        Path arenas = Platform.getConfigFolder().resolve("cobblemonbattleplus/battle_arenas.json");
        // The arena file is saved first, as null when absent, so finally can either put it back or
        // delete it.
        String saved = Files.exists(arenas) ? Files.readString(arenas) : null;
        try {
            ServerPlayer player = player("F3", 5000);
            lobby(player);
            // The failure spawn is set 10 blocks east and 10 south of the start point, then the
            // player returns.
            player.teleportTo(5010, 0, Z + 10);
            TestHost.run(player, "/battlefactory arena set_failure_spawn");
            player.teleportTo(5000, 0, Z);
            startRun(player);
            // While the run lasts, the rentals have replaced the Pikachu.
            assertFalse(party(player).get(0).getSpecies().getName().equals("Pikachu"));
            TestHost.endBattle(player, false);
            TestHost.tick(SETTLE);
            assertTrue(TestHost.chat(player).endsWith("You lost. Your Battle Factory challenge is over."), TestHost.chat(player));
            // The loss sent the player to the failure spawn set above.
            assertEquals(5010, player.getX(), 0.01);
            assertEquals(Z + 10, player.getZ(), 0.01);
            assertOwnParty(player);
            // Status returns 0 once no run is active.
            assertEquals(0, TestHost.run(player, "/battlefactory status"));
            // The opponent NPC must be removed together with the run.
            assertTrue(player.level().getEntities(player, player.getBoundingBox().inflate(64),
                tagged(BattleFactoryNpcController.OPPONENT_NPC_TAG)).isEmpty(), "opponent NPC left behind");
        } finally {
            if (saved == null) {
                Files.deleteIfExists(arenas);
            } else {
                Files.writeString(arenas, saved);
            }
        }
    }

    @Test
    void f4ResumeFromTheStartMenuAndClearAt42RunsTheClearCommands() throws IOException {
        // Registers a probe command so the clear commands run by the factory can be observed; each
        // call appends its arguments to PROBED and returns 1.
        TestHost.launcher().server().getCommands().getDispatcher().register(Commands.literal("factoryrun_probe")
            .then(Commands.argument("args", StringArgumentType.greedyString())
                .executes(context -> PROBED.add(StringArgumentType.getString(context, "args")) ? 1 : 0)));
        Path rewards = Platform.getConfigFolder().resolve("cobblemonbattleplus/battle_factory_rewards.json");
        String saved = Files.exists(rewards) ? Files.readString(rewards) : null;
        Files.createDirectories(rewards.getParent());
        // A null entry, as a stray comma leaves, is dropped rather than failing every reward.
        Files.writeString(rewards, "{\"clearCommands\": [\"/factoryrun_probe %player% %battle_level% %streak%\", null]}");
        try {
            ServerPlayer player = player("F4", 5500);
            lobby(player);
            startRun(player);
            // Battle points by tier (1-3 BP), a boss bonus every 14th battle and 10 more for the clear.
            List<Integer> expected = new ArrayList<>();
            for (int battle = 1; battle <= 42; battle++) {
                int tier = battle <= 14 ? 1 : battle <= 28 ? 2 : 3;
                // Worked out: battles 1-13 pay 1 each, battle 14 pays 1 + 2 = 3, battle 28 pays 2
                // + 3 = 5 and battle 42 pays 3 + 4 + 10 = 17; the tiers sum to 16 + 31 + 56 = 103
                // BP, the total checked below.
                expected.add(tier + (battle % 14 == 0 ? tier + 1 : 0) + (battle == 42 ? 10 : 0));
            }
            assertEquals(expected, playTo42(player));
            assertTrue(TestHost.chat(player).endsWith("Congratulations! You cleared the Battle Factory!"), TestHost.chat(player));
            TestHost.run(player, "/bp");
            assertTrue(TestHost.chat(player).endsWith("Battle Points: 103 BP"), TestHost.chat(player));
            // The clear ran the probe exactly once with the placeholders filled; the null entry
            // caused no call.
            assertEquals(List.of(player.getScoreboardName() + " 50 42"), PROBED);
            assertOwnParty(player);
            TestHost.run(player, "/battlefactory open");
            // After a clear there is no saved run left to resume.
            assertEquals("No saved challenge", TestHost.slotNames(player).get(13));
        } finally {
            if (saved == null) {
                Files.deleteIfExists(rewards);
            } else {
                Files.writeString(rewards, saved);
            }
        }
    }

    @Test
    void f5StatusResetAndNextBattle() {
        ServerPlayer player = player("F5", 6000);
        lobby(player);
        // Without a run, both commands return 0, and the player starts with 0 BP.
        assertEquals(0, TestHost.run(player, "/battlefactory status"));
        assertEquals(0, TestHost.run(player, "/battlefactory next_battle"));
        assertTrue(TestHost.chat(player).contains("You have no active Battle Factory challenge.\nBattle Points: 0 BP"), TestHost.chat(player));
        // With no level given, the run starts at level 50.
        TestHost.run(player, "/battlefactory start");
        TestHost.run(player, "/battlefactory status");
        assertTrue(TestHost.chat(player).contains("Level: 50\nYour rental party has not been chosen yet.\nOffered rentals:\n1. cobblemon:"),
            TestHost.chat(player));
        TestHost.run(player, "/battlefactory pick 1 2 3");
        assertEquals(1, TestHost.run(player, "/battlefactory next_battle"));
        // A second next_battle while a battle is on is refused.
        assertEquals(0, TestHost.run(player, "/battlefactory next_battle"));
        assertTrue(TestHost.chat(player).endsWith("A battle is already in progress."), TestHost.chat(player));
        win(player);
        // After one win the status reports streak 1, battle 2 as Normal in tier 1, and an open
        // swap.
        assertEquals(1, TestHost.run(player, "/battlefactory status"));
        assertTrue(TestHost.chat(player).contains("Win streak: 1\nNext battle: 2 (Normal)\nTier: 1\nCurrent rental party:\n1. cobblemon:"),
            TestHost.chat(player));
        assertTrue(TestHost.chat(player).endsWith("A swap with the last opponent is available."), TestHost.chat(player));
        // Reset clears the run and the pending offer, and hands the Pikachu back.
        TestHost.run(player, "/battlefactory reset");
        assertTrue(TestHost.chat(player).endsWith("Your Battle Factory challenge and rental offer were cleared."), TestHost.chat(player));
        assertOwnParty(player);
        assertEquals(0, TestHost.run(player, "/battlefactory status"));
    }

    @Test
    void f11LeavingTheBattleForfeitsAndLeavingTheCounterFails() {
        ServerPlayer player = player("F11", 6500);
        lobby(player);
        startRun(player);
        // 60 blocks east of the start is outside the battle area; the distance rule fires within
        // CHECK ticks.
        player.teleportTo(6560, 0, Z);
        TestHost.tick(CHECK);
        assertTrue(TestHost.chat(player).contains("You left the battle area, so the battle was forfeited."), TestHost.chat(player));
        // The forfeit then settles as an ordinary loss.
        TestHost.tick(SETTLE);
        assertTrue(TestHost.chat(player).endsWith("You lost. Your Battle Factory challenge is over."), TestHost.chat(player));
        assertOwnParty(player);

        player.teleportTo(6500, 0, Z);
        startRun(player);
        win(player);
        // After the win the player stands at the counter; moving 40 blocks south leaves the
        // waiting room, which fails the run without a battle.
        player.teleportTo(6500, 0, Z + 40);
        TestHost.tick(CHECK);
        assertTrue(TestHost.chat(player).endsWith("You left the waiting room, so your Battle Factory challenge failed."), TestHost.chat(player));
        assertEquals(0, TestHost.run(player, "/battlefactory status"));
        assertOwnParty(player);
    }

    @Test
    void aLevelOtherThan50Or100AndAConfirmWithFewerThanThreePicksAreRefused() {
        ServerPlayer player = player("Refused", 7000);
        // Only 50 and 100 are valid levels; 75 and 49 both return 0 and no run is created.
        assertEquals(0, TestHost.run(player, "/battlefactory start 75"));
        assertTrue(TestHost.chat(player).endsWith("The level must be 50 or 100."), TestHost.chat(player));
        assertEquals(0, TestHost.run(player, "/battlefactory start 49"));
        assertEquals(0, TestHost.run(player, "/battlefactory status"));

        TestHost.run(player, "/battlefactory open");
        // Slot 15 of the reception menu starts a level 100 run, as slot 0's Lv.100 label below
        // confirms.
        TestHost.click(player, 15);
        TestHost.click(player, 0);
        TestHost.click(player, 1);
        // Confirming with two picks is refused on the action bar, not in chat; the menu stays on
        // the rental page.
        TestHost.click(player, 13);
        assertEquals("Select exactly 3 Pokémon to confirm.",
            player.receivedActionBar().get(player.receivedActionBar().size() - 1).getString());
        assertEquals("Confirm rentals", TestHost.slotNames(player).get(13));
        assertTrue(TestHost.slotNames(player).get(0).contains(" Lv.100"));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        assertOwnParty(player);
    }

    /** Wins through to the clear, resuming from the start menu after each checkpoint; returns the BP of each win. */
    private static List<Integer> playTo42(ServerPlayer player) {
        List<Integer> earned = new ArrayList<>();
        // find() is used because the line goes on after the match, e.g. "You received 1 BP. Total:
        // 1 BP."
        Pattern received = Pattern.compile("You received (\\d+) BP\\.");
        for (int streak = 1; streak <= 42; streak++) {
            // Only the messages this win adds are scanned, counted from this index.
            int before = player.receivedMessages().size();
            win(player);
            for (Component line : player.receivedMessages().subList(before, player.receivedMessages().size())) {
                Matcher matcher = received.matcher(line.getString());
                if (matcher.find()) {
                    earned.add(Integer.parseInt(matcher.group(1)));
                }
            }
            // Battle 42 is the clear, so there is no next battle to start.
            if (streak == 42) {
                break;
            }
            // After every 7th win the run is saved and the player is sent to the reception; with
            // 42 breaking out first, this happens at 7, 14, 21, 28 and 35.
            if (streak % 7 == 0) {
                assertTrue(TestHost.chat(player).endsWith("Challenge saved with a win streak of " + streak + ". Resume it at the reception."),
                    TestHost.chat(player));
                assertOwnParty(player);
                assertTrue(player.distanceToSqr(TestHost.nearest(player, tagged(BattleFactoryNpcController.START_NPC_TAG))) < 4, "not sent to reception");
                // While the run is saved no run is active, so status returns 0 until it is
                // resumed.
                assertEquals(0, TestHost.run(player, "/battlefactory status"));
                TestHost.run(player, "/battlefactory open");
                assertEquals("Resume saved challenge", TestHost.slotNames(player).get(13));
                // Resuming from slot 13 opens the continue menu, whose slot 11 starts the next
                // battle.
                TestHost.click(player, 13);
                assertEquals("Continue to the next battle", TestHost.slotNames(player).get(11));
                TestHost.run(player, "/battlefactory status");
                assertTrue(TestHost.chat(player).contains("Win streak: " + streak + "\nNext battle: " + (streak + 1) + " (Normal)"), TestHost.chat(player));
                TestHost.click(player, 11);
            } else {
                // Between checkpoints the next battle is started straight from the command.
                TestHost.run(player, "/battlefactory next_battle");
            }
            assertTrue(TestHost.chat(player).endsWith("Battle Factory battle " + (streak + 1) + " begins!"), TestHost.chat(player));
        }
        return earned;
    }

    /** A fresh op player, far from the other tests, owning one Pikachu. */
    private static ServerPlayer player(String name, double x) {
        // The Factory prefix keeps these names apart from other files' players, and TestHost adds
        // a counter too.
        ServerPlayer player = TestHost.join("Factory" + name);
        player.teleportTo(x, 0, Z);
        // This Pikachu is the player's own party, which assertOwnParty looks for.
        TestHost.run(player, "/pokegive pikachu 50");
        return player;
    }

    /** The reception NPC where the player stands and the counter NPC five blocks east. */
    private static void lobby(ServerPlayer player) {
        double x = player.getX();
        // Spawns the reception at the player's spot and the counter 5 blocks east, then steps 3
        // blocks south of the start.
        TestHost.run(player, "/battlefactory spawn start_npc");
        player.teleportTo(x + 5, 0, Z);
        TestHost.run(player, "/battlefactory spawn counter_npc");
        player.teleportTo(x, 0, Z + 3);
    }

    private static void startRun(ServerPlayer player) {
        TestHost.run(player, "/battlefactory start 50");
        TestHost.run(player, "/battlefactory pick 1 2 3");
        // If the first battle does not start, the chat log is shown in the failure.
        assertEquals(1, TestHost.run(player, "/battlefactory next_battle"), TestHost.chat(player));
    }

    private static void win(ServerPlayer player) {
        TestHost.endBattle(player, true);
        // SETTLE ticks let the recall beams finish so the result is settled before the caller
        // checks.
        TestHost.tick(SETTLE);
    }

    private static PlayerPartyStore party(ServerPlayer player) {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    private static void assertOwnParty(ServerPlayer player) {
        // Own party means Pikachu in slot 0 and nothing in slot 1, so no rental is left.
        assertEquals("Pikachu", party(player).get(0).getSpecies().getName());
        assertNull(party(player).get(1));
    }

    private static List<String> buttons(ServerPlayer player) {
        List<String> names = TestHost.slotNames(player);
        return List.of(names.get(11), names.get(13), names.get(15));
    }

    private static java.util.function.Predicate<Entity> tagged(String tag) {
        // Matches entities carrying the given scoreboard tag, as the factory NPCs do.
        return entity -> entity.getTags().contains(tag);
    }
}
