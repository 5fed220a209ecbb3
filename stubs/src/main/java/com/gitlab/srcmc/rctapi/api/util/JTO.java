// Stand-in for RCT API (utilities), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.util;

import java.util.Objects;
import java.util.function.Supplier;

/** A factory kept in a model: every get() builds a fresh value (e.g. one AI per battle). */
public final class JTO<T> {
    private final Supplier<? extends T> factory;

    private JTO(Supplier<? extends T> factory) {
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    public static <T> JTO<T> of(Supplier<? extends T> factory) {
        return new JTO<>(factory);
    }

    public T get() {
        return this.factory.get();
    }
}
