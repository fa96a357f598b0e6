// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    public net.minecraft.util.RandomSource f_46441_;
    public ClientLevel() {}
    public net.minecraft.world.level.block.state.BlockState m_8055_(java.lang.Object a0) { return null; }
    public boolean m_7731_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, int a2) { return false; }
    public java.lang.Object m_104583_() { return null; }
    public long m_46467_() { return 0L; }
    public int m_46722_(float a0) { return 0; }
    public float m_104811_(float a0) { return 0.0F; }
    public float m_46942_(float a0) { return 0.0F; }
    public net.minecraft.world.level.material.FluidState m_6425_(java.lang.Object a0) { return null; }
    public void m_7106_(java.lang.Object a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    public boolean m_46471_() { return false; }
    public boolean m_46470_() { return false; }
    public double m_141937_() { return 0.0; }
    public boolean m_46805_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return false; }
    public net.minecraft.world.entity.Entity m_6815_(int a0) { return null; }
    public net.minecraft.util.RandomSource m_213780_() { return null; }
    public java.util.List<net.minecraft.world.entity.Entity> m_104735_() { return null; }
    public boolean m_46749_(net.minecraft.core.BlockPos a0) { return false; }
    public java.lang.Object m_6042_() { return null; }
    public int m_46661_(float a0) { return 0; }
    public net.minecraft.core.RegistryAccess m_9598_() { return null; }
    public boolean m_7232_(int a0, int a1) { return false; }
    public long m_46468_() { return 0L; }
    public int m_104819_() { return 0; }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_46472_() { return null; }
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID a0) { return null; }
    public java.util.List<net.minecraft.world.entity.LivingEntity> m_45976_(java.lang.Class a0, net.minecraft.world.phys.AABB a1) { return null; }
    public java.lang.Object m_7465_() { return null; }
    public java.lang.Object m_7702_(net.minecraft.core.BlockPos a0) { return null; }
    public void m_104627_(java.lang.Object a0, java.lang.Object a1) {}
    public boolean m_45527_(net.minecraft.core.BlockPos a0) { return false; }
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_6443_(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super T> a2) { return null; }
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos a0) { return null; }
    public java.lang.Object getEntity(int a0) { return null; }
    public void m_104630_(int a0, net.minecraft.client.player.RemotePlayer a1) {}
    public void m_171642_(java.lang.Object a0, net.minecraft.world.entity.Entity.RemovalReason a1) {}
    public net.minecraft.client.multiplayer.ClientChunkCache m_7726_() { return null; }
    public boolean m_45772_(net.minecraft.world.phys.AABB a0) { return false; }
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() { return null; }
    public java.util.List<net.minecraft.world.entity.Entity> entitiesForRendering() { return null; }
    public java.util.List<net.minecraft.world.entity.Entity> m_6249_(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> a2) { return null; }
    public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int a0, int a1, java.lang.Object a2, boolean a3) { return null; }
    public float m_45517_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return 0.0F; }
    public void m_7462_() {}
    public void m_7785_(double a0, double a1, double a2, java.lang.Object a3, net.minecraft.sounds.SoundSource a4, float a5, float a6, boolean a7) {}
    public void m_6485_(java.lang.Object a0, boolean a1, double a2, double a3, double a4, double a5, double a6, double a7) {}
    public boolean hasChunk(int a0, int a1) { return false; }
    public int getMinBuildHeight() { return 0; }
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
    public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types a0, net.minecraft.core.BlockPos a1) { return null; }
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
    public net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext a0) { return null; }
}
