/*
 * A server-side 9x6 chest menu for browsing and editing the trainer party pools of two facilities.
 * With no tier and pool chosen, it shows a directory of tiers 1-3, each split into a normal and a
 * boss pool. Picking one reopens the menu filtered to that pool, five parties per page, each shown
 * as a detail item followed by up to three Pokémon previews. Every navigation, add or delete
 * closes the current menu and opens a new instance with the new tier, pool and page, so each
 * instance's state is fixed once it is constructed.
 */
package jp.fenvinia.cobblemonbattleplus.gui;

import java.util.ArrayList;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryTrainerPools;
import jp.fenvinia.cobblemonbattleplus.battletower.data.BattleTowerTrainerPools;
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

/**
 * Chest slots are numbered row by row from 0 to 53. The sixth row (45-53) holds the controls, and
 * in pool view the top five rows (0-44) hold one party each.
 */
public final class FacilityPoolManageMenu extends AbstractContainerMenu {
    private static final int ROWS = 6;
    /**
     * 6 rows of 9 gives 54 slots, matching the GENERIC_9x6 menu type passed to the super
     * constructor.
     */
    private static final int CONTAINER_SIZE = ROWS * 9;
    /**
     * Five party rows fill slots 0-44, which keeps them clear of the control row that starts at
     * BACK_SLOT.
     */
    private static final int PARTY_ROWS = 5;
    private static final int DETAIL_COLUMN = 0;
    private static final int FIRST_POKEMON_COLUMN = 1;
    /**
     * Only the first three members of a party are drawn, in columns 1-3; columns 4-8 of a party
     * row keep the background filler.
     */
    private static final int POKEMON_COLUMNS = 3;
    /**
     * 45 is column 0 of the sixth row (5 * 9). Slots 48, 49 and 50 are its centre and 53 is its
     * last column.
     */
    private static final int BACK_SLOT = 45;
    private static final int PREVIOUS_SLOT = 48;
    private static final int ADD_SLOT = 49;
    private static final int NEXT_SLOT = 50;
    private static final int INFO_SLOT = 53;

    private final Container container;
    private final ServerPlayer player;
    private final Facility facility;
    private final int page;
    /**
     * selectedTier and selectedBossPool are either both null (directory view, from the public
     * constructor) or both set (pool view, from openPool).
     */
    private final Integer selectedTier;
    private final Boolean selectedBossPool;
    private final List<PoolRow> rows;
    /**
     * Cleared just before this menu is closed to open another, so that removed() skips the click
     * sound on internal navigation.
     */
    private boolean playCloseSound = true;

    public FacilityPoolManageMenu(int containerId, Inventory inventory, Facility facility) {
        this(containerId, inventory, facility, null, null, 0);
    }

    private FacilityPoolManageMenu(
            int containerId,
            Inventory inventory,
            Facility facility,
            Integer selectedTier,
            Boolean selectedBossPool,
            int page
    ) {
        super(MenuType.GENERIC_9x6, containerId);
        this.container = new SimpleContainer(CONTAINER_SIZE);
        // The cast requires the inventory to belong to a ServerPlayer; the player supplies the
        // server resource manager, the party to capture and the chat target for messages.
        this.player = (ServerPlayer) inventory.player;
        this.facility = facility;
        this.selectedTier = selectedTier;
        this.selectedBossPool = selectedBossPool;
        // A negative page is clamped to 0. A page past the end is kept, and buildPoolView then
        // draws no party rows for it.
        this.page = Math.max(0, page);
        // Rows must be loaded before buildContents, because the directory counts and the pool view
        // both read them.
        this.rows = loadRows();
        buildContents();
        // Chest slots are added first so that menu slot ids 0-53 equal container indices, which
        // clicked() relies on; the player inventory then takes ids 54-89.
        addChestSlots();
        addPlayerInventory(inventory);
    }

    private boolean poolSelected() {
        return selectedTier != null && selectedBossPool != null;
    }

