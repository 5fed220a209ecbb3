/*
 * Drives the quick startup commands of the Battle Factory and Battle Tower the way a player would,
 * through TestHost. Each step runs a chat command, reads the reply with say, and checks blocks at
 * fixed coordinates near the player's x on the Z row. Bound NPCs are found by their quick-startup
 * tag in a box around the player. The first test builds, runs and cleans up one facility of each
 * kind, and shows that cleanup is refused while a run holds the slot. The second test shows that a
 * blocked build area is refused, and that a build whose NPC spawn fails is rolled back in full.
 */
package jp.fenvinia.cobblemonbattleplus.quickstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import jp.fenvinia.cobblemonbattleplus.TestHost;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Q1: quick startup of a factory or tower lobby and arena, driven as the example console does. */
class QuickStartupTest {
    /**
     * The z row that every player here starts on; block checks, NPC search boxes and spawn
     * positions are all offsets from it. For example, the slot's player spawn is at z 9017.5,
     * which is Z + 17.5.
     */
    private static final int Z = 9000;

    @Test
    void q1QuickStartupBuildsBoundNpcsWhoseRunUsesTheSlotAndCleanupWaitsForIt() {
        // Battle Factory: lobby and arena blocks, two bound NPCs, a rental run in the slot's arena.
        ServerPlayer factory = player("QuickFactory", 9000);
        // A free slot earlier in the config, which a run without the NPC's binding would take.
        TestHost.run(factory, "/battlefactory quick_startup qs_decoy");
        // The decoy was built at x 9000, so the player moves 50 blocks east; the qs_factory blocks
        // checked at x 9050 show that the build follows the player's x.
        factory.teleportTo(9050.5, 64, Z + 0.5);
        assertEquals("Battle Factory の Quick Startup 施設を生成しました。開始 NPC に話しかけてテストを開始してください。",
                say(factory, "/battlefactory quick_startup qs_factory"));
        assertBlock(factory, Blocks.POLISHED_ANDESITE, 9050, Z - 5);
        assertBlock(factory, Blocks.SMOOTH_STONE, 9050, Z + 20);
        // Both NPCs carry the tag "cobblemonbattleplus.quick_startup.battle_factory.qs_factory",
        // which bound looks for.
        assertEquals(2, bound(factory, "battle_factory.qs_factory").length);
        // The status reports the slot's player spawn at the build's x, Z + 17.5, one block above
        // the floor at y 64.
        assertTrue(say(factory, "/battlefactory quick_status qs_factory").endsWith("player=(minecraft:overworld 9050.5, 65.0, 9017.5) [待機中]"));
        TestHost.interact(factory, TestHost.nearest(factory, tagged(BattleFactoryNpcController.START_NPC_TAG)));
        for (int slot : new int[] {11, 0, 1, 2, 13}) {
            TestHost.click(factory, slot);
        }
        assertTrue(TestHost.chat(factory).endsWith("Battle Factory battle 1 begins!"), TestHost.chat(factory));
        // The run teleports the player to the spawn of qs_factory's slot, not the decoy's slot at
        // x 9000. This shows the start NPC's binding chose the slot.
        assertEquals(9050.5, factory.getX());
        assertEquals(9017.5, factory.getZ());
        assertTrue(say(factory, "/battlefactory quick_status qs_factory").endsWith("[使用中]"));
        assertEquals("この Quick Startup 施設は使用中のため削除できません。", say(factory, "/battlefactory quick_cleanup qs_factory"));
        TestHost.endBattle(factory, false);
        // The ticks let the battle-end handling release the slot, so the second cleanup succeeds.
        TestHost.tick(40);
        assertEquals("Quick Startup 施設 'qs_factory' の設定と NPC 2 体を削除しました。建物ブロックは残しています。",
                say(factory, "/battlefactory quick_cleanup qs_factory"));
        assertEquals(0, bound(factory, "battle_factory.qs_factory").length);
        // A return of 1 means the decoy slot was never used by the run and can still be removed.
        assertEquals(1, TestHost.run(factory, "/battlefactory quick_cleanup qs_decoy"));
        // Cleanup removes the config and NPCs but leaves the building blocks standing.
        assertBlock(factory, Blocks.SMOOTH_STONE, 9050, Z + 20);

        // Battle Tower: the start NPC's party run is fought at the slot's player spawn.
        ServerPlayer tower = player("QuickTower", 9100);
        // The tower run needs a party, so the player gets three level-10 Pokémon first.
        for (String species : new String[] {"pikachu", "eevee", "onix"}) {
            TestHost.run(tower, "/pokegive " + species + " 10");
        }
        TestHost.run(tower, "/battletower quick_startup qs_tower");
        assertBlock(tower, Blocks.DEEPSLATE_TILES, 9100, Z + 20);
        TestHost.interact(tower, TestHost.nearest(tower, tagged(BattleTowerNpcController.START_NPC_TAG)));
        for (int slot : new int[] {10, 10, 11, 12, 21}) {
            TestHost.click(tower, slot);
        }
        assertTrue(TestHost.chat(tower).endsWith("Battle Tower battle 1 begins!"), TestHost.chat(tower));
        assertEquals(9017.5, tower.getZ());
        assertEquals("この Quick Startup 施設は使用中のため削除できません。", say(tower, "/battletower quick_cleanup qs_tower"));
        TestHost.endBattle(tower, false);
        TestHost.tick(40);
        // Only the start of the message is matched, because the tower's NPC count is not fixed
        // here.
        assertTrue(say(tower, "/battletower quick_cleanup qs_tower").startsWith("Quick Startup 施設 'qs_tower' の設定と NPC "), TestHost.chat(tower));
        assertEquals("Quick Startup 施設 'qs_tower' は見つかりません。", say(tower, "/battletower quick_status qs_tower"));
    }

