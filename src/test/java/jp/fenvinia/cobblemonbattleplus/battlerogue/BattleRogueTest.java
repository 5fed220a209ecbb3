/*
 * Integration tests drive Battle Rogue on the test host through chat commands, NPC interaction and
 * menu slot clicks, then check the chat tail, menu slot names and the party. Each test joins its
 * own player at a separate x along a shared z line, so spawned NPCs and arenas from different
 * tests stay apart. The player helper gives Pikachu Lv.20 in party slot 1 and Bulbasaur Lv.15 in
 * slot 2. A run swaps that party for a single level-5 starter, and ending, losing or clearing the
 * run brings the original two back. win and lose end the battle through the host and then tick
 * SETTLE ticks, so every assertion after them sees the settled result.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jp.fenvinia.cobblemonbattleplus.TestHost;
import jp.fenvinia.cobblemonbattleplus.battlerogue.npc.BattleRogueNpcController;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Battle Rogue (R1-R6) and its rules, driven as the example console does. */
class BattleRogueTest {
    /** Ticks for the recall beams after a battle ends; the run settles the result after them. */
    private static final int SETTLE = 35;
    /**
     * Shared z coordinate for every player in this class; tests differ only in x, in steps of 500
     * blocks.
     */
    private static final double Z = 31000;

    @Test
    void r1StartNpcPicksModeAndStarterThenFloorOneBattle() {
        ServerPlayer player = player("R1", 31000);
        TestHost.run(player, "/battlerogue spawn start_npc");
        // The nearest entity carrying the start tag is the NPC just spawned, since every test is
        // far from the others.
        TestHost.interact(player, TestHost.nearest(player, tagged(BattleRogueNpcController.START_NPC_TAG)));
        // Before the run, slot 19 lists party slot 2 at its real level of 15; the run later resets
        // it to 5.
        assertEquals("Slot 2: Bulbasaur Lv.15", TestHost.slotNames(player).get(19));
        TestHost.click(player, 15);
        assertEquals("Rogue 99F [Selected]", TestHost.slotNames(player).get(15));
        TestHost.click(player, 19);
        assertTrue(TestHost.chat(player).endsWith("Floor 1 of 99 begins!"), TestHost.chat(player));
        // During the run the party holds only the starter, at level 5.
        assertEquals(List.of("Bulbasaur Lv.5"), party(player));
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        assertEquals("Rogue Trainer", opponent(player).getName().getString());

        // The first run must end before the command can start another; a command returns 1 on
        // success and 0 on refusal.
        lose(player);
        assertEquals(1, TestHost.run(player, "/battlerogue start rogue_30f 1"));
        assertTrue(TestHost.chat(player).endsWith("Battle Rogue rogue_30f started with party slot 1 as your starter.\n"
            + "Floor 1 of 30 begins!"), TestHost.chat(player));
        // Slot 1 is Pikachu, so the command form picks it as the starter, again at level 5.
        assertEquals(List.of("Pikachu Lv.5"), party(player));
    }

