// Stand-in for Architectury (deferred registration), not its API: only what the mod calls.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<Registry<T>> registryKey;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> registryKey) {
        this.modId = modId;
        this.registryKey = registryKey;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> registryKey) {
        return new DeferredRegister<>(modId, registryKey);
    }

    /** Queues {@code <modId>:<name>}; once {@link #register()} ran, the entry is registered at once. */
    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        Entry<R> entry = new Entry<>(ResourceLocation.fromNamespaceAndPath(modId, name), supplier);
        entries.add(entry);
        if (registered) {
            entry.registerInto(registry());
        }
        return entry;
    }

    /** Creates every queued value and puts it into the stand-in registry that the key names. */
    public void register() {
        // A second call does nothing in this stub; Architectury throws an IllegalStateException
        // instead.
        if (registered) {
            return;
        }
        registered = true;
        Registry<T> registry = registry();
        for (Entry<? extends T> entry : entries) {
            entry.registerInto(registry);
        }
    }

    private Registry<T> registry() {
        return net.minecraft.core.registries.BuiltInRegistries.byKey(registryKey);
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final ResourceLocation id;
        private final Supplier<? extends R> supplier;
        private R value;

        Entry(ResourceLocation id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        void registerInto(Registry<? super R> registry) {
            value = Registry.register(registry, id, supplier.get());
        }

        @Override
        public R get() {
            if (value == null) {
                throw new IllegalStateException("Registry entry " + id + " is not registered yet");
            }
            return value;
        }
    }
}
