// Stand-in for Minecraft (the built-in registries), not its API: only what the mod and the other stand-ins call.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();

    /**
     * Plain registries: unknown ids give null here, whereas Minecraft's item and block registries
     * are defaulted and give air.
     */
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);

    static {
        // The vanilla content registers itself in these classes' static initialisers; loading them
        // here fills the registries before anyone looks a value up by id.
        bootstrap(net.minecraft.world.item.Items.class);
        bootstrap(net.minecraft.world.level.block.Blocks.class);
        bootstrap(net.minecraft.sounds.SoundEvents.class);
        bootstrap(EntityType.class);
    }

    private BuiltInRegistries() {
    }

    private static void bootstrap(Class<?> holder) {
        try {
            Class.forName(holder.getName(), true, holder.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Missing registry content class " + holder.getName(), exception);
        }
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        BY_KEY.put(key, registry);
        return registry;
    }

    /** The registry behind a registry key (as DeferredRegister needs), or null if there is none. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BY_KEY.get(key);
    }
}