    @Test
    void r2FloorWonOffersRecruitLevelsAndHealThenContinueOrEnd() {
        ServerPlayer player = player("R2", 31500);
        start(player, "rogue_30f 2");
        NPCEntity opponent = (NPCEntity) opponent(player);
        // The defeated name is read from the opponent NPC's party before the win, while the
        // opponent is still present.
        String defeated = opponent.getParty().get(0).getSpecies().getTranslatedName().getString() + " Lv.5";
        win(player);
        assertTrue(TestHost.chat(player).endsWith("Floor 1 cleared! Choose a reward."), TestHost.chat(player));
        assertEquals(List.of("Recruit a defeated Pokémon", "Party level up", "Single level up", "Full heal",
            "Continue to the next floor", "End run"), buttons(player));
        // The first click on Recruit opens a pick view: slot 10 holds the one defeated Pokémon and
        // slot 11 stays empty.
        TestHost.click(player, 10);
        assertTrue(TestHost.slotNames(player).get(10).startsWith(defeated), TestHost.slotNames(player).toString());
        assertEquals("", TestHost.slotNames(player).get(11));
        // The second click tries the recruit. Either outcome is accepted, and the party size must
        // match it: 2 if it joined, 1 if it failed.
        TestHost.click(player, 10);
        boolean joined = TestHost.chat(player).endsWith("A new Pokémon joined your party!");
        assertTrue(joined || TestHost.chat(player).endsWith("The recruit failed. Your next recruit has a better chance."));
        assertEquals(joined ? 2 : 1, party(player).size());

        TestHost.run(player, "/battlerogue reward");
        TestHost.click(player, 22);
        assertTrue(TestHost.chat(player).endsWith("Floor 2 of 30 begins!"), TestHost.chat(player));
        win(player);
        // Party level up takes Bulbasaur from 5 to 6.
        TestHost.click(player, 12);
        assertTrue(TestHost.chat(player).endsWith("Your whole party gained a level."));
        assertEquals("Bulbasaur Lv.6", party(player).get(0));

        TestHost.run(player, "/battlerogue reward");
        TestHost.click(player, 22);
        win(player);
        // Single level up adds 3 to the highest-level member: Bulbasaur goes from 6 to 9. A
        // recruit, if one joined, is only level 5.
        TestHost.click(player, 14);
        assertTrue(TestHost.chat(player).endsWith("Your highest-level Pokémon gained 3 levels."));
        assertEquals("Bulbasaur Lv.9", party(player).get(0));

        TestHost.run(player, "/battlerogue reward");
        TestHost.click(player, 22);
        win(player);
        // The starter is dropped to 1 HP after the win, so the heal at slot 16 has a visible
        // effect.
        Pokemon starter = partyStore(player).get(0);
        starter.setCurrentHealth(1);
        TestHost.click(player, 16);
        assertTrue(TestHost.chat(player).endsWith("Your party was fully healed."));
        assertEquals(starter.getMaxHealth(), starter.getCurrentHealth());

        TestHost.run(player, "/battlerogue reward");
        // Slot 26 ends the run. The original party returns at its original levels, and any recruit
        // or levels gained are gone.
        TestHost.click(player, 26);
        assertTrue(TestHost.chat(player).endsWith("Your Battle Rogue run has ended."));
        assertEquals(List.of("Pikachu Lv.20", "Bulbasaur Lv.15"), party(player));
    }

