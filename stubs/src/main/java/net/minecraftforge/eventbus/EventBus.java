// Stand-in for Forge's event bus implementation (host class; no registry serves Forge): listeners by event type, priorities, cancel.
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    /** One registered listener. {@code owner} is what unregister removes it by. */
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
                            Object owner, long seq) {
    }

    private static final Comparator<Listener> ORDER =
            Comparator.comparingInt((Listener l) -> l.priority().ordinal()).thenComparingLong(Listener::seq);

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Class<?>, Listener[]> byEventClass = new ConcurrentHashMap<>();
    private long seq;

    public EventBus(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public void register(Object target) {
        synchronized (this) {
            if (!registered.add(target)) return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        try {
            scan(type, isClass, target, found);
        } catch (RuntimeException e) {
            synchronized (this) {
                registered.remove(target);
            }
            throw e;
        }
        synchronized (this) {
            for (Listener l : found) add(l);
        }
    }

    private static void scan(Class<?> type, boolean isClass, Object target, List<Listener> found) {
        for (Method m : type.getMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes "
                        + params.length + " arguments. Event handler methods must take a single argument of a "
                        + "subtype of Event");
            }
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            found.add(new Listener(params[0], ann.priority(), ann.receiveCanceled(),
                    invoker(m, isClass ? null : target), target, 0));
        }
    }

    private static Consumer<Event> invoker(Method m, Object instance) {
        MethodHandle mh;
        try {
            m.setAccessible(true);
            mh = MethodHandles.lookup().unreflect(m);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Cannot access event handler " + m, e);
        }
        if (instance != null) mh = mh.bindTo(instance);
        MethodHandle h = mh.asType(MethodType.methodType(void.class, Event.class));
        return e -> {
            try {
                h.invokeExact(e);
            } catch (RuntimeException | Error x) {
                throw x;
            } catch (Throwable x) {
                throw new RuntimeException(x);
            }
        };
    }

    @Override
    public <T extends Event> void addListener(EventListener<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        Consumer<Event> call = e -> consumer.accept((T) e);
        synchronized (this) {
            add(new Listener(eventType, priority, receiveCancelled, call, consumer, 0));
        }
    }

    /** The event type of a lambda or method reference, read from its instantiated signature. */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(EventListener<T> consumer) {
        Class<?> lambda = consumer.getClass();
        try {
            Method writeReplace = lambda.getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda sl = (SerializedLambda) writeReplace.invoke(consumer);
            String sig = sl.getInstantiatedMethodType();
            String desc = sig.substring(sig.indexOf('(') + 1, sig.indexOf(')'));
            if (desc.startsWith("L") && desc.endsWith(";")) {
                String cn = desc.substring(1, desc.length() - 1).replace('/', '.');
                Class<?> t = Class.forName(cn, false, lambda.getClassLoader());
                if (Event.class.isAssignableFrom(t)) return (Class<T>) t;
            }
        } catch (NoSuchMethodException e) {
            // Not a lambda: read Consumer's type argument from the class below.
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Could not resolve the event type of listener " + consumer, e);
        }
        for (Class<?> c = lambda; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> a
                        && Event.class.isAssignableFrom(a)) {
                    return (Class<T>) a;
                }
            }
        }
        throw new IllegalArgumentException("Could not resolve the event type of listener " + consumer);
    }

    private void add(Listener l) {
        listeners.add(new Listener(l.type(), l.priority(), l.receiveCanceled(), l.call(), l.owner(), seq++));
        byEventClass.clear();
    }

    @Override
    public void unregister(Object object) {
        synchronized (this) {
            registered.remove(object);
            if (listeners.removeIf(l -> l.owner() == object)) byEventClass.clear();
        }
    }

    @Override
    public boolean post(Event event) {
        Listener[] ls = byEventClass.get(event.getClass());
        if (ls == null) ls = collect(event.getClass());
        for (Listener l : ls) {
            if (!l.receiveCanceled() && event.isCanceled()) continue;
            // An exception from a listener leaves post at once, and no exception handler is called
            // first. Forge's bus passes the exception to its handler before rethrowing it.
            l.call().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    private synchronized Listener[] collect(Class<?> eventClass) {
        List<Listener> out = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.type().isAssignableFrom(eventClass)) out.add(l);
        }
        out.sort(ORDER);
        Listener[] arr = out.toArray(new Listener[0]);
        byEventClass.put(eventClass, arr);
        return arr;
    }

    /** Listeners per event type they were registered for, sorted by type name. */
    public synchronized Map<String, Integer> listenerCounts() {
        // This method and listenerCount have no counterpart on Forge's bus.
        Map<String, Integer> out = new TreeMap<>();
        for (Listener l : listeners) out.merge(l.type().getName(), 1, Integer::sum);
        return out;
    }

    /** How many listeners an event of this class reaches, supertypes' listeners included. */
    public int listenerCount(Class<? extends Event> eventClass) {
        Listener[] ls = byEventClass.get(eventClass);
        return (ls == null ? collect(eventClass) : ls).length;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
