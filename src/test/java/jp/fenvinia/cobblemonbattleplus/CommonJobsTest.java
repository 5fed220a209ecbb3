/*
 * Joins one player per scenario at its own x on a shared z row and drives it with chat commands
 * through TestHost, as the example console does. The scenarios check that protected NPCs survive
 * damage, that facility runs grant no experience, that quitting clears sessions and bindings, that
 * PC commands are refused during a run and allowed after it, and that Pokémon are recalled with a
 * beam and sound when a trainer battle ends. A battle that a scenario starts is ended with
 * endBattle and a 40-tick wait. spawnTrainer writes a preset file into the config folder, and
 * removePreset deletes it after all tests.
 */
package jp.fenvinia.cobblemonbattleplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The shared handlers and mixins (C2-C5, C8), driven as the example console does. */
class CommonJobsTest {
    /**
     * Players stand at different x values on this row, so each test's NPCs and Pokémon stay clear
     * of the entity checks in other tests.
     */
    private static final double Z = 9500;
    /**
     * Exact last chat line expected after a refused PC command.
     */
    private static final String PC_BLOCKED = "You cannot use the PC while a facility party is in use.";
    /**
     * The same four commands are checked both ways: refused during a run and accepted once it has
     * ended.
     */
    private static final String[] PC_COMMANDS = {"/pokebox 1", "/pc", "/pcsearch pikachu", "/pctake 1 1"};

    @Test
    void c2ProtectedNpcsSurviveAnAttack() throws Exception {
        ServerPlayer player = player("Attacker", 9000);
        TestHost.run(player, "/battlefactory spawn start_npc");
        TestHost.run(player, "/battletower spawn start_npc");
        TestHost.run(player, "/battlerogue spawn start_npc");
        spawnTrainer(player);
        // All four NPCs spawn at the player's spot, so a box grown by 2 should hold exactly those
        // four.
        List<Entity> npcs = player.serverLevel().getEntities(player, player.getBoundingBox().inflate(2), entity -> true);
        assertEquals(4, npcs.size(), npcs::toString);
        for (Entity entity : npcs) {
            LivingEntity npc = (LivingEntity) entity;
            // Both a player attack and out-of-world damage must be refused for every NPC type.
            assertFalse(player.attack(npc));
            // Damage that even invulnerable entities take (as /kill deals) is cancelled too.
            assertFalse(npc.hurt(DamageSource.outOfWorld(), 1000));
            // die is called directly on an NPC at 1 health, and the NPC must stay alive and come
            // back to full health.
            npc.setHealth(1);
            npc.die(DamageSource.outOfWorld());
            assertTrue(npc.isAlive() && npc.getHealth() == npc.getMaxHealth(), npc.getName().getString());
        }
    }

    @Test
    void c3RunPokemonGainNoExperienceWhenABattleIsWon() {
        // Each array is the command sequence that takes a fresh player into a facility battle, one
        // for Battle Tower and one for Battle Factory.
        List<String[]> runs = List.of(
            new String[] {"/battletower start normal 50 1 2 3", "/battletower next_battle"},
            new String[] {"/battlefactory start 50", "/battlefactory pick 1 2 3", "/battlefactory next_battle"});
        for (String[] run : runs) {
            ServerPlayer player = player("NoExperience", 9200, "pikachu", "eevee", "onix");
            for (String command : run) {
                TestHost.run(player, command);
            }
            List<Pokemon> team = new ArrayList<>();
            List<Integer> experience = new ArrayList<>();
            // Pokémon objects and their experience are recorded during the battle, so the same
            // objects are compared after the win.
            for (int slot = 0; slot < 3; slot++) {
                team.add(party(player).get(slot));
                experience.add(team.get(slot).getExperience());
            }
            TestHost.endBattle(player, true);
            // The 40 ticks give the battle end time to finish before the win message is checked.
            TestHost.tick(40);
            assertTrue(TestHost.chat(player).contains("You won!"), TestHost.chat(player));
            for (int slot = 0; slot < 3; slot++) {
                // run[0] in the message names the facility whose run granted experience.
                assertEquals(experience.get(slot), team.get(slot).getExperience(), run[0]);
            }
        }
    }

