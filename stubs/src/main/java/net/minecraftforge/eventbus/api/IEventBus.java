// Stand-in for Forge's IEventBus (host class; no registry serves Forge): register listeners and post events.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {

    /**
     * A listener given as a lambda or method reference. It is serializable so that the bus can read
     * the event type from the lambda's own signature.
     */
    @FunctionalInterface
    interface EventListener<T> extends Consumer<T>, Serializable {
    }

    /**
     * A Class registers its static {@link SubscribeEvent} methods; any other object registers its
     * instance ones. The event type is the single parameter's type.
     */
    void register(Object target);

    /** The event type is the lambda's parameter type. Priority NORMAL, cancelled events skipped. */
    <T extends Event> void addListener(EventListener<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                       Consumer<T> consumer);

    /** Removes what {@link #register} or {@code addListener} added for this object or consumer. */
    void unregister(Object object);

    /** Delivers the event to every listener of its class or a superclass. True when it ends cancelled. */
    boolean post(Event event);
}
