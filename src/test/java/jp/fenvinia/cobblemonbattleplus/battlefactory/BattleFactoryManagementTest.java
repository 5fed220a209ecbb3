/*
 * Exercises the factory's admin side on the shared server: battle point commands, the BP shop's
 * buying, overflow and paging, the pool manager menu, the three factory NPC types and arena slots.
 * Tests drive it as a player would, with commands through TestHost.run and clicks on the open
 * menu. They check chat lines, action-bar lines, slot names, inventory counts and entity
 * positions. Each config file a test rewrites is captured by snapshot() first and put back by
 * restore() in finally, since every test shares one config folder.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fenvinia.cobblemonbattleplus.TestHost;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import dev.architectury.platform.Platform;

import org.junit.jupiter.api.Test;

/** Jobs F6–F10: battle points, the BP shop, pool management, factory NPCs and arena slots. */
class BattleFactoryManagementTest {
    @Test
    void battlePointsAreShownAddedAndSet() {
        ServerPlayer player = TestHost.join("Points");
        TestHost.run(player, "/bp");
        TestHost.run(player, "/bp add 25");
        TestHost.run(player, "/battlepoint set 7");
        TestHost.run(player, "/battlepoint add 3");
        TestHost.run(player, "/battlepoint");
        // The bp and battlepoint roots act alike: 0, +25 = 25, set to 7, +3 = 10.
        assertEquals(List.of("Battle Points: 0 BP", "Added 25 BP. Total: 25 BP.", "Battle points set to 7 BP.",
            "Added 3 BP. Total: 10 BP.", "Battle Points: 10 BP"), lines(player));
    }

