// Stand-in for RCT API (utilities), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.util;

import java.util.function.Supplier;

/** A factory kept in a model (e.g. for a trainer's AI); this host never builds from it. */
public final class JTO<T> {
    private JTO() {
    }

    public static <T> JTO<T> of(Supplier<? extends T> factory) {
        return new JTO<>();
    }
}
