/*
 * A server-side 9x6 chest menu lets a player browse and edit Battle Factory data: starter rental
 * entries, the shared Pokémon pool, and normal or boss trainer parties for tiers 1 to 3. Each
 * instance holds one fixed state (view, page, selected tier, boss flag and builder selection) and
 * fills its display container from fresh pool listings when it is built. Clicks go through
 * clicked() to a handler for the current view. Each handler maps the slot back to a list index
 * with the same grid math the build step used. To show any change, open() closes the current menu
 * and opens a new instance with the next state. Config entries can be added or removed here, while
 * bundled entries are shown but refused.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.gui;

import java.util.ArrayList;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryPokemonPool;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalPool;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryTrainerPools;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.pokemon.PlayerPartyCapture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class BattleFactoryPoolManageMenu extends AbstractContainerMenu {
    /**
     * Six rows of nine slots. ROWS also caps the party add bar at six members, which fills slots
     * 45 to 50, the range handlePokemonPoolClick maps back to party indices.
     */
    private static final int ROWS = 6;
    private static final int CONTAINER_SIZE = ROWS * 9;
    /**
     * The trainer pool view lists one party per row on rows 0 to 4, so its page size is five, and
     * row 5 holds the controls.
     */
    private static final int VISIBLE_ROWS = 5;
    /**
     * The pool grid covers rows 1 to 4 and columns 1 to 6, which gives 4 × 6 = 24 entries per
     * page. Row 0, row 5 and columns 0, 7 and 8 stay free for background and controls.
     */
    private static final int POOL_GRID_FIRST_ROW = 1;
    private static final int POOL_GRID_LAST_ROW = 4;
    private static final int POOL_GRID_FIRST_COLUMN = 1;
    private static final int POOL_GRID_LAST_COLUMN = 6;
    private static final int POOL_GRID_SIZE = (POOL_GRID_LAST_ROW - POOL_GRID_FIRST_ROW + 1)
            * (POOL_GRID_LAST_COLUMN - POOL_GRID_FIRST_COLUMN + 1);
    /**
     * Paging and back controls sit in the bottom row (slots 45 to 53), clear of the grid. In the
     * builder view the selected members take 45 to 47, so they never overlap the confirm button at
     * 49.
     */
    private static final int PREVIOUS_SLOT = 51;
    private static final int NEXT_SLOT = 52;
    private static final int BACK_SLOT = 53;
    private static final int TRAINER_ADD_SLOT = 46;
    private static final int TRAINER_CONFIRM_SLOT = 49;

    /**
     * Holds display stacks only. It is rebuilt from the pool listings for every new instance and
     * never written back to the pools.
     */
    private final Container container;
    private final ServerPlayer player;
    private final View view;
    private final int page;
    /**
     * Only the trainer pool and builder views read the tier and boss flag, and every open() into
     * those views passes both. Other views carry null here.
     */
    private final Integer selectedTier;
    private final Boolean selectedBossPool;
    /**
     * The builder's picks, in click order, at most three. Ids stay here even if they later vanish
     * from the pool listing.
     */
    private final List<String> selectedPokemonIds;
    /**
     * Cleared by any click, so closing this instance after a click plays no sound. A fresh
     * instance starts with it set again.
     */
    private boolean playCloseSound = true;

    /**
     * Entry point: the main directory on page 0, with no tier and no selection.
     */
    public BattleFactoryPoolManageMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, View.DIRECTORY, 0, null, null, List.of());
    }

    private BattleFactoryPoolManageMenu(
            int containerId,
            Inventory inventory,
            View view,
            int page,
            Integer selectedTier,
            Boolean selectedBossPool,
            List<String> selectedPokemonIds
    ) {
        // The generic 9x6 menu type matches the 54-slot container and the slot layout added below.
        super(MenuType.GENERIC_9x6, containerId);
        this.container = new SimpleContainer(CONTAINER_SIZE);
        // Pool data is read through the player's server, so the owner is kept as a ServerPlayer.
        this.player = (ServerPlayer) inventory.player;
        this.view = view;
        // Negative pages become 0. A page past the end is not clamped: its start index passes the
        // list size, so the grid loop simply draws nothing.
        this.page = Math.max(0, page);
        this.selectedTier = selectedTier;
        this.selectedBossPool = selectedBossPool;
        // A copy, so this instance's selection cannot change under it. toggleBuilderSelection
        // builds a new list for the next instance instead.
        this.selectedPokemonIds = List.copyOf(selectedPokemonIds);

        // The contents are filled before the slots are added, so the slots show the finished
        // items.
        buildContents();
        addChestSlots();
        addPlayerInventory(inventory);
    }

    private void buildContents() {
        // The background goes in first, so every slot the view leaves unset shows a glass pane.
        fillBackground();
        switch (view) {
            case DIRECTORY -> buildDirectory();
            case RENTAL_POOL -> buildRentalPool();
            case POKEMON_POOL -> buildPokemonPool();
            case TRAINER_DIRECTORY -> buildTrainerDirectory();
            case TRAINER_POOL -> buildTrainerPool();
            case TRAINER_BUILDER -> buildTrainerBuilder();
        }
    }

    private void buildDirectory() {
        // Slots 11, 13 and 15 are the three buttons that handleDirectoryClick checks for.
        container.setItem(11, namedItem(new ItemStack(Items.EMERALD), Component.literal("スターターレンタルプール").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), List.of(
                Component.literal("開始時にプレイヤーへ提示されるポケモンです。").withStyle(ChatFormatting.GRAY),
                Component.literal("中で現在の手持ちポケモンをクリックすると追加できます。").withStyle(ChatFormatting.YELLOW)
        )));
        container.setItem(13, namedItem(new ItemStack(Items.BOOK), Component.literal("ポケモンプール").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), List.of(
                Component.literal("トレーナーパーティが参照する共有プールです。").withStyle(ChatFormatting.GRAY),
                Component.literal("中で現在の手持ちポケモンをクリックすると追加できます。").withStyle(ChatFormatting.YELLOW)
        )));
        container.setItem(15, namedItem(new ItemStack(Items.PLAYER_HEAD), Component.literal("トレーナーパーティ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), List.of(
                Component.literal("ポケモンプールIDからトレーナーパーティを作成します。").withStyle(ChatFormatting.GRAY),
                Component.literal("バトルファクトリーでは手持ちの直接追加は無効です。").withStyle(ChatFormatting.RED)
        )));
    }

    private void buildRentalPool() {
        // Page p shows rows p*24 to p*24+23. For example, with 30 entries, page 1 runs from start
        // 24 to end 30, so six items land on grid positions 0 to 5, which are slots 10 to 15.
        List<BattleFactoryRentalPool.RentalEntryView> rows = BattleFactoryRentalPool.listEntries(player.getServer().getResourceManager());
        int start = page * POOL_GRID_SIZE;
        int end = Math.min(rows.size(), start + POOL_GRID_SIZE);
        for (int index = start; index < end; index++) {
            BattleFactoryRentalPool.RentalEntryView row = rows.get(index);
            renderPokemonPoolItem(poolGridSlot(index - start), row.configEntry(), row.id(), row.entry(), true);
        }
        renderPartyAddBar(true);
        renderPageControls(rows.size());
    }

    private void buildPokemonPool() {
        List<BattleFactoryPokemonPool.PoolEntryView> rows = BattleFactoryPokemonPool.listEntries(player.getServer().getResourceManager());
        int start = page * POOL_GRID_SIZE;
        int end = Math.min(rows.size(), start + POOL_GRID_SIZE);
        for (int index = start; index < end; index++) {
            BattleFactoryPokemonPool.PoolEntryView row = rows.get(index);
            // Shared pool entries are turned into rental entries with the same argument the
            // builder view uses, so one preview path can draw both pools. The final flag marks the
            // item as belonging to the shared pool rather than the rental pool.
            renderPokemonPoolItem(poolGridSlot(index - start), row.configEntry(), row.entry().id(), row.entry().toRentalEntry(50), false);
        }
        renderPartyAddBar(false);
        renderPageControls(rows.size());
    }

    /**
     * The config flag sets both the colour and the hint about whether a click deletes the entry.
     * Deletion itself is checked again in deletePoolEntry.
     */
    private void renderPokemonPoolItem(int slot, boolean configEntry, String id, BattleFactoryRentalEntry entry, boolean rentalPool) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("プールID: " + id).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("出典: " + (configEntry ? "設定" : "同梱")).withStyle(configEntry ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("プール: " + (rentalPool ? "スターターレンタル" : "ポケモン")).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.empty());
        lore.add(configEntry
                ? Component.literal("クリックでこの設定エントリーを削除します。").withStyle(ChatFormatting.RED)
                : Component.literal("同梱エントリーはここでは削除できません。").withStyle(ChatFormatting.DARK_GRAY));
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        // namedItem replaces the LORE component, so the preview's own lore is copied in after a
        // blank line to keep it visible.
        ItemLore existingLore = stack.get(DataComponents.LORE);
        if (existingLore != null) {
            lore.add(Component.empty());
            lore.addAll(existingLore.lines());
        }
        container.setItem(slot, namedItem(stack, Component.literal(id).withStyle(configEntry ? ChatFormatting.GREEN : ChatFormatting.AQUA, ChatFormatting.BOLD), lore));
    }

    private void renderPartyAddBar(boolean rentalPool) {
        // The party is captured fresh each build, and only the first six members get slots (45
        // onward).
        List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(player);
        for (int index = 0; index < Math.min(ROWS, party.size()); index++) {
            BattleFactoryRentalEntry entry = party.get(index);
            List<Component> lore = new ArrayList<>();
            lore.add(Component.literal("手持ち枠: " + (index + 1)).withStyle(ChatFormatting.GRAY));
            lore.add(Component.literal("クリックでこのポケモンを" + (rentalPool ? "スターターレンタルプール" : "ポケモンプール") + "へ追加します。").withStyle(ChatFormatting.AQUA));
            // The preview is built once to read its lore and again as the shown stack. namedItem
            // then gives that stack the combined lore.
            ItemLore existing = ConfiguredPokemonFactory.createPreviewStack(entry).get(DataComponents.LORE);
            if (existing != null) {
                lore.addAll(existing.lines());
            }
            container.setItem(45 + index, namedItem(ConfiguredPokemonFactory.createPreviewStack(entry), Component.literal("追加: " + entry.species()).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), lore));
        }
        container.setItem(BACK_SLOT, namedItem(new ItemStack(Items.ARROW), Component.literal("戻る").withStyle(ChatFormatting.YELLOW), List.of(
                Component.literal("バトルファクトリー プールマネージャーへ戻ります。").withStyle(ChatFormatting.GRAY)
        )));
    }
    private void renderPageControls(int totalRows) {
        // The last page index is (rows - 1) / page size, floored at 0. For example, 24 rows with
        // size 24 give 0 (one page), 25 rows give 1, and 0 rows give 0.
        int maxPage = Math.max(0, (totalRows - 1) / pageSize());
        // Both arrows are always placed, and their colour only hints whether they work.
        // handlePagedBackClick checks the page bounds again on click.
        container.setItem(PREVIOUS_SLOT, namedItem(new ItemStack(Items.ARROW), Component.literal("前のページ").withStyle(page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY), List.of(
                Component.literal("ページ " + (page + 1) + " / " + (maxPage + 1)).withStyle(ChatFormatting.GRAY)
        )));
        container.setItem(NEXT_SLOT, namedItem(new ItemStack(Items.ARROW), Component.literal("次のページ").withStyle(page < maxPage ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY), List.of(
                Component.literal("ページ " + (page + 1) + " / " + (maxPage + 1)).withStyle(ChatFormatting.GRAY)
        )));
    }

    private void buildTrainerDirectory() {
        // Tier n uses row n, with the normal pool at column 3 and the boss pool at column 5. That
        // gives slots 12/14, 21/23 and 30/32, the same math handleTrainerDirectoryClick uses.
        for (int tier = 1; tier <= 3; tier++) {
            int row = tier; // tier 1..3 on rows 1..3
            container.setItem(row * 9 + 3, trainerDirectoryItem(tier, false));
            container.setItem(row * 9 + 5, trainerDirectoryItem(tier, true));
        }
        container.setItem(BACK_SLOT, namedItem(new ItemStack(Items.ARROW), Component.literal("戻る").withStyle(ChatFormatting.YELLOW), List.of(
                Component.literal("バトルファクトリー プールマネージャーへ戻ります。").withStyle(ChatFormatting.GRAY)
        )));
    }

    private ItemStack trainerDirectoryItem(int tier, boolean bossPool) {
        // Counts the listed parties that match both the tier and the boss flag. The listing is
        // reloaded on each call, so one directory build lists six times.
        long count = BattleFactoryTrainerPools.listPoolEntries(player.getServer().getResourceManager()).stream()
                .filter(row -> row.tier() == tier && row.bossPool() == bossPool)
                .count();
        return namedItem(new ItemStack(bossPool ? Items.NETHER_STAR : Items.LIME_CONCRETE), Component.literal("ティア " + tier + " " + poolName(bossPool)).withStyle(bossPool ? ChatFormatting.GOLD : ChatFormatting.GREEN, ChatFormatting.BOLD), List.of(
                Component.literal("パーティ数: " + count).withStyle(ChatFormatting.GRAY),
                Component.literal("クリックでトレーナーパーティを確認または追加します。").withStyle(ChatFormatting.AQUA)
        ));
    }

    private void buildTrainerPool() {
        // The same tier and boss filter as deleteTrainerParty and handlePagedBackClick, so the row
        // positions shown here match the indices those methods use.
        List<BattleFactoryTrainerPools.PoolEntryView> rows = BattleFactoryTrainerPools.listPoolEntries(player.getServer().getResourceManager()).stream()
                .filter(row -> row.tier() == selectedTier && row.bossPool() == selectedBossPool)
                .toList();
        // Five parties per page. For example, page 2 shows filtered entries 10 to 14 on rows 0 to
        // 4.
        int start = page * VISIBLE_ROWS;
        int end = Math.min(rows.size(), start + VISIBLE_ROWS);
        for (int index = start; index < end; index++) {
            renderTrainerPartyRow(index - start, rows.get(index));
        }
        // In this view, slot 45 returns to the trainer directory, while the bottom-right back
        // slot, handled by handlePagedBackClick, goes to the main directory.
        container.setItem(45, namedItem(new ItemStack(Items.ARROW), Component.literal("戻る").withStyle(ChatFormatting.YELLOW), List.of()));
        container.setItem(TRAINER_ADD_SLOT, namedItem(new ItemStack(Items.LIME_CONCRETE), Component.literal("トレーナーパーティを作成").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), List.of(
                Component.literal("ポケモンプールから3体選択します。").withStyle(ChatFormatting.GRAY)
        )));
        renderPageControls(rows.size());
    }

    /**
     * Column 0 of the row holds the header item, which is the only click target for deletion.
     * Columns 1 to 3 show up to three members.
     */
    private void renderTrainerPartyRow(int row, BattleFactoryTrainerPools.PoolEntryView view) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("ティア: " + view.tier()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("プール: " + poolName(view.bossPool())).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("出典: " + (view.configEntry() ? "設定" : "同梱")).withStyle(view.configEntry() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        lore.add(Component.empty());
        lore.add(view.configEntry()
                ? Component.literal("クリックでこの設定トレーナーパーティを削除します。").withStyle(ChatFormatting.RED)
                : Component.literal("同梱エントリーはここでは削除できません。").withStyle(ChatFormatting.DARK_GRAY));
        // The label number comes from the entry's own index plus one, not from its place on the
        // page.
        container.setItem(row * 9, namedItem(new ItemStack(view.bossPool() ? Items.NETHER_STAR : Items.PAPER), Component.literal(poolName(view.bossPool()) + " #" + (view.index() + 1)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), lore));
        for (int index = 0; index < Math.min(3, view.members().size()); index++) {
            container.setItem(row * 9 + 1 + index, pokemonItem(view.members().get(index), List.of()));
        }
    }

    private void buildTrainerBuilder() {
        // The builder reuses the 24-slot grid over the shared pool. Entries in the selection are
        // tinted green and marked in their lore.
        List<BattleFactoryPokemonPool.PoolEntryView> rows = BattleFactoryPokemonPool.listEntries(player.getServer().getResourceManager());
        int start = page * POOL_GRID_SIZE;
        int end = Math.min(rows.size(), start + POOL_GRID_SIZE);
        for (int index = start; index < end; index++) {
            BattleFactoryPokemonPool.PoolEntryView row = rows.get(index);
            boolean selected = selectedPokemonIds.contains(row.entry().id());
            List<Component> lore = new ArrayList<>();
            lore.add(Component.literal("プールID: " + row.entry().id()).withStyle(ChatFormatting.GRAY));
            lore.add(Component.literal("クリックで選択" + (selected ? "から外します。" : "に追加します。")).withStyle(ChatFormatting.YELLOW));
            lore.add(Component.literal("選択数: " + selectedPokemonIds.size() + " / 3").withStyle(ChatFormatting.GRAY));
            if (selected) {
                lore.add(Component.literal("このトレーナーパーティに選択中です。").withStyle(ChatFormatting.GREEN));
            }
            ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(row.entry().toRentalEntry(50));
            ItemLore existingLore = stack.get(DataComponents.LORE);
            if (existingLore != null) {
                lore.add(Component.empty());
                lore.addAll(existingLore.lines());
            }
            container.setItem(poolGridSlot(index - start), namedItem(stack, Component.literal(row.entry().id()).withStyle(selected ? ChatFormatting.GREEN : ChatFormatting.AQUA, ChatFormatting.BOLD), lore));
        }
        // The selection is resolved against the current listing. An id that is no longer listed
        // shows as a barrier but stays selected.
        for (int index = 0; index < selectedPokemonIds.size(); index++) {
            BattleFactoryPokemonPool.PoolEntry selectedEntry = findPokemonPoolEntry(rows, selectedPokemonIds.get(index));
            if (selectedEntry == null) {
                container.setItem(45 + index, namedItem(new ItemStack(Items.BARRIER), Component.literal((index + 1) + ". " + selectedPokemonIds.get(index)).withStyle(ChatFormatting.RED, ChatFormatting.BOLD), List.of(
                        Component.literal("選択中のプールエントリーが見つかりません。").withStyle(ChatFormatting.RED)
                )));
            } else {
                container.setItem(45 + index, pokemonItem(selectedEntry.toRentalEntry(50), List.of(
                        Component.literal((index + 1) + ". 選択中のトレーナーパーティメンバー").withStyle(ChatFormatting.GREEN),
                        Component.literal("プールID: " + selectedPokemonIds.get(index)).withStyle(ChatFormatting.GRAY)
                )));
            }
        }

        // The confirm button is always shown, and it looks enabled only at exactly three picks.
        // confirmTrainerParty enforces the count on its own.
        container.setItem(TRAINER_CONFIRM_SLOT, namedItem(new ItemStack(selectedPokemonIds.size() == 3 ? Items.EMERALD_BLOCK : Items.BARRIER), Component.literal("トレーナーパーティを確定").withStyle(selectedPokemonIds.size() == 3 ? ChatFormatting.GREEN : ChatFormatting.RED, ChatFormatting.BOLD), List.of(
                Component.literal("追加先: ティア " + selectedTier + " " + poolName(selectedBossPool)).withStyle(ChatFormatting.GRAY),
                Component.literal("選択数: " + selectedPokemonIds.size() + " / 3").withStyle(selectedPokemonIds.size() == 3 ? ChatFormatting.GREEN : ChatFormatting.RED)
        )));
        renderPageControls(rows.size());
        container.setItem(BACK_SLOT, namedItem(new ItemStack(Items.ARROW), Component.literal("戻る").withStyle(ChatFormatting.YELLOW), List.of()));
    }

    /**
     * Any extra lore comes first, followed by the preview's lore. The name comes from the
     * factory's display label.
     */
    private ItemStack pokemonItem(BattleFactoryRentalEntry entry, List<Component> extraLore) {
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        List<Component> lore = new ArrayList<>(extraLore);
        ItemLore existingLore = stack.get(DataComponents.LORE);
        if (existingLore != null) {
            lore.addAll(existingLore.lines());
        }
        return namedItem(stack, ConfiguredPokemonFactory.createDisplayLabel(entry), lore);
    }

    /**
     * A linear scan that returns the first entry with a matching id, or null if no entry matches.
     */
    private BattleFactoryPokemonPool.PoolEntry findPokemonPoolEntry(List<BattleFactoryPokemonPool.PoolEntryView> entries, String id) {
        for (BattleFactoryPokemonPool.PoolEntryView entry : entries) {
            if (entry.entry().id().equals(id)) {
                return entry.entry();
            }
        }
        return null;
    }
    /**
     * The party is captured again at click time, so the index refers to the current party. A click
     * on an empty bar slot, past the party size, does nothing.
     */
    private void addPartyPokemonToPool(int partyIndex, boolean rentalPool) {
        try {
            List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(player);
            if (partyIndex < 0 || partyIndex >= party.size()) {
                return;
            }
            if (rentalPool) {
                BattleFactoryRentalPool.addConfigEntry(player.getServer().getResourceManager(), party.get(partyIndex));
                player.sendSystemMessage(Component.literal(party.get(partyIndex).species() + " をバトルファクトリーのスターターレンタルプールへ追加しました。"));
            } else {
                // For the shared pool, the message reports the id returned for the stored entry.
                // The rental branch reports the species instead.
                BattleFactoryPokemonPool.PoolEntry entry = BattleFactoryPokemonPool.addConfigEntry(player.getServer().getResourceManager(), party.get(partyIndex));
                player.sendSystemMessage(Component.literal(entry.id() + " をバトルファクトリーのポケモンプールへ追加しました。"));
            }
            // Reopening redraws the grid so the new entry appears. If anything above throws, only
            // the chat message is sent and this menu stays open.
            open(view, page, selectedTier, selectedBossPool, selectedPokemonIds);
        } catch (Exception exception) {
            player.sendSystemMessage(Component.literal("ポケモンの追加に失敗しました: " + exception.getMessage()));
        }
    }

    /**
     * rowIndex is an index into the full listing (page × 24 + grid position), resolved against a
     * fresh listing. An index past its end is ignored.
     */
    private void deletePoolEntry(int rowIndex) {
        try {
            if (view == View.RENTAL_POOL) {
                List<BattleFactoryRentalPool.RentalEntryView> rows = BattleFactoryRentalPool.listEntries(player.getServer().getResourceManager());
                if (rowIndex < rows.size()) {
                    BattleFactoryRentalPool.RentalEntryView row = rows.get(rowIndex);
                    if (!row.configEntry()) {
                        player.sendSystemMessage(Component.literal("同梱レンタルエントリーはマネージャーから削除できません。"));
                    } else {
                        // Removal uses the entry's own index from the listing, not its place on
                        // the page.
                        BattleFactoryRentalPool.removeConfigEntry(row.index());
                        player.sendSystemMessage(Component.literal("設定レンタルエントリーを削除しました。"));
                    }
                }
            } else if (view == View.POKEMON_POOL) {
                List<BattleFactoryPokemonPool.PoolEntryView> rows = BattleFactoryPokemonPool.listEntries(player.getServer().getResourceManager());
                if (rowIndex < rows.size()) {
                    BattleFactoryPokemonPool.PoolEntryView row = rows.get(rowIndex);
                    if (!row.configEntry()) {
                        player.sendSystemMessage(Component.literal("同梱ポケモンプールエントリーはマネージャーから削除できません。"));
                    } else if (BattleFactoryTrainerPools.referencesConfigPokemonId(player.getServer().getResourceManager(), row.entry().id())) {
                        player.sendSystemMessage(Component.literal(row.entry().id() + " は設定トレーナーパーティから参照されているため削除できません。"));
                    } else {
                        BattleFactoryPokemonPool.removeConfigEntry(row.index());
                        player.sendSystemMessage(Component.literal("設定ポケモンプールエントリーを削除しました。"));
                    }
                }
            }
            // Reopens after every path that does not throw, including refusals, so the grid
            // reflects the current pools.
            open(view, page, selectedTier, selectedBossPool, selectedPokemonIds);
        } catch (Exception exception) {
            player.sendSystemMessage(Component.literal("エントリーの削除に失敗しました: " + exception.getMessage()));
        }
    }

    private void deleteTrainerParty(int rowIndex) {
        // Uses the same filter as buildTrainerPool so that rowIndex points at the party that was
        // clicked. This method has no exception handling of its own.
        List<BattleFactoryTrainerPools.PoolEntryView> rows = BattleFactoryTrainerPools.listPoolEntries(player.getServer().getResourceManager()).stream()
                .filter(row -> row.tier() == selectedTier && row.bossPool() == selectedBossPool)
                .toList();
        if (rowIndex >= rows.size()) {
            return;
        }
        BattleFactoryTrainerPools.PoolEntryView row = rows.get(rowIndex);
        if (!row.configEntry()) {
            player.sendSystemMessage(Component.literal("同梱トレーナーパーティはマネージャーから削除できません。"));
            return;
        }
        // Removal is keyed by tier, boss flag and the entry's own index. The boolean it returns
        // picks the message.
        boolean removed = BattleFactoryTrainerPools.removeConfigParty(row.tier(), row.bossPool(), row.index());
        player.sendSystemMessage(Component.literal(removed ? "設定トレーナーパーティを削除しました。" : "設定トレーナーパーティの削除に失敗しました。"));
        open(view, page, selectedTier, selectedBossPool, selectedPokemonIds);
    }

    private void toggleBuilderSelection(int rowIndex) {
        List<BattleFactoryPokemonPool.PoolEntryView> rows = BattleFactoryPokemonPool.listEntries(player.getServer().getResourceManager());
        if (rowIndex >= rows.size()) {
            return;
        }
        String id = rows.get(rowIndex).entry().id();
        // Remove the id if it is picked, add it if fewer than three are picked, and otherwise
        // refuse. The menu reopens on the same page either way.
        List<String> next = new ArrayList<>(selectedPokemonIds);
        if (next.contains(id)) {
            next.remove(id);
        } else if (next.size() < 3) {
            next.add(id);
        } else {
            player.sendSystemMessage(Component.literal("ポケモンはちょうど3体選択してください。追加する前に1体選択解除してください。"));
        }
        open(View.TRAINER_BUILDER, page, selectedTier, selectedBossPool, next);
    }

    private void confirmTrainerParty() {
        // Exactly three picks are needed, which matches the slot 45 to 47 layout and the check on
        // the confirm button.
        if (selectedPokemonIds.size() != 3) {
            player.sendSystemMessage(Component.literal("先にプールからポケモンをちょうど3体選択してください。"));
            return;
        }
        // The count that comes back is shown to the player as the number of config entries.
        int count = BattleFactoryTrainerPools.addConfigPartyIds(player.getServer().getResourceManager(), selectedTier, selectedBossPool, selectedPokemonIds);
        player.sendSystemMessage(Component.literal("バトルファクトリー ティア " + selectedTier + " " + poolName(selectedBossPool) + "にトレーナーパーティを追加しました。設定エントリー数: " + count));
        // After saving, the menu returns to the target pool's first page with the selection
        // cleared.
        open(View.TRAINER_POOL, 0, selectedTier, selectedBossPool, List.of());
    }

    /**
     * Closing first calls removed() on this instance. The provider then builds a new instance from
     * the captured target state, under a fixed title.
     */
    private void open(View targetView, int targetPage, Integer tier, Boolean bossPool, List<String> selectedIds) {
        player.closeContainer();
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new BattleFactoryPoolManageMenu(id, inventory, targetView, targetPage, tier, bossPool, selectedIds),
                Component.literal("バトルファクトリー プールマネージャー")
        ));
    }

    private String poolName(boolean bossPool) {
        return bossPool ? "ボス" : "通常";
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickedPlayer) {
        // Only server-side clicks act. super.clicked is never called, so no click moves items, and
        // slots in the player's inventory (54 and up) match no handler.
        if (!(clickedPlayer instanceof ServerPlayer)) {
            return;
        }

        // Cleared before dispatch, so the close inside open() stays silent even when the handler
        // then reopens the menu.
        playCloseSound = false;
        switch (view) {
            case DIRECTORY -> handleDirectoryClick(slotId);
            case RENTAL_POOL, POKEMON_POOL -> handlePokemonPoolClick(slotId);
            case TRAINER_DIRECTORY -> handleTrainerDirectoryClick(slotId);
            case TRAINER_POOL -> handleTrainerPoolClick(slotId);
            case TRAINER_BUILDER -> handleTrainerBuilderClick(slotId);
        }
    }

    private void handleDirectoryClick(int slotId) {
        if (slotId == 11) {
            open(View.RENTAL_POOL, 0, null, null, List.of());
        } else if (slotId == 13) {
            open(View.POKEMON_POOL, 0, null, null, List.of());
        } else if (slotId == 15) {
            open(View.TRAINER_DIRECTORY, 0, null, null, List.of());
        }
    }

    private void handlePokemonPoolClick(int slotId) {
        // A grid click deletes the entry at page × 24 + grid index. For example, on page 1, slot
        // 19 (row 2, column 1) is grid index 6, which is entry 30.
        int gridIndex = poolGridIndex(slotId);
        if (gridIndex >= 0) {
            deletePoolEntry(page * POOL_GRID_SIZE + gridIndex);
            return;
        }
        // Slots 45 to 50 map to party indices 0 to 5, which is the add bar laid out by
        // renderPartyAddBar.
        if (slotId >= 45 && slotId <= 50) {
            addPartyPokemonToPool(slotId - 45, view == View.RENTAL_POOL);
            return;
        }
        handlePagedBackClick(slotId);
    }

    private void handleTrainerDirectoryClick(int slotId) {
        if (slotId == BACK_SLOT) {
            open(View.DIRECTORY, 0, null, null, List.of());
            return;
        }
        // Uses the same row and column math as buildTrainerDirectory. Column 3 opens the normal
        // pool and column 5 opens the boss pool, both on page 0.
        for (int tier = 1; tier <= 3; tier++) {
            int row = tier;
            if (slotId == row * 9 + 3) {
                open(View.TRAINER_POOL, 0, tier, false, List.of());
                return;
            }
            if (slotId == row * 9 + 5) {
                open(View.TRAINER_POOL, 0, tier, true, List.of());
                return;
            }
        }
    }

    private void handleTrainerPoolClick(int slotId) {
        // Only column 0 of rows 0 to 4 deletes: slots 0, 9, 18, 27 and 36. For example, slot 27 on
        // page 2 targets filtered party 2*5 + 3 = 13.
        if (slotId >= 0 && slotId < 45 && slotId % 9 == 0) {
            deleteTrainerParty(page * VISIBLE_ROWS + slotId / 9);
            return;
        }
        if (slotId == 45) {
            open(View.TRAINER_DIRECTORY, 0, null, null, List.of());
        } else if (slotId == TRAINER_ADD_SLOT) {
            open(View.TRAINER_BUILDER, 0, selectedTier, selectedBossPool, List.of());
        } else {
            handlePagedBackClick(slotId);
        }
    }

    private void handleTrainerBuilderClick(int slotId) {
        int gridIndex = poolGridIndex(slotId);
        // A grid click toggles the entry at page × 24 + grid index in the selection.
        if (gridIndex >= 0) {
            toggleBuilderSelection(page * POOL_GRID_SIZE + gridIndex);
            return;
        }
        if (slotId == TRAINER_CONFIRM_SLOT) {
            confirmTrainerParty();
        } else if (slotId == BACK_SLOT) {
            open(View.TRAINER_POOL, 0, selectedTier, selectedBossPool, List.of());
        } else {
            handlePagedBackClick(slotId);
        }
    }

    private void handlePagedBackClick(int slotId) {
        // The row count is recomputed from a fresh listing, with the same filters the build step
        // used, to bound the next-page button. Views not routed here count as zero.
        int rowCount = switch (view) {
            case RENTAL_POOL -> BattleFactoryRentalPool.listEntries(player.getServer().getResourceManager()).size();
            case POKEMON_POOL -> BattleFactoryPokemonPool.listEntries(player.getServer().getResourceManager()).size();
            case TRAINER_POOL -> (int) BattleFactoryTrainerPools.listPoolEntries(player.getServer().getResourceManager()).stream()
                    .filter(row -> row.tier() == selectedTier && row.bossPool() == selectedBossPool)
                    .count();
            case TRAINER_BUILDER -> BattleFactoryPokemonPool.listEntries(player.getServer().getResourceManager()).size();
            default -> 0;
        };
        // The same last-page math as renderPageControls, so the arrows and the clicks agree.
        int maxPage = Math.max(0, (rowCount - 1) / pageSize());
        if (slotId == PREVIOUS_SLOT && page > 0) {
            open(view, page - 1, selectedTier, selectedBossPool, selectedPokemonIds);
        } else if (slotId == NEXT_SLOT && page < maxPage) {
            open(view, page + 1, selectedTier, selectedBossPool, selectedPokemonIds);
        } else if (slotId == BACK_SLOT) {
            open(View.DIRECTORY, 0, null, null, List.of());
        }
    }

    private int pageSize() {
        // The grid views page by 24 and the trainer pool pages by 5. The directory views never
        // page.
        return switch (view) {
            case RENTAL_POOL, POKEMON_POOL, TRAINER_BUILDER -> POOL_GRID_SIZE;
            default -> VISIBLE_ROWS;
        };
    }

    /**
     * Turns a position on the page into a slot. For example, position 7 gives row 1 + 7/6 = 2 and
     * column 1 + 7%6 = 2, which is slot 20.
     */
    private int poolGridSlot(int visibleIndex) {
        int columns = POOL_GRID_LAST_COLUMN - POOL_GRID_FIRST_COLUMN + 1;
        int row = POOL_GRID_FIRST_ROW + visibleIndex / columns;
        int column = POOL_GRID_FIRST_COLUMN + visibleIndex % columns;
        return row * 9 + column;
    }

    /**
     * The inverse of poolGridSlot: slot 20 gives (2-1)*6 + (2-1) = 7. It returns -1 outside rows 1
     * to 4 and columns 1 to 6, which includes negative ids and player slots.
     */
    private int poolGridIndex(int slotId) {
        int row = slotId / 9;
        int column = slotId % 9;
        if (row < POOL_GRID_FIRST_ROW || row > POOL_GRID_LAST_ROW
                || column < POOL_GRID_FIRST_COLUMN || column > POOL_GRID_LAST_COLUMN) {
            return -1;
        }
        int columns = POOL_GRID_LAST_COLUMN - POOL_GRID_FIRST_COLUMN + 1;
        return (row - POOL_GRID_FIRST_ROW) * columns + (column - POOL_GRID_FIRST_COLUMN);
    }

    private void fillBackground() {
        ItemStack filler = namedItem(new ItemStack(Items.GRAY_STAINED_GLASS_PANE), Component.empty(), List.of());
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            // Each slot gets its own copy, so the background stacks are separate objects.
            container.setItem(slot, filler.copy());
        }
    }

    /**
     * Changes the given stack in place and returns it. An empty lore list leaves any existing lore
     * as it was.
     */
    private ItemStack namedItem(ItemStack stack, Component name, List<Component> lore) {
        stack.set(DataComponents.CUSTOM_NAME, name);
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        return stack;
    }

    private void addChestSlots() {
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < 9; column++) {
                // Chest slots refuse pickup, and the coordinates follow the usual 18-pixel grid
                // for this screen.
                addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return false;
                    }
                });
            }
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9 to 35 fill three rows, and the hotbar (0 to 8) sits
                // below them.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 198));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
        if (playCloseSound && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.serverLevel().playSound(
                    null,
                    serverPlayer.blockPosition(),
                    SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.PLAYERS,
                    0.7f,
                    0.85f
            );
        }
    }

    /**
     * One value for each screen, which buildContents and clicked both switch on.
     */
    private enum View {
        DIRECTORY,
        RENTAL_POOL,
        POKEMON_POOL,
        TRAINER_DIRECTORY,
        TRAINER_POOL,
        TRAINER_BUILDER
    }
}
