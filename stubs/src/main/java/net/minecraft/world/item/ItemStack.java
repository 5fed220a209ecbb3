// Stand-in for Minecraft (item stacks), not its API: only what the mod calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An item, a count and a map of data components (custom name, lore, ...). */
public final class ItemStack {
    /** The shared empty stack; it never changes (count and components stay as they are). */
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item item) {
        return this.getItem() == item;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        this.setCount(this.count + amount);
    }

    public void shrink(int amount) {
        this.setCount(this.count - amount);
    }

    /**
     * Taken from the item's default here; Minecraft reads the stack's max stack size component,
     * which a single stack may change.
     */
    public int getMaxStackSize() {
        return this.getItem().getDefaultMaxStackSize();
    }

    /** Takes up to {@code amount} items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, this.getCount());
        ItemStack result = this.copyWithCount(taken);
        this.shrink(taken);
        return result;
    }

    public ItemStack copy() {
        if (this.isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(this.item, this.count);
        // Component values (Component, ItemLore) are immutable, so the map can be copied shallowly.
        copy.components.putAll(this.components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (this.isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = this.copy();
        copy.setCount(count);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) this.components.get(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
    }

    /** The custom name if one is set, else the item's own name. */
    public Component getHoverName() {
        Component customName = this.get(DataComponents.CUSTOM_NAME);
        return customName != null ? customName : this.getItem().getName(this);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return this.getItem().use(level, player, hand);
    }

    /** Same item and equal components: such stacks may merge into one. */
    /** Same item, count and components. */
    public static boolean matches(ItemStack first, ItemStack second) {
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem() + (this.components.isEmpty() ? "" : " " + Objects.toString(this.components));
    }
}
