// Stand-in for Architectury (builds events whose invoker loops over listeners), not its API: only what the host calls.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {
    }

    /**
     * An event for the functional interface {@code type}. Its invoker calls the listeners in order; when the
     * method returns {@link EventResult}, the first result that interrupts is returned at once (else pass).
     */
    public static <T> Event<T> of(Class<T> type) {
        // Takes the class, unlike Architectury's of, which takes a function from the listener list
        // to the invoker.
        return new LoopEvent<>(type);
    }

    private static final class LoopEvent<T> implements Event<T> {
        // Copy-on-write so a listener may register listeners while the event is running.
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        LoopEvent(Class<T> type) {
            this.invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> "invoker of " + type.getName();
                        };
                    }
                    return dispatch(method, args);
                }));
        }

        private Object dispatch(Method method, Object[] args) throws Throwable {
            boolean resultEvent = method.getReturnType() == EventResult.class;
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (resultEvent && result != null && ((EventResult) result).interruptsFurtherEvaluation()) {
                    return result;
                }
            }
            return resultEvent ? EventResult.pass() : null;
        }

        @Override
        public T invoker() {
            return invoker;
        }

        @Override
        public void register(T listener) {
            listeners.add(listener);
        }
    }
}
