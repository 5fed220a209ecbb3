package jp.fenvinia.cobblemonbattleplus.item;

import jp.fenvinia.cobblemonbattleplus.gui.BattlePlusManageHubMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Management tool: using it opens the Battle Plus manager hub, the only way that hub is opened.
 */
public final class BattlePlusManagerItem extends Item {
    public BattlePlusManagerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // On the server, using the item opens the hub and reports success; the held stack is
        // returned unchanged, so nothing is consumed.
        ItemStack stack = player.getItemInHand(hand);
        // Menus are built on the server only (the hub casts its player to ServerPlayer), so the
        // client side passes and leaves the decision to the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.pass(stack);
        }
        BattlePlusManageHubMenu.open(serverPlayer);
        return InteractionResultHolder.success(stack);
    }
}
