package com.alvidor.client.layer;

import net.minecraft.world.entity.LivingEntity;

/** Holds the entity currently being rendered, for code that needs it but isn't passed it.
 *  A plain static field: meant for use from the render thread only. */
public final class CurrentRenderEntity {
    private CurrentRenderEntity() {}
    /**
     * Null before the first set() and after clear(). It keeps the last entity until clear() is
     * called.
     */
    private static LivingEntity current;
    public static void set(LivingEntity e) { current = e; }
    public static void clear() { current = null; }
    public static LivingEntity get() { return current; }
}
