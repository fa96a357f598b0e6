// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
    public ClientLevel() {}
    /** The client's copy of a level of that dimension. */
    public ClientLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        this.dimension = dimension;
        this.f_46443_ = true;
    }
    // The server's level of the dimension, in the host's single player: the client's copy sees its blocks and entities
    // (the chunk and entity packets that would copy them are not modelled).
    private net.minecraft.world.level.Level server;
    /** The single player's client level of the server's level: its blocks and entities are those of the server's. */
    public ClientLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.world.level.Level server) {
        this(dimension);
        this.server = server;
    }
    /** The entities: the level's own (the local player) and those of the server's level (not the local player's server copy). */
    @Override protected java.util.List<net.minecraft.world.entity.Entity> levelEntities() {
        java.util.List<net.minecraft.world.entity.Entity> out = super.levelEntities();
        if (server == null) return out;
        java.util.Set<java.util.UUID> own = new java.util.HashSet<>();
        for (net.minecraft.world.entity.Entity e : out) own.add(e.m_20148_());
        for (net.minecraft.world.entity.Entity e : server.m_6249_(null, null, null)) if (!own.contains(e.m_20148_())) out.add(e);
        return out;
    }
    public net.minecraft.world.entity.Entity m_6815_(int a0) {
        net.minecraft.world.entity.Entity e = super.m_6815_(a0);
        return e != null || server == null ? e : server.m_6815_(a0);
    }
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { return server != null ? server.m_8055_(a0) : super.m_8055_(a0); }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos a0) { return server != null ? server.m_7702_(a0) : super.m_7702_(a0); }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_46472_() { return dimension; }
    /** The game time and the day time: the server's level's (its clock). */
    public long m_46467_() { return server != null ? server.m_46467_() : super.m_46467_(); }
    public long m_46468_() { return server != null ? server.m_46468_() : super.m_46468_(); }
    public net.minecraft.client.renderer.DimensionSpecialEffects m_104583_() { return null; }
    public int m_46722_(float a0) { return 0; }
    public float m_104811_(float a0) { return 0.0F; }
    public float m_46942_(float a0) { return 0.0F; }
    /** The entities to render: every entity in the level. */
    public java.util.List<net.minecraft.world.entity.Entity> m_104735_() { return levelEntities(); }
    public net.minecraft.world.level.dimension.DimensionType m_6042_() { return null; }
    public int m_46661_(float a0) { return 0; }
    public net.minecraft.core.RegistryAccess m_9598_() { return null; }
    public boolean m_7232_(int a0, int a1) { return false; }
    public int m_104819_() { return 0; }
    public void m_104627_(java.lang.Object a0, java.lang.Object a1) {}
    public void m_104630_(int a0, net.minecraft.client.player.RemotePlayer a1) {}
    public void m_171642_(java.lang.Object a0, net.minecraft.world.entity.Entity.RemovalReason a1) {}
    public boolean m_45772_(net.minecraft.world.phys.AABB a0) { return false; }
    public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int a0, int a1, java.lang.Object a2, boolean a3) { return null; }
    public void m_7462_() {}
    public void m_6485_(java.lang.Object a0, boolean a1, double a2, double a3, double a4, double a5, double a6, double a7) {}
    public net.minecraft.client.multiplayer.ClientChunkCache m_7726_() { return null; }
    public void m_245747_(net.minecraft.core.BlockPos a0, net.minecraft.sounds.SoundEvent a1, net.minecraft.sounds.SoundSource a2, float a3, float a4, boolean a5) {}
    /** The players in the level. */
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() { return m_45976_(net.minecraft.client.player.AbstractClientPlayer.class, null); }
}
