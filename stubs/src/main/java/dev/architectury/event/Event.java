// Stand-in for Architectury (an event's listener list), not its API: only what the mod calls.
package dev.architectury.event;

public interface Event<T> {
    /** A T that calls every registered listener in registration order. */
    T invoker();

    void register(T listener);
}
