// Stand-in for Cobblemon (event observables), not its API: only what the mod and the battle stand-in call.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.events.Cancelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Handlers are called in subscription order for every posted event. */
public class EventObservable<T> {
    private final List<Consumer<T>> handlers = new CopyOnWriteArrayList<>();

    /**
     * No priority and nothing returned to unsubscribe, unlike Cobblemon's subscribe.
     */
    public void subscribe(Consumer<T> handler) {
        handlers.add(handler);
    }

    public void post(T event) {
        for (Consumer<T> handler : handlers) {
            handler.accept(event);
        }
    }

    /** Posts, then runs then unless a handler canceled the event. */
    public void post(T event, Consumer<T> then) {
        post(event);
        if (!(event instanceof Cancelable cancelable) || !cancelable.isCanceled()) {
            then.accept(event);
        }
    }
}
