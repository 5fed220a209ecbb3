/*
 * Shows a 9x6 chest menu that sells configured items for battle points. Entries and slot layout
 * are read once from BattlePointShopConfig when the menu is built. refreshDisplay draws one page
 * of entries into the layout's product slots and fills productSlotToIndex, which clicked then uses
 * to turn a slot click into a purchase. A purchase works out a bundle count from the click type,
 * checks and spends points through the session manager, gives the items in stacks no larger than
 * the maximum stack size, and redraws so the points display stays current. The layout also places
 * the navigation buttons, page info, close button and points display.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;
import jp.fenvinia.cobblemonbattleplus.battlefactory.shop.BattlePointShopConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattlePointShopMenu extends AbstractContainerMenu {
    private static final SoundEvent CLOSE_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));

    /**
     * 54 slots, one per cell of the 6-row chest area.
     */
    private final SimpleContainer container = new SimpleContainer(54);
    private final BattleFactorySessionManager sessionManager;
    private final ServerPlayer player;
    private final List<BattlePointShopConfig.ShopEntry> entries;
    private final BattlePointShopConfig.Layout layout;
    /**
     * Maps menu slot id to entry index for the current page only; it is cleared and rebuilt on
     * every refresh, so slots that are empty on this page never trigger a purchase.
     */
    private final Map<Integer, Integer> productSlotToIndex = new HashMap<>();
    private final long openedAtTick;
    /**
     * Zero-based page number, kept within 0..maxPage.
     */
    private int page;

    public BattlePointShopMenu(int syncId, Inventory inventory, BattleFactorySessionManager sessionManager) {
        this(syncId, inventory, sessionManager, 0);
    }

    public BattlePointShopMenu(int syncId, Inventory inventory, BattleFactorySessionManager sessionManager, int page) {
        super(MenuType.GENERIC_9x6, syncId);
        this.sessionManager = sessionManager;
        this.player = (ServerPlayer) inventory.player;
        BattlePointShopConfig.ShopValues shopValues = BattlePointShopConfig.load();
        this.entries = shopValues.entries();
        this.layout = shopValues.layout();
        // Clamps the requested page; with 25 entries and 10 product slots, maxPage is 2, so a
        // request for page 5 opens page 2 and a request for -1 opens page 0.
        this.page = Math.max(0, Math.min(page, this.maxPage()));
        this.openedAtTick = this.player.serverLevel().getGameTime();
        for (int row = 0; row < 6; ++row) {
            for (int column = 0; column < 9; ++column) {
                int slotIndex = column + row * 9;
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // The player inventory starts at y 140 here because the chest area is six rows
                // tall.
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 198));
        }
        this.refreshDisplay();
        this.playClickSound();
    }

    public void clicked(int slotId, int button, ClickType clickType, Player clickPlayer) {
        if (!(clickPlayer instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Layout buttons are checked before the product map, so a slot configured as both a button
        // and a product acts as the button.
        if (slotId == this.layout.closeSlot()) {
            this.playClickSound();
            serverPlayer.closeContainer();
            return;
        }
        if (slotId == this.layout.previousPageSlot()) {
            // At the first page the click does nothing, not even the sound.
            if (this.page > 0) {
                this.playClickSound();
                --this.page;
                this.refreshDisplay();
            }
            return;
        }
        if (slotId == this.layout.nextPageSlot()) {
            if (this.page < this.maxPage()) {
                this.playClickSound();
                ++this.page;
                this.refreshDisplay();
            }
            return;
        }
        // A null result means the slot holds no product on this page.
        Integer entryIndex = this.productSlotToIndex.get(slotId);
        if (entryIndex != null) {
            this.playClickSound();
            this.purchase(serverPlayer, entryIndex, this.requestedBundles(button, clickType));
            return;
        }
        super.clicked(slotId, button, clickType, clickPlayer);
    }

    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public boolean stillValid(Player player) {
        return true;
    }

    public void removed(Player player) {
        super.removed(player);
        // Unlike the start menu, there is no suppress flag here; only the one-tick check after
        // opening keeps the close sound quiet.
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.serverLevel().getGameTime() > this.openedAtTick + 1L) {
            serverPlayer.playNotifySound(CLOSE_SOUND, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    private void purchase(ServerPlayer serverPlayer, int entryIndex, int requestedBundles) {
        // Guards against an index left over from a stale map.
        if (entryIndex < 0 || entryIndex >= this.entries.size()) {
            return;
        }
        BattlePointShopConfig.ShopEntry entry = this.entries.get(entryIndex);
        int bundles = this.normalizeRequestedBundles(serverPlayer, entry, requestedBundles);
        // Bundles can only be zero or less in shift-click max mode when the points cannot cover
        // even one entry; the message then shows the single-entry cost.
        if (bundles <= 0) {
            serverPlayer.displayClientMessage(Component.translatable("battle_factory.shop.message.not_enough_bp", entry.cost(), this.sessionManager.getBattlePoints(serverPlayer)), true);
            return;
        }
        // An unknown or malformed item id resolves to AIR and the sale is refused before any
        // points are spent.
        Item item = BattlePointShopMenu.resolveItem(entry.item());
        if (item == Items.AIR) {
            serverPlayer.displayClientMessage(Component.translatable("battle_factory.shop.message.invalid_item"), true);
            return;
        }
        // For example, cost 30 with a right-click (10 bundles) gives a total of 300.
        int totalCost = entry.cost() * bundles;
        int currentPoints = this.sessionManager.getBattlePoints(serverPlayer);
        if (currentPoints < totalCost) {
            serverPlayer.displayClientMessage(Component.translatable("battle_factory.shop.message.not_enough_bp", totalCost, currentPoints), true);
            return;
        }
        // The balance was already checked above; the result of spendBattlePoints is still checked
        // so that a refused spend gives no items.
        if (!this.sessionManager.spendBattlePoints(serverPlayer, totalCost)) {
            serverPlayer.displayClientMessage(Component.translatable("battle_factory.shop.message.not_enough_bp", totalCost, this.sessionManager.getBattlePoints(serverPlayer)), true);
            return;
        }
        // For example, count 16 times 10 bundles gives 160 items, which createRewardStacks splits
        // into stacks of 64, 64 and 32 for a 64-stack item.
        int totalItemCount = entry.count() * bundles;
        for (ItemStack reward : BattlePointShopMenu.createRewardStacks(item, totalItemCount)) {
            // add shrinks the stack to what did not fit; on failure that remainder is dropped at
            // the player's feet instead of being lost.
            if (!serverPlayer.getInventory().add(reward)) {
                serverPlayer.drop(reward, false);
            }
        }
        // The reported balance is read after spending, so it shows the new total.
        serverPlayer.displayClientMessage(Component.translatable("battle_factory.shop.message.purchase_success", BattlePointShopMenu.quantityLabel(item, entry.item(), totalItemCount), totalCost, this.sessionManager.getBattlePoints(serverPlayer)), false);
        this.refreshDisplay();
    }

    private void refreshDisplay() {
        this.container.clearContent();
        this.productSlotToIndex.clear();

        ItemStack info = new ItemStack(Items.NETHER_STAR);
        info.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.shop.info.points", this.sessionManager.getBattlePoints(this.player)));
        this.container.setItem(this.layout.battlePointsSlot(), info);

        // The page's slice of entries: with 10 product slots, page 1 covers indices 10..19, and
        // endIndex is capped at the list size on the last page.
        int startIndex = this.page * this.layout.productSlots().size();
        int endIndex = Math.min(startIndex + this.layout.productSlots().size(), this.entries.size());
        for (int localIndex = 0; localIndex < endIndex - startIndex; ++localIndex) {
            int entryIndex = startIndex + localIndex;
            BattlePointShopConfig.ShopEntry entry = this.entries.get(entryIndex);
            ItemStack stack = this.createProductStack(entry);
            // The localIndex-th configured product slot holds the localIndex-th entry of the page.
            int slot = this.layout.productSlots().get(localIndex);
            this.container.setItem(slot, stack);
            this.productSlotToIndex.put(slot, entryIndex);
        }

        // Each navigation button shows its active or inactive look depending on whether that page
        // exists.
        this.container.setItem(this.layout.previousPageSlot(), this.navigationItem(this.page > 0, true));
        this.container.setItem(this.layout.pageInfoSlot(), this.pageInfoItem());
        this.container.setItem(this.layout.nextPageSlot(), this.navigationItem(this.page < this.maxPage(), false));

        ItemStack close = new ItemStack(Items.BARRIER);
        close.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.shop.button.close"));
        this.container.setItem(this.layout.closeSlot(), close);

        this.broadcastChanges();
    }

    private ItemStack createProductStack(BattlePointShopConfig.ShopEntry entry) {
        Item item = BattlePointShopMenu.resolveItem(entry.item());
        // An unresolvable entry is still shown (as a barrier) and mapped, so clicking it reaches
        // purchase, which reports the invalid item.
        ItemStack stack = item == Items.AIR ? new ItemStack(Items.BARRIER) : new ItemStack(item);
        // Only the icon's count is capped; for example, an entry of 100 of a 64-stack item shows
        // 64, while the label still says 100x.
        stack.setCount(Math.min(entry.count(), stack.getMaxStackSize()));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.shop.entry",
                BattlePointShopMenu.quantityLabel(stack, entry.item(), entry.count()), entry.cost()));
        return stack;
    }

    private ItemStack navigationItem(boolean active, boolean previous) {
        // Previous is an arrow, next is a spectral arrow, and either one turns into a gray pane
        // when it cannot be used.
        ItemStack stack = new ItemStack(active ? (previous ? Items.ARROW : Items.SPECTRAL_ARROW) : Items.GRAY_STAINED_GLASS_PANE);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(previous
                ? (active ? "battle_factory.shop.button.previous_page" : "battle_factory.shop.button.previous_page_unavailable")
                : (active ? "battle_factory.shop.button.next_page" : "battle_factory.shop.button.next_page_unavailable")));
        return stack;
    }

    private ItemStack pageInfoItem() {
        ItemStack stack = new ItemStack(Items.BOOK);
        // Shows 1-based numbers; for example, page index 0 of three pages reads as 1 and 3.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.shop.info.page", this.page + 1, Math.max(1, this.maxPage() + 1)));
        return stack;
    }

    private int maxPage() {
        if (this.entries.isEmpty()) {
            return 0;
        }
        // Integer division of the last index: 21 entries with 10 slots gives 20 / 10 = 2 (three
        // pages), and 20 entries gives 19 / 10 = 1 (two pages). An empty list still has page 0.
        return (this.entries.size() - 1) / this.layout.productSlots().size();
    }

    private static Component itemDisplayName(ItemStack stack, String fallbackId) {
        // Placeholder icons would show their own names, so the configured id text is used instead.
        if (stack.getItem() == Items.AIR || stack.getItem() == Items.GRAY_DYE || stack.getItem() == Items.BARRIER) {
            return Component.literal(fallbackId);
        }
        return stack.getHoverName();
    }

    private static Component quantityLabel(Item item, String fallbackId, int totalCount) {
        return BattlePointShopMenu.quantityLabel(new ItemStack(item), fallbackId, totalCount);
    }

    private static Component quantityLabel(ItemStack stack, String fallbackId, int totalCount) {
        // Builds labels such as "160x " followed by the item name.
        return Component.literal(totalCount + "x ").append(BattlePointShopMenu.itemDisplayName(stack, fallbackId));
    }

    private static List<ItemStack> createRewardStacks(Item item, int totalCount) {
        ArrayList<ItemStack> rewards = new ArrayList<>();
        // The minimum of 1 ensures the loop always makes progress; a total of zero or less
        // produces an empty list.
        int maxStackSize = Math.max(1, item.getDefaultMaxStackSize());
        int stackCount;
        for (int remaining = totalCount; remaining > 0; remaining -= stackCount) {
            stackCount = Math.min(remaining, maxStackSize);
            rewards.add(new ItemStack(item, stackCount));
        }
        return rewards;
    }

    private int normalizeRequestedBundles(ServerPlayer serverPlayer, BattlePointShopConfig.ShopEntry entry, int requestedBundles) {
        // Shift-click buys as many as the balance allows: 250 points at cost 30 gives 8 bundles.
        // Entries costing zero or less give 1, which avoids dividing by zero.
        if (requestedBundles == Integer.MAX_VALUE) {
            if (entry.cost() <= 0) {
                return 1;
            }
            return this.sessionManager.getBattlePoints(serverPlayer) / entry.cost();
        }
        // Any other request buys at least one bundle.
        return Math.max(1, requestedBundles);
    }

    private static int requestedBundles(int button, ClickType clickType) {
        // Shift-click means "as many as affordable", right-click pickup (button 1) means 10, and
        // every other click means 1.
        if (clickType == ClickType.QUICK_MOVE) {
            return Integer.MAX_VALUE;
        }
        if (clickType == ClickType.PICKUP && button == 1) {
            return 10;
        }
        return 1;
    }

    private static Item resolveItem(String itemId) {
        try {
            // parse throws on a malformed id; both that case and an id missing from the registry
            // give AIR, which callers treat as invalid.
            ResourceLocation id = ResourceLocation.parse(itemId);
            return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        } catch (Exception exception) {
            return Items.AIR;
        }
    }

    private void playClickSound() {
        this.player.playNotifySound(CLICK_SOUND, SoundSource.PLAYERS, 0.4f, 1.0f);
    }

    /**
     * Display-only slot: items can be neither placed in it nor taken out.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