    @Test
    void c4QuitEndsEverySessionSelectionAndBinding() {
        ServerPlayer picker = player("QuitPicker", 9400);
        TestHost.run(picker, "/battletower quick_startup qs_quit");
        // Interacting with the quick-startup start NPC leaves picker holding a Battle Tower
        // selection, and picker then starts a Factory challenge as well.
        TestHost.interact(picker, TestHost.nearest(picker, tagged(BattleTowerNpcController.START_NPC_TAG)));
        TestHost.run(picker, "/battlefactory start 50");
        ServerPlayer rogue = player("QuitRogue", 9600, "pikachu");
        TestHost.run(rogue, "/battlerogue start rogue_30f 1");
        // The Pokémon given at level 10 shows level 5 while the rogue run is active.
        assertEquals(5, party(rogue).get(0).getLevel());
        ServerPlayer operator = player("QuitOperator", 9400);
        // The cleanup returns 0 while picker still holds the quick-startup selection.
        assertEquals(0, TestHost.run(operator, "/battletower quick_cleanup qs_quit"));

        TestHost.launcher().quit(picker);
        TestHost.launcher().quit(rogue);
        // Once both players have quit, the same cleanup succeeds and returns 1.
        assertEquals(1, TestHost.run(operator, "/battletower quick_cleanup qs_quit"), TestHost.chat(operator));
        // Quitting the rogue run restores the original level 10.
        assertEquals(10, party(rogue).get(0).getLevel());
        ServerPlayer back = TestHost.launcher().join(picker.getScoreboardName(), true);
        TestHost.run(back, "/battlefactory status");
        // After rejoining under the same name, the first message is the status answer, which shows
        // no Factory challenge survived the quit.
        assertEquals("You have no active Battle Factory challenge.", back.receivedMessages().get(0).getString());
    }

    @Test
    void c5PcCommandsAreRefusedWhileAFacilityPartyIsApplied() {
        ServerPlayer player = player("PcBlocked", 10000, "pikachu", "eevee", "onix");
        TestHost.run(player, "/battletower start normal 50 1 2 3");
        TestHost.run(player, "/battletower next_battle");
        for (String command : PC_COMMANDS) {
            // Each PC command returns 0 and ends with the refusal line while the Tower party is
            // applied.
            assertEquals(0, TestHost.run(player, command), command);
            assertTrue(TestHost.chat(player).endsWith(PC_BLOCKED), command);
        }
        // Box 0 stays empty, so none of the refused commands moved a Pokémon into the PC.
        assertEquals(0, Cobblemon.INSTANCE.getStorage().getPC(player).count(0));
        // Losing and ticking ends the run so it does not carry into other tests.
        TestHost.endBattle(player, false);
        TestHost.tick(40);
    }