    @Test
    void quickStartupRefusesABlockedBuildAreaAndRollsBackAFailedBuild() throws Exception {
        ServerPlayer player = player("QuickBlocked", 9200);
        BlockPos stone = new BlockPos(9205, 66, Z + 12);
        // Stone bricks at (9205, 66, Z + 12) sit inside the area a build at x 9200 would take.
        // Flag 3 is the usual block-update-and-notify setting.
        player.serverLevel().setBlock(stone, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        assertEquals("生成予定範囲にブロックがあります。十分に空いた場所で実行してください。", say(player, "/battlefactory quick_startup qs_blocked"));
        assertUntouched(player, "qs_blocked");
        assertBlock(player, Blocks.STONE_BRICKS, 9205, stone.getY(), stone.getZ());
        // The brick is cleared so that the second attempt fails only on the overrides file.
        player.serverLevel().setBlock(stone, Blocks.AIR.defaultBlockState(), 3);

        // A display text file that cannot be written (a link into a missing folder) makes the NPC
        // spawn fail after the blocks and the slot are in place: all of it is taken back.
        DisplayTextConfig.load();
        Path overrides = Platform.getConfigFolder().resolve("cobblemonbattleplus/display_text_overrides.json");
        // The bytes and modified time are saved so that the finally block can put the file back
        // exactly as it was.
        byte[] saved = Files.readAllBytes(overrides);
        FileTime savedTime = Files.getLastModifiedTime(overrides);
        try {
            Files.delete(overrides);
            Files.createSymbolicLink(overrides, overrides.resolveSibling("missing/display_text_overrides.json"));
            assertTrue(say(player, "/battletower quick_startup qs_blocked").startsWith("Quick Startup の生成に失敗しました: "), TestHost.chat(player));
        } finally {
            // The link is deleted first, because Files.write on a symbolic link would follow it
            // into the missing folder rather than replace it.
            Files.deleteIfExists(overrides);
            Files.write(overrides, saved);
            Files.setLastModifiedTime(overrides, savedTime);
        }
        assertUntouched(player, "qs_blocked");
        assertEquals("Quick Startup 施設 'qs_blocked' は見つかりません。", say(player, "/battletower quick_status qs_blocked"));
        // A failed build leaves the player where they stood, at x 9200.5.
        assertEquals(9200.5, player.getX());
    }

    /**
     * Checks that a slot id left no trace: no status entry, no tagged NPCs for either facility,
     * and air at four sample points. These points are the floor, the far end and the sides, placed
     * relative to the player's current x.
     */
    private static void assertUntouched(ServerPlayer player, String id) {
        assertEquals("Quick Startup 施設 '" + id + "' は見つかりません。", say(player, "/battlefactory quick_status " + id));
        assertEquals(0, bound(player, "battle_factory." + id).length + bound(player, "battle_tower." + id).length);
        int x = player.blockPosition().getX();
        for (BlockPos pos : new BlockPos[] {new BlockPos(x, 64, Z - 5), new BlockPos(x, 64, Z + 20), new BlockPos(x - 10, 66, Z), new BlockPos(x, 70, Z + 30)}) {
            assertTrue(player.serverLevel().getBlockState(pos).isAir(), pos::toString);
        }
    }

    private static ServerPlayer player(String name, int x) {
        ServerPlayer player = TestHost.join(name);
        player.teleportTo(x + 0.5, 64, Z + 0.5);
        return player;
    }

    /**
     * Returns the text of the newest received message, or "" if the player has received none.
     */
    private static String say(ServerPlayer player, String command) {
        TestHost.run(player, command);
        var messages = player.receivedMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    private static Entity[] bound(ServerPlayer player, String slot) {
        // Searches a box 64 blocks either side of the player's x and Z, from y 0 to y 128, for
        // entities with the slot's quick-startup tag.
        return player.serverLevel().getEntities((Entity) null, new AABB(player.getX() - 64, 0, Z - 64, player.getX() + 64, 128, Z + 64),
            entity -> entity.getTags().contains("cobblemonbattleplus.quick_startup." + slot)).toArray(Entity[]::new);
    }

    private static java.util.function.Predicate<Entity> tagged(String tag) {
        return entity -> entity.getTags().contains(tag);
    }

    private static void assertBlock(ServerPlayer player, Block block, int x, int z) {
        assertBlock(player, block, x, 64, z);
    }

    private static void assertBlock(ServerPlayer player, Block block, int x, int y, int z) {
        assertTrue(player.serverLevel().getBlockState(new BlockPos(x, y, z)).is(block), () -> x + " " + y + " " + z);
    }
}