    /**
     * Both facility stores are mapped into one row shape. Battle Factory entries have no boss
     * battle number, so that field is null for them.
     */
    private List<PoolRow> loadRows() {
        List<PoolRow> allRows = switch (facility) {
            case BATTLE_FACTORY -> BattleFactoryTrainerPools.listPoolEntries(player.getServer().getResourceManager()).stream()
                    .map(entry -> new PoolRow(entry.tier(), entry.bossPool(), null, entry.configEntry(), entry.index(), entry.members()))
                    .toList();
            case BATTLE_TOWER -> BattleTowerTrainerPools.listPoolEntries(player.getServer().getResourceManager()).stream()
                    .map(entry -> new PoolRow(entry.tier(), entry.bossPool(), entry.bossBattleNumber(), entry.configEntry(), entry.index(), entry.members()))
                    .toList();
        };
        // In directory view every row is kept, so directoryItem can count all tiers and pools from
        // the same list.
        if (!poolSelected()) {
            return allRows;
        }
        // Pool view keeps only rows whose tier and boss flag match the selection; the row order
        // from the store decides the paging order.
        return allRows.stream()
                .filter(row -> row.tier() == selectedTier && row.bossPool() == selectedBossPool)
                .toList();
    }

    private void buildContents() {
        fillBackground();
        if (!poolSelected()) {
            buildDirectoryView();
            return;
        }
        buildPoolView();
    }

    private void buildDirectoryView() {
        // Rows 1-3 hold tiers 1-3: normal pool in column 3, boss pool in column 5.
        for (int tier = 1; tier <= 3; tier++) {
            int row = tier;
            // For example, tier 2 puts its normal pool at slot 21 (2 * 9 + 3) and its boss pool at
            // slot 23.
            container.setItem(row * 9 + 3, directoryItem(tier, false));
            container.setItem(row * 9 + 5, directoryItem(tier, true));
        }
        container.setItem(INFO_SLOT, namedItem(
                new ItemStack(Items.BOOK),
                Component.literal(facility.label() + " プール")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                List.of(
                        Component.literal("先にティアとプールを選択してください。").withStyle(ChatFormatting.GRAY),
                        Component.literal("パーティの確認、追加、削除は各プール内で行います。").withStyle(ChatFormatting.YELLOW)
                )
        ));
    }

    private ItemStack directoryItem(int tier, boolean bossPool) {
        // Both counts come from the unfiltered row list; the number of bundled parties in a pool
        // is total minus config.
        long total = rows.stream().filter(row -> row.tier() == tier && row.bossPool() == bossPool).count();
        long config = rows.stream()
                .filter(row -> row.tier() == tier && row.bossPool() == bossPool && row.configEntry())
                .count();
        return namedItem(
                new ItemStack(bossPool ? Items.NETHER_STAR : Items.LIME_CONCRETE),
                Component.literal("ティア " + tier + " " + poolName(bossPool))
                        .withStyle(bossPool ? ChatFormatting.GOLD : ChatFormatting.GREEN, ChatFormatting.BOLD),
                List.of(
                        Component.literal("パーティ数: " + total).withStyle(ChatFormatting.GRAY),
                        Component.literal("設定エントリー: " + config).withStyle(ChatFormatting.GRAY),
                        Component.literal("クリックでこのプールを開きます。").withStyle(ChatFormatting.AQUA)
                )
        );
    }