    @Test
    void c8TrainerBattleEndRecallsBothSidesPokemonWithBeamAndSound() throws Exception {
        ServerPlayer player = player("Recall", 10200, "pikachu");
        Entity trainer = spawnTrainer(player);
        TestHost.interact(player, trainer);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        assertNotNull(battle, TestHost.chat(player));
        List<PokemonEntity> sentOut = new ArrayList<>();
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getEntity() != null) {
                    sentOut.add(pokemon.getEntity());
                }
            }
        }
        // One Pokémon is out on each side: the player's Pikachu and the trainer's Eevee.
        assertEquals(2, sentOut.size());

        TestHost.endBattle(player, true);
        for (BattleActor actor : battle.getActors()) {
            // The mixin's operations are records whose toString/equals/hashCode must not be called.
            String expected = actor instanceof PlayerBattleActor ? "PlayerRecallOperation" : "TrainerNpcRecallOperation";
            // The player's side is recalled toward the player and the trainer's side toward the
            // trainer entity.
            int target = actor instanceof PlayerBattleActor ? player.getId() : trainer.getId();
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                assertTrue(pokemon.getPostBattleEntityOperations().get(0).getClass().getName().contains("$" + expected));
            }
            // Each sent-out entity is matched to its actor through the actor's first Pokémon.
            PokemonEntity entity = sentOut.stream().filter(e -> actor.getPokemonList().get(0).getEffectedPokemon() == e.getPokemon()).findFirst().orElseThrow();
            assertEquals(target, entity.getPhasingTargetId());
            assertEquals(PokemonEntity.BEAM_MODE_RECALL, entity.getBeamMode());
        }
        // One recall sound per side reaches the player.
        assertEquals(2, player.receivedSounds().stream().filter(sound -> sound.sound() == CobblemonSounds.POKE_BALL_RECALL).count());
        TestHost.tick(2);
        // Two ticks after the battle ends, both entities must still exist, because the recall has
        // not finished yet.
        assertTrue(sentOut.stream().noneMatch(Entity::isRemoved));
        // The recall finishes on the server thread 1.5 s of real time later, well before the
        // 30 ticks of a plain recall beam.
        Thread.sleep(1600);
        // Up to 20 more ticks, 100 ms apart, give the server thread about 2 s more to remove both
        // entities.
        for (int i = 0; i < 20 && !sentOut.stream().allMatch(Entity::isRemoved); i++) {
            TestHost.tick(1);
            Thread.sleep(100);
        }
        assertTrue(sentOut.stream().allMatch(Entity::isRemoved));
    }

    @Test
    void pcCommandsPassAgainOnceTheRunEnds() {
        ServerPlayer player = player("PcAgain", 10400, "pikachu");
        TestHost.run(player, "/battlefactory start 50");
        TestHost.run(player, "/battlefactory pick 1 2 3");
        TestHost.run(player, "/battlefactory next_battle");
        assertEquals(0, TestHost.run(player, "/pc"));
        TestHost.endBattle(player, false);
        TestHost.tick(40);
        for (String command : PC_COMMANDS) {
            assertEquals(1, TestHost.run(player, command), command + "\n" + TestHost.chat(player));
        }
        // The last command's line shows the player's own level-10 Pikachu taken from box 1 slot 1
        // into the party once the run has ended.
        assertTrue(TestHost.chat(player).endsWith("Took Pikachu Lv.10 from box 1 slot 1 into " + player.getScoreboardName() + "'s party"), TestHost.chat(player));
    }

    /** A trainer NPC from a preset placed in the config folder, as an operator would. */
    private static Entity spawnTrainer(ServerPlayer player) throws Exception {
        // The preset is rewritten on every call, so c2 and c8 each find it even when run alone.
        Files.createDirectories(preset().getParent());
        Files.writeString(preset(), "{\"display_name\": \"Quickstart Trainer\", \"texture_path\": \"minecraft:textures/entity/player/wide/steve.png\","
            + " \"party\": [{\"species\": \"cobblemon:eevee\", \"level\": 10}]}");
        // A return of 1 means the spawn command succeeded, and the player's chat is shown if it
        // did not.
        assertEquals(1, TestHost.run(player, "/trainernpc spawn cobblemonbattleplus:quickstart_trainer"), TestHost.chat(player));
        return TestHost.nearest(player, TrainerNpcController::isTrainerNpc);
    }

    private static Path preset() {
        return Platform.getConfigFolder().resolve("cobblemonbattleplus/trainer_npc/presets/cobblemonbattleplus/quickstart_trainer.json");
    }

    @AfterAll
    static void removePreset() throws Exception {
        // Deleting the preset keeps the test trainer from staying in the config folder.
        Files.deleteIfExists(preset());
    }

    private static ServerPlayer player(String name, double x, String... species) {
        ServerPlayer player = TestHost.join(name);
        // The player is placed at the block centre, for example 9000.5, 64, 9500.5 for x 9000.
        player.teleportTo(x + 0.5, 64, Z + 0.5);
        for (String each : species) {
            // Each species is given at level 10, which is the level c4 expects to be restored and
            // the level named in the "Took Pikachu Lv.10" line.
            TestHost.run(player, "/pokegive " + each + " 10");
        }
        return player;
    }

    private static PlayerPartyStore party(ServerPlayer player) {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    private static Predicate<Entity> tagged(String tag) {
        return entity -> entity.getTags().contains(tag);
    }
}
