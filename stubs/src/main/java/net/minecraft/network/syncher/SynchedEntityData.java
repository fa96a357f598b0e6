// Stand-in for Minecraft's SynchedEntityData (host class; no registry serves Minecraft): an entity's synced values, kept per accessor as defined and set.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.Map<net.minecraft.network.syncher.EntityDataAccessor<?>, java.lang.Object> values = new java.util.HashMap<>();
    private final net.minecraft.world.entity.Entity entity;
    public SynchedEntityData() { this(null); }
    /** The synced values of the entity, which hears of each changed value (m_7350_). */
    public SynchedEntityData(net.minecraft.world.entity.Entity entity) { this.entity = entity; }
    /** A new accessor, with an id of its own. */
    public static <T> net.minecraft.network.syncher.EntityDataAccessor<T> m_135353_(java.lang.Class a0, net.minecraft.network.syncher.EntityDataSerializer<T> a1) { return new EntityDataAccessor<>(NEXT_ID.getAndIncrement()); }
    /** The value of the accessor (null when it was never defined). */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(net.minecraft.network.syncher.EntityDataAccessor<T> a0) { return (T) values.get(a0); }
    public java.util.List m_252804_() { return null; }
    /** Sets the accessor's value. */
    public <T> void m_135381_(net.minecraft.network.syncher.EntityDataAccessor<T> a0, T a1) {
        if (java.util.Objects.equals(values.get(a0), a1)) return;
        values.put(a0, a1);
        if (entity != null) entity.m_7350_(a0);
    }
    /** Defines the accessor with its starting value. */
    public <T> void m_135372_(net.minecraft.network.syncher.EntityDataAccessor<T> a0, T a1) { values.put(a0, a1); }
    public static class DataValue<T> {
        public DataValue() {}
        public static net.minecraft.network.syncher.SynchedEntityData.DataValue<?> m_252860_(net.minecraft.network.FriendlyByteBuf a0, int a1) { return null; }
        public int f_252469_() { return 0; }
        public java.lang.Object f_252525_() { return null; }
        public void m_252897_(net.minecraft.network.FriendlyByteBuf a0) {}
    }
    public void m_135356_(java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> a0) {}
}
