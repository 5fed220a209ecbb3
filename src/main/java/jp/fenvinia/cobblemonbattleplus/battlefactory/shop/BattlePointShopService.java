/*
 * Sells battle point shop entries to a player and builds their display stacks and labels. A
 * purchase goes through these steps in order: normalize the requested bundle count, resolve the
 * entry's item id through the item registry, check that the player can afford it, spend the points
 * through the session manager, then split the items into stacks that go to the inventory or drop
 * at the player. Each rejected step sends a translated message and returns before any points are
 * spent. The display helpers show a barrier item and the raw id when the id does not resolve to an
 * item.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.shop;

import java.util.ArrayList;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattlePointShopService {
    private BattlePointShopService() {
    }

    public static void open(ServerPlayer player, int page) {
        new BattlePointShopGui(player, CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS, page).open();
    }

    /**
     * Returns true only after points were spent and every reward stack was handed out; any earlier
     * failure leaves the player's points untouched.
     */
    public static boolean purchase(
            ServerPlayer player,
            BattlePointShopConfig.ShopEntry entry,
            int requestedBundles,
            BattleFactorySessionManager sessionManager
    ) {
        int bundles = normalizeRequestedBundles(player, sessionManager, entry, requestedBundles);
        // Bundles can only be zero here for an "as many as affordable" request from a player who
        // cannot pay for one bundle, so the message quotes the cost of a single bundle.
        if (bundles <= 0) {
            player.sendSystemMessage(Component.translatable(
                    "battle_factory.shop.message.not_enough_bp",
                    entry.cost(),
                    sessionManager.getBattlePoints(player)
            ));
            return false;
        }

        Item item = resolveItem(entry.item());
        if (item == Items.AIR) {
            player.sendSystemMessage(Component.translatable("battle_factory.shop.message.invalid_item"));
            return false;
        }

        // Multiplied as long so large bundle counts cannot wrap; for example, cost 30 times 40
        // bundles gives 1200.
        long totalCost = (long) entry.cost() * bundles;
        int currentPoints = sessionManager.getBattlePoints(player);
        if (currentPoints < totalCost) {
            player.sendSystemMessage(Component.translatable(
                    "battle_factory.shop.message.not_enough_bp",
                    totalCost,
                    currentPoints
            ));
            return false;
        }

        long requestedItemCount = (long) entry.count() * bundles;
        // The item count is narrowed to int below, so any total past the int range is rejected
        // before spending.
        if (requestedItemCount > Integer.MAX_VALUE) {
            player.sendSystemMessage(Component.translatable("battle_factory.shop.message.invalid_item"));
            return false;
        }

        // The int cast cannot lose value because totalCost was already shown to be no more than
        // the int point balance; spendBattlePoints can still refuse, and that case is reported the
        // same way as an unaffordable price.
        if (!sessionManager.spendBattlePoints(player, (int) totalCost)) {
            player.sendSystemMessage(Component.translatable(
                    "battle_factory.shop.message.not_enough_bp",
                    totalCost,
                    sessionManager.getBattlePoints(player)
            ));
            return false;
        }

        int totalItemCount = (int) requestedItemCount;
        for (ItemStack reward : createRewardStacks(item, totalItemCount)) {
            // add shrinks the stack to what did not fit, and only that remainder is dropped at the
            // player.
            if (!player.getInventory().add(reward)) {
                player.drop(reward, false);
            }
        }

        player.sendSystemMessage(Component.translatable(
                "battle_factory.shop.message.purchase_success",
                quantityLabel(item, entry.item(), totalItemCount),
                totalCost,
                sessionManager.getBattlePoints(player)
        ));
        return true;
    }

    public static ItemStack createDisplayStack(BattlePointShopConfig.ShopEntry entry) {
        Item item = resolveItem(entry.item());
        // The count is capped at one stack, so an entry of 100 of a 64-stack item previews as 64.
        ItemStack stack = item == Items.AIR ? new ItemStack(Items.BARRIER) : new ItemStack(item);
        stack.setCount(Math.min(entry.count(), stack.getMaxStackSize()));
        return stack;
    }

    public static Component quantityLabel(Item item, String fallbackId, int totalCount) {
        return quantityLabel(new ItemStack(item), fallbackId, totalCount);
    }

    public static Component quantityLabel(ItemStack stack, String fallbackId, int totalCount) {
        return Component.literal(totalCount + "x ").append(itemDisplayName(stack, fallbackId));
    }

    private static Component itemDisplayName(ItemStack stack, String fallbackId) {
        // A barrier is treated like an unresolved item here, because createDisplayStack
        // substitutes a barrier for ids that fail to resolve.
        if (stack.getItem() == Items.AIR || stack.getItem() == Items.BARRIER) {
            return Component.literal(fallbackId);
        }
        return stack.getHoverName();
    }

    /**
     * A request of Integer.MAX_VALUE becomes points divided by cost, rounded down, so 250 points
     * at cost 30 gives 8 bundles. A cost of zero or less gives 1. Any other request is raised to
     * at least 1, so a request of 0 or a negative request buys one bundle.
     */
    private static int normalizeRequestedBundles(
            ServerPlayer player,
            BattleFactorySessionManager sessionManager,
            BattlePointShopConfig.ShopEntry entry,
            int requestedBundles
    ) {
        // Integer.MAX_VALUE requests as many bundles as the player can afford
        if (requestedBundles == Integer.MAX_VALUE) {
            if (entry.cost() <= 0) {
                return 1;
            }
            return sessionManager.getBattlePoints(player) / entry.cost();
        }
        return Math.max(1, requestedBundles);
    }

    /**
     * Splits the total into full stacks plus one remainder, so 150 of a 64-stack item gives 64, 64
     * and 22; the max with 1 keeps the loop finite if the default size is 0.
     */
    private static List<ItemStack> createRewardStacks(Item item, int totalCount) {
        List<ItemStack> rewards = new ArrayList<>();
        int maxStackSize = Math.max(1, item.getDefaultMaxStackSize());
        int remaining = totalCount;
        while (remaining > 0) {
            int stackCount = Math.min(remaining, maxStackSize);
            rewards.add(new ItemStack(item, stackCount));
            remaining -= stackCount;
        }
        return rewards;
    }

    /**
     * Both a malformed id, which makes parse throw, and an unknown id collapse to AIR, which
     * callers treat as an invalid item.
     */
    private static Item resolveItem(String itemId) {
        try {
            ResourceLocation id = ResourceLocation.parse(itemId);
            return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        } catch (Exception exception) {
            return Items.AIR;
        }
    }
}
