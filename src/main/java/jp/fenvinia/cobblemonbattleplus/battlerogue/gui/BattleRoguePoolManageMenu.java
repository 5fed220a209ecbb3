/*
 * Runs a server-side 9x6 chest screen for browsing and editing the Battle Rogue Pokémon pool by
 * tier. Each instance fixes its view, tier and page at construction. Every navigation or edit
 * closes it and opens a fresh instance through open(), which rebuilds the slots from
 * BattleRoguePokemonPool and the player's captured party. The directory view offers four tier
 * buttons. The tier view shows a 7x4 grid of pool entries (click to delete), a bar of up to six
 * party Pokémon (click to add), a back button and page arrows. clicked() handles every click
 * without passing it to the default handler.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue.gui;

import java.util.ArrayList;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlerogue.data.BattleRoguePokemonPool;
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

public final class BattleRoguePoolManageMenu extends AbstractContainerMenu {
    private static final int ROWS = 6;
    /**
     * 54 chest slots, numbered 0..53 in row-major order, which the slot constants below rely on.
     */
    private static final int CONTAINER_SIZE = ROWS * 9;
    private static final int GRID_FIRST_ROW = 1;
    private static final int GRID_LAST_ROW = 4;
    private static final int GRID_FIRST_COLUMN = 1;
    private static final int GRID_LAST_COLUMN = 7;
    /**
     * The grid spans 7 columns (1..7) by 4 rows (1..4), so 28 cells. It must agree with the GRID_
     * bounds and with the divisor 7 in gridSlot and gridIndex.
     */
    private static final int GRID_SIZE = 28;
    /**
     * The bottom row holds back at 45, party slots at 46..51, previous at 52 and next at 53. The
     * info book at 44 is the last column of row 4, just right of the grid.
     */
    private static final int BACK_SLOT = 9 * 5;
    private static final int INFO_SLOT = 9 * 4 + 8;
    private static final int PREVIOUS_SLOT = 9 * 5 + 7;
    private static final int NEXT_SLOT = 9 * 5 + 8;

    private enum View {
        DIRECTORY,
        TIER_POOL
    }

    private final Container container = new SimpleContainer(CONTAINER_SIZE);
    private final ServerPlayer player;
    private final View view;
    private final int selectedTier;
    private final int page;
    /**
     * Read by removed() to decide whether closing this instance plays the click sound.
     */
    private boolean playCloseSound = true;

    public BattleRoguePoolManageMenu(int syncId, Inventory inventory) {
        // Starts in the directory view with tier 1 and page 0.
        this(syncId, inventory, View.DIRECTORY, 1, 0);
    }

    private BattleRoguePoolManageMenu(int syncId, Inventory inventory, View requestedView, int tier, int page) {
        super(MenuType.GENERIC_9x6, syncId);
        // Assumes a server-side inventory; the cast and the pool and party lookups in
        // buildContents need the server.
        this.player = (ServerPlayer) inventory.player;
        this.view = requestedView;
        // The tier is clamped to 1..4, so 0 becomes 1 and 7 becomes 4. The page has no upper
        // clamp; a page past the end leaves the grid empty because start then exceeds end.
        this.selectedTier = Math.max(1, Math.min(4, tier));
        this.page = Math.max(0, page);
        buildContents();
        // Chest slots are added before the player inventory, so menu slot ids 0..53 equal
        // container indices, which clicked() compares against.
        addChestSlots();
        addPlayerInventory(inventory);
    }

    private void buildContents() {
        fillBackground();
        if (view == View.DIRECTORY) {
            buildDirectory();
        } else {
            buildTierPool();
        }
    }

    private void buildDirectory() {
        for (int tier = 1; tier <= 4; tier++) {
            int finalTier = tier;
            // Tiers land in row 1 at columns 1, 3, 5 and 7, so slots 10, 12, 14 and 16. clicked()
            // recomputes the same formula.
            int column = tier * 2 - 1;
            int slot = 9 + column;
            // The whole pool is listed again for each tier and filtered down to a count.
            long count = BattleRoguePokemonPool.listEntries(player.getServer().getResourceManager()).stream()
                    .filter(entry -> entry.entry().tier() == finalTier)
                    .count();
            container.setItem(slot, namedItem(
                    new ItemStack(tier == 4 ? Items.NETHER_STAR : Items.LIME_CONCRETE),
                    Component.literal("Battle Rogue Tier " + tier).withStyle(tier == 4 ? ChatFormatting.GOLD : ChatFormatting.GREEN, ChatFormatting.BOLD),
                    List.of(
                            Component.literal("登録ポケモン数: " + count).withStyle(ChatFormatting.GRAY),
                            Component.literal(tier == 4 ? "ボス階層ではTier 4のポケモンが使われます。" : "通常階層でこのTierが抽選されます。").withStyle(ChatFormatting.AQUA),
                            Component.literal("クリックでこのTierを開きます。").withStyle(ChatFormatting.YELLOW)
                    )
            ));
        }
        container.setItem(INFO_SLOT, namedItem(
                new ItemStack(Items.BOOK),
                Component.literal("Battle Rogue ポケモンプール").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                List.of(
                        Component.literal("現在の手持ちからTier別にポケモンを登録します。").withStyle(ChatFormatting.GRAY),
                        Component.literal("技は保存されません。Rogueではレベルアップ技を使います。").withStyle(ChatFormatting.YELLOW),
                        Component.literal("Tier 4は自動的にボス候補になります。").withStyle(ChatFormatting.GOLD)
                )
        ));
    }

    private void buildTierPool() {
        List<BattleRoguePokemonPool.PoolEntryView> entries = tierRows();
        // Page 1 shows entries 28..55, or fewer. Subtracting start gives grid positions 0..27.
        int start = page * GRID_SIZE;
        int end = Math.min(entries.size(), start + GRID_SIZE);
        for (int index = start; index < end; index++) {
            BattleRoguePokemonPool.PoolEntryView entry = entries.get(index);
            container.setItem(gridSlot(index - start), poolItem(entry));
        }
        renderPartyAddBar();
        // Integer division truncates toward zero, so 0 entries gives (-1)/28 = 0, 28 entries gives
        // 0, and 29 gives 1.
        int lastPage = Math.max(0, (entries.size() - 1) / GRID_SIZE);
        container.setItem(PREVIOUS_SLOT, namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("前のページ").withStyle(page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY),
                List.of(Component.literal("ページ " + (page + 1) + " / " + (lastPage + 1)).withStyle(ChatFormatting.GRAY))
        ));
        container.setItem(NEXT_SLOT, namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("次のページ").withStyle(page < lastPage ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY),
                List.of(Component.literal("ページ " + (page + 1) + " / " + (lastPage + 1)).withStyle(ChatFormatting.GRAY))
        ));
        container.setItem(INFO_SLOT, namedItem(
                new ItemStack(selectedTier == 4 ? Items.NETHER_STAR : Items.BOOK),
                Component.literal("Battle Rogue Tier " + selectedTier).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                List.of(
                        Component.literal("登録ポケモン数: " + entries.size()).withStyle(ChatFormatting.GRAY),
                        Component.literal("プール内のポケモンをクリックすると削除します。").withStyle(ChatFormatting.RED),
                        Component.literal("下段の手持ちポケモンをクリックするとこのTierへ追加します。").withStyle(ChatFormatting.YELLOW)
                )
        ));
    }

    /**
     * The order of this filtered list defines which entry each grid cell shows. deletePoolEntry
     * reads it again at click time.
     */
    private List<BattleRoguePokemonPool.PoolEntryView> tierRows() {
        return BattleRoguePokemonPool.listEntries(player.getServer().getResourceManager()).stream()
                .filter(entry -> entry.entry().tier() == selectedTier)
                .toList();
    }

    private ItemStack poolItem(BattleRoguePokemonPool.PoolEntryView view) {
        // Builds the preview from the entry with 50 and a flag that is true only for tier 4
        // entries.
        BattleFactoryRentalEntry rental = view.entry().toRentalEntry(50, view.entry().tier() == 4);
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(rental);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("Tier: " + view.entry().tier()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("重み: " + view.entry().weight()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("ボス候補: " + (view.entry().bossEligible() ? "はい" : "いいえ")).withStyle(view.entry().bossEligible() ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("出現階層: " + view.entry().minFloor() + " - " + view.entry().maxFloor()).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.empty());
        lore.add(Component.literal("クリックでこの登録を削除します。").withStyle(ChatFormatting.RED));
        return namedItem(
                stack,
                Component.literal(view.entry().species().toString()).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                lore
        );
    }

    private void renderPartyAddBar() {
        container.setItem(BACK_SLOT, namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("戻る").withStyle(ChatFormatting.YELLOW),
                List.of(Component.literal("Tier選択へ戻ります。").withStyle(ChatFormatting.GRAY))
        ));
        // The party is captured anew on every rebuild. Only the first six members get a slot, at
        // 46 + index.
        List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(player);
        for (int index = 0; index < Math.min(6, party.size()); index++) {
            BattleFactoryRentalEntry rental = party.get(index);
            ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(rental);
            List<Component> lore = new ArrayList<>();
            lore.add(Component.literal("手持ちスロット: " + (index + 1)).withStyle(ChatFormatting.GRAY));
            lore.add(Component.literal("Battle Rogue Tier " + selectedTier + "へ追加します。").withStyle(ChatFormatting.AQUA));
            lore.add(Component.literal("Rogue生成では技と持ち物は使用しません。").withStyle(ChatFormatting.DARK_GRAY));
            container.setItem(9 * 5 + 1 + index, namedItem(
                    stack,
                    Component.literal("追加: " + rental.species()).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                    lore
            ));
        }
    }

    private void addPartyPokemon(int partyIndex) {
        List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(player);
        // The party is recaptured at click time, so a slot left over from a larger party falls
        // outside the range and is ignored.
        if (partyIndex < 0 || partyIndex >= party.size()) {
            return;
        }
        BattleRoguePokemonPool.PoolEntry entry = BattleRoguePokemonPool.addConfigEntry(player.getServer().getResourceManager(), party.get(partyIndex), selectedTier);
        player.sendSystemMessage(Component.literal(entry.species() + " をBattle Rogue Tier " + selectedTier + "へ追加しました。"));
        // Reopens on the same tier and page so the new entry appears.
        open(View.TIER_POOL, selectedTier, page);
    }

    private void deletePoolEntry(int index) {
        // The clicked grid position is resolved against the current list. An empty cell past the
        // end is out of range and does nothing.
        List<BattleRoguePokemonPool.PoolEntryView> entries = tierRows();
        if (index < 0 || index >= entries.size()) {
            return;
        }
        // Removal uses the view's own index() value, not the position within the tier-filtered
        // list.
        boolean removed = BattleRoguePokemonPool.removeConfigEntry(entries.get(index).index());
        player.sendSystemMessage(Component.literal(removed ? "Battle Rogueプールの登録を削除しました。" : "Battle Rogueプールの削除に失敗しました。"));
        open(View.TIER_POOL, selectedTier, page);
    }

    private void open(View targetView, int tier, int targetPage) {
        // Cleared only when a click really switches screens, so removed() skips the close sound
        // for that close alone.
        playCloseSound = false;
        player.closeContainer();
        player.openMenu(new SimpleMenuProvider(
                (containerId, containerInventory, ignoredPlayer) ->
                        new BattleRoguePoolManageMenu(containerId, containerInventory, targetView, tier, targetPage),
                Component.literal("Battle Rogue プールマネージャー")
        ));
    }

    private void fillBackground() {
        // One named filler is built and each slot gets its own copy, so slots never share a stack.
        ItemStack filler = namedItem(new ItemStack(Items.GRAY_STAINED_GLASS_PANE), Component.empty(), List.of());
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            container.setItem(slot, filler.copy());
        }
    }

    /**
     * Mutates and returns the given stack. Lore is set only when the list is non-empty, so fillers
     * carry just an empty name.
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
                // Items in the chest slots cannot be picked up.
                addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPickup(Player pickupPlayer) {
                        return false;
                    }
                });
            }
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9..35 become menu slots 54..80; the hotbar at y 198
                // becomes 81..89.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 198));
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickingPlayer) {
        // Clicks on the client side are ignored; the server's handling drives every screen change.
        if (!(clickingPlayer instanceof ServerPlayer)) {
            return;
        }
        if (view == View.DIRECTORY) {
            for (int tier = 1; tier <= 4; tier++) {
                if (slotId == 9 + (tier * 2 - 1)) {
                    open(View.TIER_POOL, tier, 0);
                    return;
                }
            }
            return;
        }

        // Checked before the other buttons. Slot 44 (column 8) and every player-inventory slot
        // (row 6 or more) map to -1.
        int gridIndex = gridIndex(slotId);
        if (gridIndex >= 0) {
            // For example, page 1 with cell 3 deletes tier entry 31.
            deletePoolEntry(page * GRID_SIZE + gridIndex);
            return;
        }
        if (slotId == BACK_SLOT) {
            open(View.DIRECTORY, 1, 0);
            return;
        }
        // Slots 46..51 map to party indices 0..5.
        if (slotId >= 9 * 5 + 1 && slotId <= 9 * 5 + 6) {
            addPartyPokemon(slotId - (9 * 5 + 1));
            return;
        }
        // The last page is recomputed from the current pool, so the arrows respect entries added
        // or removed elsewhere.
        int lastPage = Math.max(0, (tierRows().size() - 1) / GRID_SIZE);
        if (slotId == PREVIOUS_SLOT && page > 0) {
            open(View.TIER_POOL, selectedTier, page - 1);
        } else if (slotId == NEXT_SLOT && page < lastPage) {
            open(View.TIER_POOL, selectedTier, page + 1);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu never closes on its own for distance or other checks.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.container.stopOpen(player);
        // Plays only when this close was not triggered by open(). With a null player argument,
        // nearby players including this one hear it.
        if (playCloseSound && player instanceof ServerPlayer serverPlayer) {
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

    private int gridSlot(int index) {
        // For example, index 8 gives row 2 and column 2, so slot 20.
        int row = GRID_FIRST_ROW + index / 7;
        int column = GRID_FIRST_COLUMN + index % 7;
        return row * 9 + column;
    }

    private int gridIndex(int slotId) {
        // This is the inverse of gridSlot: slot 20 gives row 2 and column 2, so (2-1)*7 + (2-1) =
        // 8.
        int row = slotId / 9;
        int column = slotId % 9;
        if (row < GRID_FIRST_ROW || row > GRID_LAST_ROW || column < GRID_FIRST_COLUMN || column > GRID_LAST_COLUMN) {
            return -1;
        }
        return (row - GRID_FIRST_ROW) * 7 + (column - GRID_FIRST_COLUMN);
    }
}
