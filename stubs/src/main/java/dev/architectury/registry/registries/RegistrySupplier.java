// Stand-in for Architectury (a deferred registry entry), not its API: only what the mod calls.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

public interface RegistrySupplier<T> extends Supplier<T> {
    /** The registered value; throws if its DeferredRegister has not been registered yet. */
    @Override
    T get();
}
