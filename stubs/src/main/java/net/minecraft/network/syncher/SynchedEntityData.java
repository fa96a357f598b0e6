// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public SynchedEntityData() {}
    public static <T> net.minecraft.network.syncher.EntityDataAccessor<T> m_135353_(java.lang.Class a0, net.minecraft.network.syncher.EntityDataSerializer<T> a1) { return null; }
    public <T> T m_135370_(net.minecraft.network.syncher.EntityDataAccessor<T> a0) { return null; }
    public java.util.List m_252804_() { return null; }
    public <T> void m_135381_(net.minecraft.network.syncher.EntityDataAccessor<T> a0, T a1) {}
    public <T> void m_135372_(net.minecraft.network.syncher.EntityDataAccessor<T> a0, T a1) {}
    public static class DataValue<T> {
        public DataValue() {}
        public static net.minecraft.network.syncher.SynchedEntityData.DataValue<?> read(net.minecraft.network.FriendlyByteBuf a0, int a1) { return null; }
        public int f_252469_() { return 0; }
        public java.lang.Object f_252525_() { return null; }
        public void m_252897_(net.minecraft.network.FriendlyByteBuf a0) {}
    }
    public void assignValues(java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> a0) {}
}