    private void buildPoolView() {
        // With 12 rows on page 2, start is 10 and end is min(12, 15) = 12, so rows 10 and 11 are
        // drawn in screen rows 0 and 1.
        int start = page * PARTY_ROWS;
        int end = Math.min(rows.size(), start + PARTY_ROWS);
        for (int index = start; index < end; index++) {
            renderPoolRow(index - start, rows.get(index));
        }

        // For 12 rows, (12 - 1) / 5 = 2, giving 3 pages. For 0 rows, Java division of -1 by 5
        // truncates to 0, so the label still reads page 1 / 1.
        int maxPage = Math.max(0, (rows.size() - 1) / PARTY_ROWS);
        container.setItem(BACK_SLOT, namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("プール一覧へ戻る").withStyle(ChatFormatting.YELLOW),
                List.of(Component.literal("ティア/プール選択へ戻ります。").withStyle(ChatFormatting.GRAY))
        ));
        // Both page arrows are always placed and only greyed out at the ends; handlePoolClick
        // applies the real bounds.
        container.setItem(PREVIOUS_SLOT, namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("前のページ").withStyle(page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY),
                List.of(Component.literal("ページ " + (page + 1) + " / " + (maxPage + 1)).withStyle(ChatFormatting.GRAY))
        ));
        container.setItem(ADD_SLOT, addItem());
        container.setItem(NEXT_SLOT, namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("次のページ").withStyle(page < maxPage ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY),
                List.of(Component.literal("ページ " + (page + 1) + " / " + (maxPage + 1)).withStyle(ChatFormatting.GRAY))
        ));
        container.setItem(INFO_SLOT, namedItem(
                new ItemStack(Items.BOOK),
                Component.literal(facility.label() + " ティア " + selectedTier + " " + poolName(selectedBossPool))
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                List.of(
                        Component.literal("パーティ数: " + rows.size()).withStyle(ChatFormatting.GRAY),
                        Component.literal("左列のエントリーをクリックすると削除します。").withStyle(ChatFormatting.YELLOW),
                        Component.literal("初期同梱データは初回使用時に設定へコピーされます。").withStyle(ChatFormatting.DARK_GRAY)
                )
        ));
    }

    private void renderPoolRow(int row, PoolRow view) {
        container.setItem(row * 9 + DETAIL_COLUMN, detailItem(view));
        // Parties with fewer than three members leave the remaining Pokémon columns as filler.
        int count = Math.min(POKEMON_COLUMNS, view.members().size());
        for (int index = 0; index < count; index++) {
            // The Pokémon in party position index lands at slot row * 9 + 1 + index and is
            // labelled one-based.
            container.setItem(row * 9 + FIRST_POKEMON_COLUMN + index, pokemonItem(view, view.members().get(index), index + 1));
        }
    }

    private ItemStack detailItem(PoolRow view) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("ティア: " + view.tier()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("プール: " + poolName(view.bossPool())).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("出典: " + (view.configEntry() ? "設定" : "同梱")).withStyle(view.configEntry() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("ポケモン: " + view.members().size()).withStyle(ChatFormatting.GRAY));
        if (view.bossBattleNumber() != null) {
            lore.add(Component.literal("ボス戦番号: " + view.bossBattleNumber()).withStyle(ChatFormatting.DARK_GRAY));
        }
        lore.add(Component.empty());
        lore.add(view.configEntry()
                ? Component.literal("クリックでこの設定エントリーを削除します。").withStyle(ChatFormatting.RED)
                : Component.literal("同梱エントリーはここでは削除できません。").withStyle(ChatFormatting.DARK_GRAY));
        return namedItem(
                new ItemStack(view.bossPool() ? Items.NETHER_STAR : Items.PAPER),
                Component.literal(poolName(view.bossPool()) + " #" + (view.index() + 1))
                        .withStyle(view.bossPool() ? ChatFormatting.GOLD : ChatFormatting.GREEN, ChatFormatting.BOLD),
                lore
        );
    }

    private ItemStack pokemonItem(PoolRow view, BattleFactoryRentalEntry entry, int partyIndex) {
        // The preview stack keeps its own lore, which is appended below the tier and party-slot
        // header lines.
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("ティア " + view.tier() + " " + poolName(view.bossPool())).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("パーティ枠: " + partyIndex + " / " + view.members().size()).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.empty());
        ItemLore existingLore = stack.get(DataComponents.LORE);
        if (existingLore != null) {
            lore.addAll(existingLore.lines());
        }
        return namedItem(stack, ConfiguredPokemonFactory.createDisplayLabel(entry), lore);
    }

    private ItemStack addItem() {
        // The party is captured when the button is drawn, so the count shown can be stale by the
        // time of the click; addCurrentParty captures the party again.
        List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(player);
        return namedItem(
                new ItemStack(selectedBossPool ? Items.GOLD_INGOT : Items.LIME_CONCRETE),
                Component.literal("現在の手持ちを追加")
                        .withStyle(selectedBossPool ? ChatFormatting.GOLD : ChatFormatting.GREEN, ChatFormatting.BOLD),
                List.of(
                        Component.literal("追加先: ティア " + selectedTier + " " + poolName(selectedBossPool)).withStyle(ChatFormatting.GRAY),
                        Component.literal("現在の手持ち数: " + party.size()).withStyle(party.size() == 3 ? ChatFormatting.GREEN : ChatFormatting.RED),
                        Component.literal("クリックで現在の手持ちを追加します。").withStyle(ChatFormatting.AQUA)
                )
        );
    }

    private void addCurrentParty() {
        try {
            List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(player);
            // Exactly three Pokémon are required. Any other count only sends a message, and the
            // menu stays open as it is.
            if (party.size() != 3) {
                player.sendSystemMessage(Component.literal("ポケモンはちょうど3体必要です。現在の手持ち数: " + party.size()));
                return;
            }
            // The value returned by the store is reported to the player as the number of config
            // entries after the add.
            int count = switch (facility) {
                case BATTLE_FACTORY -> BattleFactoryTrainerPools.addConfigParty(player.getServer().getResourceManager(), selectedTier, selectedBossPool, party);
                case BATTLE_TOWER -> BattleTowerTrainerPools.addConfigParty(player.getServer().getResourceManager(), selectedTier, selectedBossPool, party);
            };
            player.sendSystemMessage(Component.literal(facility.label() + " ティア " + selectedTier + " " + poolName(selectedBossPool) + "プールに現在の手持ちを追加しました。設定エントリー数: " + count));
            // Reopening reloads the rows from the store, so the new party appears; the current
            // page is kept.
            openPool(selectedTier, selectedBossPool, page);
        } catch (Exception exception) {
            player.sendSystemMessage(Component.literal("パーティの追加に失敗しました: " + exception.getMessage()));
        }
    }

    private void deletePoolRow(PoolRow row) {
        // Bundled rows cannot be removed here; only rows from config entries are passed to the
        // store.
        if (!row.configEntry()) {
            player.sendSystemMessage(Component.literal("同梱プールエントリーはマネージャーから削除できません。"));
            return;
        }
        boolean removed = switch (facility) {
            case BATTLE_FACTORY -> BattleFactoryTrainerPools.removeConfigParty(row.tier(), row.bossPool(), row.index());
            // The Battle Tower store also takes the row's boss battle number, which Battle Factory
            // rows do not have.
            case BATTLE_TOWER -> BattleTowerTrainerPools.removeConfigParty(row.tier(), row.bossPool(), row.bossBattleNumber(), row.index());
        };
        player.sendSystemMessage(Component.literal(removed ? "設定プールエントリーを削除しました。" : "設定プールエントリーの削除に失敗しました。"));
        // The menu is reopened whether or not the removal succeeded. Because the page is kept,
        // deleting the only row on the last page reopens an empty page.
        openPool(selectedTier, selectedBossPool, page);
    }

    private void openDirectory() {
        // Closing first calls removed() on this menu; clearing playCloseSound here keeps that
        // close silent, as openPool does.
        playCloseSound = false;
        player.closeContainer();
        player.openMenu(new SimpleMenuProvider(
                (id, inv, ignored) -> new FacilityPoolManageMenu(id, inv, facility),
                Component.literal(facility.label() + " パーティプール")
        ));
    }

    private void openPool(int tier, boolean bossPool, int targetPage) {
        // Cleared here, not by the callers, so an add or delete that is refused without reopening
        // keeps the close sound.
        playCloseSound = false;
        player.closeContainer();
        player.openMenu(new SimpleMenuProvider(
                (id, inv, ignored) -> new FacilityPoolManageMenu(id, inv, facility, tier, bossPool, targetPage),
                Component.literal(facility.label() + " ティア " + tier + " " + poolName(bossPool))
        ));
    }

    private String poolName(boolean bossPool) {
        return bossPool ? "ボス" : "通常";
    }

    private void fillBackground() {
        // One named, lore-less pane is built and then copied into each slot, so no two slots share
        // a stack instance.
        ItemStack filler = namedItem(new ItemStack(Items.GRAY_STAINED_GLASS_PANE), Component.empty(), List.of());
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            container.setItem(slot, filler.copy());
        }
    }

    private ItemStack namedItem(ItemStack stack, Component name, List<Component> lore) {
        // Any existing custom name is replaced. Lore is set only when lines are given, so the
        // filler panes carry no lore.
        stack.set(DataComponents.CUSTOM_NAME, name);
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        return stack;
    }

    private void addChestSlots() {
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < 9; column++) {
                // Slots sit on an 18-pixel grid starting at (8, 18), matching the 9x6 chest
                // texture.
                addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPickup(Player player) {
                        // Pickup is refused as a second guard; clicked() already skips the default
                        // click handling.
                        return false;
                    }
                });
            }
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9-35 go in three rows from y 140, and the hotbar (0-8)
                // goes at y 198.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 198));
        }
    }

    // Clicks never reach the default handling, so no item can be moved in this menu.
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickedPlayer) {
        // Only the server acts on clicks; the menus it opens, and any changes, reach the client
        // through the usual menu sync.
        if (!(clickedPlayer instanceof ServerPlayer)) {
            return;
        }
        // The view is decided by whether a pool is selected, matching the layout chosen in
        // buildContents.
        if (!poolSelected()) {
            handleDirectoryClick(slotId);
            return;
        }
        handlePoolClick(slotId);
    }

    private void handleDirectoryClick(int slotId) {
        // The slot arithmetic mirrors buildDirectoryView: column 3 opens the normal pool and
        // column 5 opens the boss pool, starting at page 0.
        for (int tier = 1; tier <= 3; tier++) {
            int row = tier;
            if (slotId == row * 9 + 3) {
                openPool(tier, false, 0);
                return;
            }
            if (slotId == row * 9 + 5) {
                openPool(tier, true, 0);
                return;
            }
        }
    }

    private void handlePoolClick(int slotId) {
        // Any click in the top five rows returns here. Only column 0 (the detail item) of a row
        // that exists triggers a delete.
        if (slotId >= 0 && slotId < PARTY_ROWS * 9) {
            // For example, on page 1 a click on slot 27 gives rowIndex 5 + 27 / 9 = 8.
            int rowIndex = page * PARTY_ROWS + slotId / 9;
            if (slotId % 9 == DETAIL_COLUMN && rowIndex < rows.size()) {
                deletePoolRow(rows.get(rowIndex));
            }
            return;
        }

        // This is the same page bound as in buildPoolView, recomputed from the same filtered rows.
        int maxPage = Math.max(0, (rows.size() - 1) / PARTY_ROWS);
        if (slotId == BACK_SLOT) {
            openDirectory();
        } else if (slotId == PREVIOUS_SLOT && page > 0) {
            openPool(selectedTier, selectedBossPool, page - 1);
        } else if (slotId == NEXT_SLOT && page < maxPage) {
            openPool(selectedTier, selectedBossPool, page + 1);
        } else if (slotId == ADD_SLOT) {
            addCurrentParty();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing in either direction.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu never closes itself based on distance or state; it closes only when the player
        // closes it or when it reopens itself.
        return true;
    }

    @Override
    public void removed(Player player) {
        // The superclass runs first, then the container is told the player stopped viewing it. The
        // sound plays only for a close the player starts, not for internal reopening.
        super.removed(player);
        container.stopOpen(player);
        if (playCloseSound && player instanceof ServerPlayer serverPlayer) {
            // Passing null as the player sends the click to everyone in range, including this
            // player, at volume 0.7 and pitch 0.85.
            serverPlayer.serverLevel().playSound(
                    null,
                    serverPlayer.blockPosition(),
                    SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.PLAYERS,
                    0.7F,
                    0.85F
            );
        }
    }

    /**
     * One party as shown in the menu. index is the value handed back to removeConfigParty and is
     * displayed one-based after "#". configEntry separates editable config parties from bundled
     * ones.
     */
    private record PoolRow(
            int tier,
            boolean bossPool,
            String bossBattleNumber,
            boolean configEntry,
            int index,
            List<BattleFactoryRentalEntry> members
    ) {
    }

    /**
     * Selects which pool store loads, adds and removes parties; label is used in menu titles, info
     * items and chat messages.
     */
    public enum Facility {
        BATTLE_FACTORY("バトルファクトリー"),
        BATTLE_TOWER("バトルタワー");

        private final String label;

        Facility(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
