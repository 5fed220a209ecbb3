// Stand-in for Minecraft (items), not its API: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * An item kind. Its id is wherever it was registered in {@code BuiltInRegistries.ITEM}; its name is the
 * translation key {@code item.<namespace>.<path>}.
 */
public class Item {
    private final int maxStackSize;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        if (this.descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            if (id == null) {
                // Not registered yet: do not cache, the id is known once registration runs.
                return "item.unregistered";
            }
            this.descriptionId = "item." + id.getNamespace() + "." + id.getPath();
        }
        return this.descriptionId;
    }

    /** The stack's default name (without a custom name). */
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId());
    }

    /** Right-click with the item in hand; plain items do nothing and pass. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
