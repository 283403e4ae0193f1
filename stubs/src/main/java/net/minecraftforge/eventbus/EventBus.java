// Stand-in for Forge 47's net.minecraftforge.eventbus.EventBus: priorities, receiveCanceled, subtype delivery, @SubscribeEvent scanning.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> targets = ConcurrentHashMap.newKeySet();

    @Override
    public void register(Object target) {
        if (!targets.add(target)) {
            return;
        }
        boolean isClass = target instanceof Class;
        for (Method method : (isClass ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == isClass && method.getParameterCount() == 1) {
                method.setAccessible(true);
                // The annotation's priority and receiveCanceled are ignored: every scanned method
                // listens at normal priority and skips canceled events, where Forge honours both.
                add(EventPriority.NORMAL, false, method.getParameterTypes()[0], event -> invoke(method, isClass ? null : target, event));
            }
        }
    }

    // The event type of a bare Consumer is learnt by delivering: a ClassCastException thrown by the lambda's own
    // cast of its argument (its accept frame, or this bus's frame when the JVM hides lambda frames) means "not mine".
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Map<Class<?>, Boolean> fits = new ConcurrentHashMap<>();
        // Forge reads the event type from the consumer's generic type when it is added; here every
        // event first reaches the consumer, and an event class it cannot take is skipped only
        // after one failed call.
        add(EventPriority.NORMAL, false, Event.class, event -> {
            Boolean fit = fits.get(event.getClass());
            if (fit == Boolean.FALSE) {
                return;
            }
            try {
                ((Consumer<Event>) consumer).accept(event);
                fits.put(event.getClass(), true);
            } catch (ClassCastException exception) {
                StackTraceElement[] trace = exception.getStackTrace();
                if (fit != null || trace.length > 0 && !trace[0].getClassName().equals(EventBus.class.getName())
                        && !trace[0].getClassName().equals(consumer.getClass().getName())) {
                    throw exception;
                }
                fits.put(event.getClass(), false);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(priority, receiveCanceled, eventType, (Consumer<Event>) consumer);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event) && (listener.receiveCanceled() || !event.isCanceled())) {
                listener.call().accept(event);
            }
        }
        return event.isCanceled();
    }

    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority().compareTo(priority) <= 0) {
            index++;
        }
        listeners.add(index, new Listener(priority, receiveCanceled, type, call));
    }

    private static void invoke(Method method, Object target, Event event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