    @Test
    void r3LossEndsTheRunAndLeavingTheOpponentForfeits() {
        ServerPlayer player = player("R3", 32000);
        start(player, "rogue_30f 1");
        lose(player);
        assertTrue(TestHost.chat(player).endsWith("You lost. Your Battle Rogue run is over."), TestHost.chat(player));
        assertEquals(List.of("Pikachu Lv.20", "Bulbasaur Lv.15"), party(player));

        start(player, "rogue_99f 2");
        // Moves the player 100 blocks away from where the run started, during the battle.
        player.teleportTo(32100, 0, Z);
        // Waits 40 ticks plus SETTLE before checking that both the forfeit message and the loss
        // message have arrived.
        TestHost.tick(40 + SETTLE);
        assertTrue(TestHost.chat(player).endsWith("You left the battle area, so the battle was forfeited.\n"
            + "You lost. Your Battle Rogue run is over."), TestHost.chat(player));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(player));
        assertEquals(List.of("Pikachu Lv.20", "Bulbasaur Lv.15"), party(player));
        // With no run left, status returns 0.
        assertEquals(0, TestHost.run(player, "/battlerogue status"));
    }

    @Test
    void r4StatusRewardNextBattleAndEndCommands() {
        ServerPlayer player = player("R4", 32500);
        assertEquals(0, TestHost.run(player, "/battlerogue status"));
        assertTrue(TestHost.chat(player).endsWith("You have no active Battle Rogue run."));
        start(player, "rogue_30f 1");
        assertEquals(0, TestHost.run(player, "/battlerogue next_battle"));
        assertTrue(TestHost.chat(player).endsWith("A battle is already in progress."));
        win(player);
        assertEquals(1, TestHost.run(player, "/battlerogue status"));
        // Status counts cleared floors out of the mode's total and names the next floor.
        assertTrue(TestHost.chat(player).endsWith("Mode: rogue_30f\nFloors cleared: 1 / 30\nNext floor: 2"), TestHost.chat(player));

        assertEquals(1, TestHost.run(player, "/battlerogue reward"));
        // The reward command reopens the same menu the win opened, with Full heal at slot 16.
        assertEquals("Full heal", TestHost.slotNames(player).get(16));
        TestHost.click(player, 16);
        assertEquals(1, TestHost.run(player, "/battlerogue next_battle"));
        assertTrue(TestHost.chat(player).endsWith("Floor 2 of 30 begins!"));
        win(player);
        // The reward menu reopens after this win; taking Full heal lets the end command go through
        // and restore the party.
        TestHost.click(player, 16);
        assertEquals(1, TestHost.run(player, "/battlerogue end"));
        assertTrue(TestHost.chat(player).endsWith("Your Battle Rogue run has ended."));
        assertEquals(List.of("Pikachu Lv.20", "Bulbasaur Lv.15"), party(player));
        assertEquals(0, TestHost.run(player, "/battlerogue status"));
    }

    @Test
    void r5PoolManageAddsFromPartyDeletesAndPages() throws Exception {
        ServerPlayer player = player("R5", 33000);
        TestHost.run(player, "/battlerogue pool_manage");
        Path pool = Platform.getConfigFolder().resolve("cobblemonbattleplus/battle_rogue/pokemon_pool.json");
        byte[] original = Files.readAllBytes(pool);
        try {
            assertEquals("Battle Rogue Tier 4", TestHost.slotNames(player).get(16));
            // Tier 4 lists its four entries in slots 10 to 13; slot 14 is empty.
            TestHost.click(player, 16);
            assertEquals(List.of("cobblemon:dragonite", "cobblemon:tyranitar", "cobblemon:metagross", "cobblemon:garchomp", ""),
                TestHost.slotNames(player).subList(10, 15));
            // Slot 46 offers to add the species in party slot 1.
            assertEquals("追加: cobblemon:pikachu", TestHost.slotNames(player).get(46));
            // With the config file gone (a reset), adding seeds the bundled pool first.
            Files.delete(pool);
            TestHost.click(player, 46);
            assertTrue(TestHost.chat(player).endsWith("cobblemon:pikachu をBattle Rogue Tier 4へ追加しました。"));
            // The bundled pool was seeded back first, so the four tier 4 entries remain and the
            // new one takes the fifth place, slot 14.
            assertEquals("cobblemon:pikachu", TestHost.slotNames(player).get(14));
            // Clicking an entry deletes it and leaves its slot empty.
            TestHost.click(player, 14);
            assertTrue(TestHost.chat(player).endsWith("Battle Rogueプールの登録を削除しました。"));
            assertEquals("", TestHost.slotNames(player).get(14));

            // Each click on slot 47 adds another cobblemon:bulbasaur entry. The 4 bundled entries
            // plus 25 additions make 29: page 1 ends at slot 43 with the 28th, and the 29th opens
            // page 2 at slot 10.
            for (int i = 0; i < 25; i++) {
                TestHost.click(player, 47);
            }
            assertEquals("cobblemon:bulbasaur", TestHost.slotNames(player).get(43));
            // Slot 53 moves to the next page, and its first lore line reports the current page.
            TestHost.click(player, 53);
            assertEquals("cobblemon:bulbasaur", TestHost.slotNames(player).get(10));
            assertEquals("ページ 2 / 2", lore(player, 53));
            // Deleting the only entry on page 2 leaves slot 10 empty.
            TestHost.click(player, 10);
            assertEquals("", TestHost.slotNames(player).get(10));
            // Slot 52 returns to page 1, and slot 45 leaves the entry list for the tier list.
            TestHost.click(player, 52);
            assertEquals("cobblemon:bulbasaur", TestHost.slotNames(player).get(43));
            TestHost.click(player, 45);
            assertEquals("Battle Rogue Tier 1", TestHost.slotNames(player).get(10));
        } finally {
            Files.write(pool, original);
        }
    }

    @Test
    void r6ArenaSlotsAndNpcSpawnAndRemove() {
        ServerPlayer player = player("R6", 33500);
        try {
            player.teleportTo(33510, 0, Z);
            TestHost.run(player, "/battlerogue arena set_player_spawn rogue_r6");
            player.teleportTo(33520, 0, Z);
            TestHost.run(player, "/battlerogue arena set_opponent_spawn rogue_r6");
            // list returns 1 here, with exactly one slot named.
            assertEquals(1, TestHost.run(player, "/battlerogue arena list"));
            assertTrue(TestHost.chat(player).endsWith("Battle Rogue arena slots (1):\n"
                + "rogue_r6 player=(minecraft:overworld 33510.0, 0.0, 31000.0) opponent=(minecraft:overworld 33520.0, 0.0, 31000.0)"),
                TestHost.chat(player));
            // The player moves off the arena before starting, so the checks below show that the
            // start teleports both sides.
            player.teleportTo(33500, 0, Z);
            start(player, "rogue_30f 1");
            assertEquals(33510, player.getX(), 0.5);
            assertEquals(33520, opponent(player).getX(), 0.5);
            lose(player);
            assertEquals(1, TestHost.run(player, "/battlerogue arena remove rogue_r6"));
            // The second remove finds nothing and returns 0.
            assertEquals(0, TestHost.run(player, "/battlerogue arena remove rogue_r6"));
            assertTrue(TestHost.chat(player).endsWith("Removed arena slot rogue_r6.\nNo Battle Rogue arena slot named rogue_r6."));
        } finally {
            // Removes the slot again here, so a failed assertion above cannot leave it behind for
            // other tests; the return value is ignored.
            TestHost.run(player, "/battlerogue arena remove rogue_r6");
        }

        // Both NPCs are spawned at the player's position. A single remove_npc removes both, and a
        // second call finds none and returns 0.
        TestHost.run(player, "/battlerogue spawn start_npc");
        TestHost.run(player, "/battlerogue spawn counter_npc");
        assertEquals("Battle Rogue Counter", TestHost.nearest(player, tagged(BattleRogueNpcController.OPTIONS_NPC_TAG)).getName().getString());
        assertEquals(1, TestHost.run(player, "/battlerogue remove_npc"));
        assertEquals(0, TestHost.run(player, "/battlerogue remove_npc"));
        assertTrue(TestHost.chat(player).endsWith("Removed 2 Battle Rogue NPC(s).\nNo Battle Rogue NPC found nearby."), TestHost.chat(player));
    }

    @Test
    void starterIsLevelFiveWithNoMovesOrItem() {
        ServerPlayer player = player("Starter", 34000);
        // Store index 1 is party slot 2, the slot that the start argument "2" picks; command slots
        // count from 1 and store indices from 0.
        Pokemon bulbasaur = partyStore(player).get(1);
        bulbasaur.getMoveSet().setMove(0, Moves.getByName("earthquake").create());
        bulbasaur.setHeldItem$common(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:leftovers"))));
        start(player, "rogue_30f 2");
        Pokemon starter = partyStore(player).get(0);
        assertEquals(List.of("Bulbasaur Lv.5"), party(player));
        assertTrue(starter.getHeldItem$common().isEmpty());
        assertFalse(starter.getMoveSet().getMoves().stream().anyMatch(move -> move.getName().equals("earthquake")));
    }

    @Test
    void rewardMustBeTakenBeforeTheNextFloorAndAFullPartyCannotRecruit() {
        ServerPlayer player = player("Reward", 34500);
        start(player, "rogue_30f 1");
        for (String species : List.of("eevee", "onix", "zubat", "pidgey", "rattata")) {
            TestHost.run(player, "/pokegive " + species + " 5");
        }
        win(player);
        // The first click opens the recruit pick and the second tries it; with six members the try
        // is refused and the reward menu stays open.
        TestHost.click(player, 10);
        TestHost.click(player, 10);
        assertTrue(TestHost.chat(player).endsWith("Your party is full. Choose a different reward."), TestHost.chat(player));
        assertEquals(6, party(player).size());
        assertEquals("Recruit a defeated Pokémon", TestHost.slotNames(player).get(10));

        // Continue at slot 22 and the next_battle command are both refused while the reward is
        // still pending, and no battle starts.
        TestHost.click(player, 22);
        assertTrue(TestHost.chat(player).endsWith("Choose a reward first."));
        assertEquals(0, TestHost.run(player, "/battlerogue next_battle"));
        assertTrue(TestHost.chat(player).endsWith("Choose a reward first."));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(player));

        TestHost.run(player, "/battlerogue reward");
        // Full heal counts as the floor's reward, which unlocks next_battle.
        TestHost.click(player, 16);
        assertEquals(1, TestHost.run(player, "/battlerogue next_battle"));
        assertTrue(TestHost.chat(player).endsWith("Floor 2 of 30 begins!"));
    }

    @Test
    void lastFloorClearsTheRunAndRestoresTheParty() {
        ServerPlayer player = player("Clear", 35000);
        start(player, "rogue_30f 2");
        for (int floor = 1; floor < 30; floor++) {
            win(player);
            TestHost.click(player, 16);
            // The chat is passed as the failure message, so a refusal shows its reason.
            assertEquals(1, TestHost.run(player, "/battlerogue next_battle"), TestHost.chat(player));
        }
        assertTrue(TestHost.chat(player).endsWith("Floor 30 of 30 begins!"));
        win(player);
        assertTrue(TestHost.chat(player).endsWith("Congratulations! You cleared all 30 floors of Battle Rogue!"), TestHost.chat(player));
        assertEquals(List.of("Pikachu Lv.20", "Bulbasaur Lv.15"), party(player));
        assertEquals(0, TestHost.run(player, "/battlerogue status"));
    }

    /**
     * Joins a fresh player named "Rogue" plus the test's name. Pikachu Lv.20 becomes party slot 1
     * and Bulbasaur Lv.15 slot 2, in the order given.
     */
    private static ServerPlayer player(String name, double x) {
        ServerPlayer player = TestHost.join("Rogue" + name);
        player.teleportTo(x, 0, Z);
        TestHost.run(player, "/pokegive pikachu 20");
        TestHost.run(player, "/pokegive bulbasaur 15");
        return player;
    }

    private static void start(ServerPlayer player, String args) {
        // Fails the test with the chat as message when the start command returns anything other
        // than 1.
        assertEquals(1, TestHost.run(player, "/battlerogue start " + args), TestHost.chat(player));
    }

    private static void win(ServerPlayer player) {
        TestHost.endBattle(player, true);
        TestHost.tick(SETTLE);
    }

    private static void lose(ServerPlayer player) {
        TestHost.endBattle(player, false);
        TestHost.tick(SETTLE);
    }

    private static Entity opponent(ServerPlayer player) {
        // The current floor's opponent NPC, found as the nearest entity with the opponent tag.
        return TestHost.nearest(player, tagged(BattleRogueNpcController.OPPONENT_NPC_TAG));
    }

    private static Predicate<Entity> tagged(String tag) {
        return entity -> entity.getTags().contains(tag);
    }

    private static PlayerPartyStore partyStore(ServerPlayer player) {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    private static List<String> party(ServerPlayer player) {
        // Lists each non-empty party slot as translated species name plus " Lv." and level, in
        // slot order; null slots are skipped.
        List<String> names = new ArrayList<>();
        PlayerPartyStore party = partyStore(player);
        for (int i = 0; i < party.size(); i++) {
            if (party.get(i) != null) {
                names.add(party.get(i).getSpecies().getTranslatedName().getString() + " Lv." + party.get(i).getLevel());
            }
        }
        return names;
    }

    private static List<String> buttons(ServerPlayer player) {
        List<String> names = TestHost.slotNames(player);
        // Reward menu names in button order: recruit, party level, single level, heal, continue
        // and end.
        return List.of(names.get(10), names.get(12), names.get(14), names.get(16), names.get(22), names.get(26));
    }

    private static String lore(ServerPlayer player, int slot) {
        // First lore line of the item in the given slot of the open menu.
        return player.containerMenu.slots.get(slot).getItem().get(DataComponents.LORE).lines().get(0).getString();
    }
}