    @Test
    void shopOpensFromCommandAndNpcSellsAndPagesAfterReload() throws IOException {
        ServerPlayer player = TestHost.join("Shopper");
        player.teleportTo(7000, 64, 7000);
        TestHost.run(player, "/bp set 30");
        TestHost.run(player, "/battlefactory open_shop");
        // Slot 10 is the first shop entry and slot 4 shows the balance.
        assertEquals("1x Diamond for 10 BP", TestHost.slotNames(player).get(10));
        TestHost.click(player, 10);
        assertEquals("Bought 1x Diamond for 10 BP. Remaining: 20 BP.", last(player));
        assertEquals(1, count(player, Items.DIAMOND));
        assertEquals("Battle Points: 20 BP", TestHost.slotNames(player).get(4));

        // Room for one more diamond only: right-click buys 10, one goes in and nine are dropped.
        player.getInventory().getItem(player.getInventory().selected).setCount(63);
        // Fills every empty slot with paper, so the selected stack, set to 63 above, has the only
        // free space.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                player.getInventory().setItem(slot, new ItemStack(Items.PAPER, 64));
            }
        }
        TestHost.run(player, "/bp set 120");
        // Button 1 is a right-click: ten buys cost 10 × 10 = 100, leaving 120 - 100 = 20 BP, the
        // balance the shop NPC shows below.
        player.containerMenu.clicked(10, 1, ClickType.PICKUP, player);
        assertEquals(64, count(player, Items.DIAMOND));
        // Sums the item entities within 4 blocks: the nine diamonds that did not fit.
        assertEquals(9, player.level().getEntities(player, player.getBoundingBox().inflate(4), ItemEntity.class::isInstance).stream()
            .mapToInt(entity -> ((ItemEntity) entity).getItem().getCount()).sum());
        player.getInventory().clearContent();

        player.closeContainer();
        // The shop NPC opens the shop menu with the balance left over.
        TestHost.run(player, "/battlefactory spawn shop_npc");
        TestHost.interact(player, TestHost.nearest(player, e -> e.getTags().contains(BattleFactoryNpcController.POINT_SHOP_NPC_TAG)));
        assertEquals("Battle Points: 20 BP", TestHost.slotNames(player).get(4));
        TestHost.run(player, "/battlefactory remove_npc");

        Map<Path, byte[]> saved = snapshot("battle_factory_shop.json");
        try {
            // 22 entries, 21 paper and one emerald; page 2 starts with the emerald in slot 10, so
            // page 1 holds the 21 papers.
            Files.writeString(config("battle_factory_shop.json"),
                "{\"entries\": [" + "{\"item\": \"minecraft:paper\", \"count\": 1, \"cost\": 1},".repeat(21)
                    + "{\"item\": \"minecraft:emerald\", \"count\": 2, \"cost\": 3}]}");
            TestHost.run(player, "/battlefactory reload_shop");
            assertEquals("BP shop config reloaded.", last(player));
            // Slot 47 labels the page; slot 53 goes to the next page and slot 45 back.
            assertEquals("Page 1 of 2", TestHost.slotNames(player).get(47));
            TestHost.click(player, 53);
            List<String> page2 = TestHost.slotNames(player);
            // Slot 11 is empty because page 2 holds a single entry.
            assertEquals(List.of("Page 2 of 2", "2x Emerald for 3 BP", ""), List.of(page2.get(47), page2.get(10), page2.get(11)));
            TestHost.click(player, 45);
            assertEquals("1x Paper for 1 BP", TestHost.slotNames(player).get(10));
        } finally {
            restore(saved);
        }
    }

    @Test
    void poolManagerAddsAndDeletesRentalsPokemonAndTrainerParties() throws IOException {
        // All five pool configs are captured, since this test deletes, seeds and edits them.
        Map<Path, byte[]> saved = snapshot("battle_factory/starter_pool.json", "battle_factory/pokemon_pool.json",
            "battle_factory/trainer_pools/tier_1.json", "battle_factory/trainer_pools/tier_2.json", "battle_factory/trainer_pools/tier_3.json");
        ServerPlayer player = TestHost.join("PoolAdmin");
        try {
            // A new world: no trainer-pool config is seeded yet, and ivysaur is in the first bundled tier-1 party.
            for (int tier = 1; tier <= 3; tier++) {
                Files.deleteIfExists(config("battle_factory/trainer_pools/tier_" + tier + ".json"));
            }
            TestHost.run(player, "/battlefactory pool_manage");
            // Slot 13 of the manager's main page opens the Pokémon pool, whose first entry, in
            // slot 10, is ivysaur.
            TestHost.click(player, 13);
            assertEquals("ivysaur", TestHost.slotNames(player).get(10));
            TestHost.click(player, 10);
            // Deleting an entry that a trainer party still uses is refused with this message, and
            // the entry stays.
            assertEquals("ivysaur は設定トレーナーパーティから参照されているため削除できません。", last(player));
            assertEquals("ivysaur", TestHost.slotNames(player).get(10));
            ServerPlayer challenger = TestHost.join("PoolChallenger");
            TestHost.run(challenger, "/battlefactory start 50");
            TestHost.run(challenger, "/battlefactory pick 1 2 3");
            TestHost.run(challenger, "/battlefactory next_battle");
            TestHost.endBattle(challenger, false);
            TestHost.tick(1);

            // The admin's party now holds a charmander, which the rental page offers to add in
            // slot 45.
            TestHost.run(player, "/pokegive charmander 30");
            TestHost.click(player, 53);
            TestHost.click(player, 11);
            // Counts the filled grid cells before adding, to compare after.
            int rentals = gridSlots(player).size();
            assertEquals("追加: cobblemon:charmander", TestHost.slotNames(player).get(45));
            // With the config file gone (a reset), adding seeds the bundled rentals first.
            Files.delete(config("battle_factory/starter_pool.json"));
            TestHost.click(player, 45);
            assertEquals("cobblemon:charmander をバトルファクトリーのスターターレンタルプールへ追加しました。", last(player));
            // The new rental lands in the last filled grid cell; clicking it deletes it again.
            List<Integer> grid = gridSlots(player);
            assertEquals(rentals + 1, grid.size());
            TestHost.click(player, grid.get(grid.size() - 1));
            assertEquals("設定レンタルエントリーを削除しました。", last(player));
            assertEquals(rentals, gridSlots(player).size());

            TestHost.click(player, 53);
            TestHost.click(player, 13);
            TestHost.click(player, 45);
            // The add message starts with the new entry's id, so everything before the first space
            // is that id.
            String id = last(player).substring(0, last(player).indexOf(' '));
            assertEquals(id + " をバトルファクトリーのポケモンプールへ追加しました。", last(player));

            // Party builder: two entries from the first page and the new one, confirmed into tier 1.
            TestHost.click(player, 53);
            TestHost.click(player, 15);
            TestHost.click(player, 12);
            TestHost.click(player, 46);
            TestHost.click(player, 10);
            TestHost.click(player, 11);
            TestHost.click(player, pageTo(player, id));
            TestHost.click(player, 49);
            String added = last(player);
            assertTrue(added.startsWith("バトルファクトリー ティア 1 通常にトレーナーパーティを追加しました。設定エントリー数: "), added);
            // The message ends with the entry count, which numbers the new party's header slot,
            // e.g. a count of 4 gives a header ending "#4".
            int parties = Integer.parseInt(added.substring(added.lastIndexOf(' ') + 1));
            int header = pageTo(player, "通常 #" + parties);
            // The party's members follow its header; the third slot after it is the charmander at
            // Lv.50.
            assertEquals("Charmander Lv.50 [Trainer]", TestHost.slotNames(player).get(header + 3));
            // Clicking the header deletes the whole party.
            TestHost.click(player, header);
            assertEquals("設定トレーナーパーティを削除しました。", last(player));
            // indexOf gives -1 because no slot carries that header any more.
            assertEquals(-1, TestHost.slotNames(player).indexOf("通常 #" + parties));

            // Back to the main page and into the Pokémon pool, where the added entry can be
            // deleted now that no party uses it.
            TestHost.click(player, 45);
            TestHost.click(player, 53);
            TestHost.click(player, 13);
            TestHost.click(player, pageTo(player, id));
            assertEquals("設定ポケモンプールエントリーを削除しました。", last(player));
            assertEquals(-1, TestHost.slotNames(player).indexOf(id));
        } finally {
            restore(saved);
        }
    }

    @Test
    void factoryNpcsSpawnByCommandAndAliasOpenTheirMenusAndAreRemoved() {
        ServerPlayer player = TestHost.join("NpcAdmin");
        player.teleportTo(8000, 64, 8000);
        // Each NPC type is spawned twice, once by the spawn subcommand and once by its underscore
        // alias.
        for (String spawn : List.of("spawn start_npc", "spawn counter_npc", "spawn shop_npc", "spawn_start_npc", "spawn_counter_npc", "spawn_shop_npc")) {
            TestHost.run(player, "/battlefactory " + spawn);
        }
        // Messages 3-5 come from the aliases and match those of the subcommands.
        assertEquals(List.of("Spawned a Battle Factory reception NPC.", "Spawned a Battle Factory counter NPC.", "Spawned a BP shop NPC."),
            lines(player).subList(3, 6));
        for (String tag : List.of(BattleFactoryNpcController.START_NPC_TAG, BattleFactoryNpcController.OPTIONS_NPC_TAG,
                BattleFactoryNpcController.POINT_SHOP_NPC_TAG)) {
            assertEquals(2, factoryNpcs(player).stream().filter(e -> e.getTags().contains(tag)).count(), tag);
        }

        TestHost.interact(player, TestHost.nearest(player, e -> e.getTags().contains(BattleFactoryNpcController.START_NPC_TAG)));
        assertEquals("Start Level 50 challenge", TestHost.slotNames(player).get(11));
        TestHost.interact(player, TestHost.nearest(player, e -> e.getTags().contains(BattleFactoryNpcController.OPTIONS_NPC_TAG)));
        // Without a run the counter NPC opens no menu and answers in chat.
        assertEquals("Start a Battle Factory challenge first.", last(player));
        TestHost.interact(player, TestHost.nearest(player, e -> e.getTags().contains(BattleFactoryNpcController.POINT_SHOP_NPC_TAG)));
        assertEquals("Battle Points: 0 BP", TestHost.slotNames(player).get(4));

        TestHost.run(player, "/battlefactory remove_npc");
        // remove_npc clears all six nearby NPCs, and a second call finds none.
        assertEquals("Removed 6 Battle Factory NPC(s).", last(player));
        assertTrue(factoryNpcs(player).isEmpty());
        TestHost.run(player, "/battlefactory remove_npc");
        assertEquals("No Battle Factory NPC found nearby.", last(player));
    }

    @Test
    void arenaSlotIsSetByPositionAndBlockClickListedUsedByTheRunAndRemoved() throws IOException {
        Map<Path, byte[]> saved = snapshot("battle_arenas.json");
        ServerPlayer player = TestHost.join("ArenaAdmin");
        try {
            // setAt stands the player at y 64 and stores that spot under slot mgmt; the failure
            // spawn takes no slot name.
            setAt(player, 9000, 9000, "set_player_spawn mgmt");
            setAt(player, 9010, 9000, "set_opponent_spawn mgmt");
            setAt(player, 9000, 9030, "set_waiting_room_spawn mgmt");
            setAt(player, 9100, 9100, "set_failure_spawn");
            // Area corners are set by a command followed by a right-click on the corner block.
            corner(player, "set_arena_area_pos1", 8980, 60, 8980);
            corner(player, "set_arena_area_pos2", 9020, 70, 9020);
            corner(player, "set_waiting_room_area_pos1", 8990, 60, 9020);
            corner(player, "set_waiting_room_area_pos2", 9010, 70, 9040);
            assertEquals("Saved waiting room corner 2 for arena slot mgmt.", last(player));
            // Second corners are stored one block higher on each axis, e.g. pos2 9020, 70, 9020
            // lists as 9021.0, 71.0, 9021.0, so the area covers the clicked block.
            String slot = "mgmt player=(minecraft:overworld 9000.0, 64.0, 9000.0) opponent=(minecraft:overworld 9010.0, 64.0, 9000.0)"
                + " waitingRoom=(minecraft:overworld 9000.0, 64.0, 9030.0)"
                + " arenaArea=(minecraft:overworld 8980.0, 60.0, 8980.0 -> 9021.0, 71.0, 9021.0)"
                + " waitingRoomArea=(minecraft:overworld 8990.0, 60.0, 9020.0 -> 9011.0, 71.0, 9041.0)";
            TestHost.run(player, "/battlefactory arena list");
            assertTrue(lines(player).contains("failure=(minecraft:overworld 9100.0, 64.0, 9100.0)"), TestHost.chat(player));
            assertTrue(lines(player).contains(slot), TestHost.chat(player));

            // A run reserves the slot: the battle starts at its spawns, and a loss sends the player to the failure spawn.
            player.teleportTo(0, 64, 0);
            TestHost.run(player, "/battlefactory start 50");
            TestHost.run(player, "/battlefactory pick 1 2 3");
            TestHost.run(player, "/battlefactory next_battle");
            assertEquals(List.of(9000.0, 64.0, 9000.0), List.of(player.getX(), player.getY(), player.getZ()));
            Entity opponent = TestHost.nearest(player, e -> e.getTags().contains(BattleFactoryNpcController.OPPONENT_NPC_TAG));
            assertEquals(List.of(9010.0, 64.0, 9000.0), List.of(opponent.getX(), opponent.getY(), opponent.getZ()));
            TestHost.run(player, "/battlefactory arena list");
            // While the run holds the slot, the list marks it with [you].
            assertEquals(slot + " [you]", last(player));
            TestHost.endBattle(player, false);
            // One tick is enough here for the loss to send the player to the failure spawn.
            TestHost.tick(1);
            assertEquals(List.of(9100.0, 64.0, 9100.0), List.of(player.getX(), player.getY(), player.getZ()));

            TestHost.run(player, "/battlefactory arena remove mgmt");
            assertEquals("Removed arena slot mgmt.", last(player));
            // Only lines after this count are checked, since earlier listings named mgmt.
            int seen = lines(player).size();
            TestHost.run(player, "/battlefactory arena list");
            assertTrue(lines(player).subList(seen, lines(player).size()).stream().noneMatch(line -> line.startsWith("mgmt ")), TestHost.chat(player));
        } finally {
            restore(saved);
        }
    }

    @Test
    void purchaseWithTooFewPointsIsRefused() {
        ServerPlayer player = TestHost.join("Poor");
        TestHost.run(player, "/bp set 9");
        TestHost.run(player, "/battlefactory open_shop");
        // A left-click and a shift-click on slot 10 and a right-click on slot 11 are each refused
        // on the action bar; the right-click on slot 11 needs 50 BP.
        player.containerMenu.clicked(10, 0, ClickType.PICKUP, player);
        player.containerMenu.clicked(10, 0, ClickType.QUICK_MOVE, player);
        player.containerMenu.clicked(11, 1, ClickType.PICKUP, player);
        assertEquals(List.of("Not enough BP: 10 BP needed, you have 9 BP.", "Not enough BP: 10 BP needed, you have 9 BP.",
            "Not enough BP: 50 BP needed, you have 9 BP."), player.receivedActionBar().stream().map(Component::getString).toList());
        assertEquals(0, count(player, Items.DIAMOND) + count(player, Items.EMERALD));
        // The refusals charged nothing, so the balance is still 9 BP.
        assertEquals("Battle Points: 9 BP", TestHost.slotNames(player).get(4));
    }

    private static List<String> lines(ServerPlayer player) {
        return player.receivedMessages().stream().map(Component::getString).toList();
    }

    private static String last(ServerPlayer player) {
        List<String> lines = lines(player);
        // Gives an empty string when no message has arrived.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        // Sums the item's stacks across every inventory slot, e.g. 63 + 1 = 64 after the overflow
        // buy.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).getItem() == item) {
                total += player.getInventory().getItem(slot).getCount();
            }
        }
        return total;
    }

    private static List<Entity> factoryNpcs(ServerPlayer player) {
        // Only factory NPCs within 16 blocks of the player count.
        return player.level().getEntities(player, player.getBoundingBox().inflate(16), BattleFactoryNpcController::isBattleFactoryNpc);
    }

    /** The pool manager's entry grid (rows 1-4, columns 1-6) slots that hold an entry. */
    private static List<Integer> gridSlots(ServerPlayer player) {
        List<String> names = TestHost.slotNames(player);
        // Slots 9-44 are rows 1-4, and columns 1-6 are i % 9 from 1 to 6; e.g. slot 10 is row 1,
        // column 1, and slot 17, column 8, is skipped.
        return java.util.stream.IntStream.range(9, 45).filter(i -> i % 9 >= 1 && i % 9 <= 6 && !names.get(i).isBlank()).boxed().toList();
    }

    /** Clicks the pool manager's next-page button until a slot of that name shows; returns its index. */
    private static int pageTo(ServerPlayer player, String name) {
        // Gives up with an AssertionError after 10 pages; slot 52 is the next-page button.
        for (int page = 0; page < 10; page++) {
            int slot = TestHost.slotNames(player).indexOf(name);
            if (slot >= 0) {
                return slot;
            }
            TestHost.click(player, 52);
        }
        throw new AssertionError("no slot named " + name);
    }

    private static void setAt(ServerPlayer player, double x, double z, String arenaCommand) {
        player.teleportTo(x, 64, z);
        TestHost.run(player, "/battlefactory arena " + arenaCommand);
    }

    private static void corner(ServerPlayer player, String arenaCommand, int x, int y, int z) {
        TestHost.run(player, "/battlefactory arena " + arenaCommand + " mgmt");
        // The right-click must succeed for the corner to be stored.
        assertEquals(InteractionResult.SUCCESS, player.rightClickBlock(new BlockPos(x, y, z), Direction.UP, InteractionHand.MAIN_HAND));
    }

    private static Path config(String name) {
        return Platform.getConfigFolder().resolve("cobblemonbattleplus").resolve(name);
    }

    /** The config files' current bytes (null when absent), to put back after a test that edits them. */
    private static Map<Path, byte[]> snapshot(String... names) throws IOException {
        // launcher() runs first so the server is up before its config folder is read.
        TestHost.launcher();
        Map<Path, byte[]> saved = new HashMap<>();
        for (String name : names) {
            Path path = config(name);
            // An absent file is stored as null, which restore() turns back into a delete.
            saved.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
        }
        return saved;
    }

    private static void restore(Map<Path, byte[]> saved) throws IOException {
        for (Map.Entry<Path, byte[]> file : saved.entrySet()) {
            // A null value means the file did not exist before, so it is removed rather than
            // written.
            if (file.getValue() == null) {
                Files.deleteIfExists(file.getKey());
            } else {
                Files.write(file.getKey(), file.getValue());
            }
        }
    }
}
