// Stand-in for Minecraft's Level (host class; no registry serves Minecraft): a world.
package net.minecraft.world.level;

public class Level extends net.minecraft.world.level.LevelAccessor {
    /* members written from the mod's callers */
    public boolean f_46443_;
    public net.minecraft.util.RandomSource f_46441_;
    public static java.lang.Object f_46429_;
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> f_46428_;
    public boolean m_5776_() { return false; }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos a0) { return null; }
    public void m_46717_(net.minecraft.core.BlockPos a0, java.lang.Object a1) {}
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { return null; }
    public boolean m_7731_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, int a2) { return false; }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_46472_() { return null; }
    public void m_186460_(net.minecraft.core.BlockPos a0, java.lang.Object a1, int a2) {}
    public long m_46467_() { return 0L; }
    public boolean m_7967_(java.lang.Object a0) { return false; }
    public boolean m_46832_(net.minecraft.core.BlockPos a0, net.minecraft.core.BlockPos a1) { return false; }
    public void m_46961_(net.minecraft.core.BlockPos a0, boolean a1) {}
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.entity.Entity m_6815_(int a0) { return null; }
    public net.minecraft.util.RandomSource m_213780_() { return null; }
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return new net.minecraft.world.item.crafting.RecipeManager(); }
    public boolean m_151570_(net.minecraft.core.BlockPos a0) { return false; }
    public int m_141937_() { return 0; }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.block.state.BlockState getFluidState(net.minecraft.core.BlockPos a0) { return null; }
    public void m_7471_(net.minecraft.core.BlockPos a0, boolean a1) {}
    public boolean m_46739_(net.minecraft.core.BlockPos a0) { return false; }
    public int m_151558_() { return 0; }
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return null; }
    public int m_46803_(net.minecraft.core.BlockPos a0) { return 0; }
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos a0) { return null; }
    public boolean m_46749_(net.minecraft.core.BlockPos a0) { return false; }
    public boolean m_46953_(net.minecraft.core.BlockPos a0, boolean a1, net.minecraft.world.entity.Entity a2) { return false; }
    public long m_46468_() { return 0L; }
    public void m_6263_(java.lang.Object a0, double a1, double a2, double a3, java.lang.Object a4, net.minecraft.sounds.SoundSource a5, float a6, float a7) {}
    public net.minecraft.world.level.GameRules m_46469_() { return null; }
    public void m_46796_(int a0, net.minecraft.core.BlockPos a1, int a2) {}
    public boolean m_45527_(net.minecraft.core.BlockPos a0) { return false; }
    public boolean m_45756_(net.minecraft.world.entity.Entity a0, java.lang.Object a1) { return false; }
    public void m_7785_(double a0, double a1, double a2, java.lang.Object a3, net.minecraft.sounds.SoundSource a4, float a5, float a6, boolean a7) {}
    public net.minecraft.world.entity.player.Player m_45930_(net.minecraft.world.entity.LivingEntity a0, double a1) { return null; }
    public net.minecraft.world.Difficulty m_46791_() { return null; }
    public void m_5594_(java.lang.Object a0, net.minecraft.core.BlockPos a1, java.lang.Object a2, net.minecraft.sounds.SoundSource a3, float a4, float a5) {}
    public void m_7106_(java.lang.Object a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    public boolean m_46462_() { return false; }
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID a0) { return null; }
    public boolean m_46461_() { return false; }
    public void m_7605_(net.minecraft.world.entity.Entity a0, byte a1) {}
    public boolean m_45752_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) { return false; }
    public void m_7260_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.block.state.BlockState a2, int a3) {}
    public int m_45517_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return 0; }
    public net.minecraft.world.level.chunk.ChunkSource m_7726_() { return null; }
    public net.minecraft.server.MinecraftServer m_7654_() { return null; }
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
    public void m_220400_(net.minecraft.world.entity.player.Player a0, java.lang.Object a1, net.minecraft.world.phys.Vec3 a2) {}
    public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types a0, net.minecraft.core.BlockPos a1) { return null; }
    public net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext a0) { return null; }
    /* end of members written from callers */
    // No entities or players are simulated here: the lookups find none (a fresh list each time, the callers may sort it).
    /** The players in the level. */
    public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() { return new java.util.ArrayList<>(); }
    /** The entities of the class inside the box. */
    public <T> java.util.List<T> m_45976_(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1) { return new java.util.ArrayList<>(); }
    /** The entities of the class inside the box that pass the test. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_6443_(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super T> a2) { return new java.util.ArrayList<>(); }
    /** The entities other than the given one inside the box that pass the test. */
    public java.util.List<net.minecraft.world.entity.Entity> m_6249_(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> a2) { return new java.util.ArrayList<>(); }
    public boolean isClientSide;
    public <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(java.lang.Class<? extends T> a0, net.minecraft.world.entity.ai.targeting.TargetingConditions a1, net.minecraft.world.entity.LivingEntity a2, double a3, double a4, double a5, net.minecraft.world.phys.AABB a6) { return null; }
    public void playSound(net.minecraft.world.entity.player.Player a0, net.minecraft.core.BlockPos a1, net.minecraft.sounds.SoundEvent a2, net.minecraft.sounds.SoundSource a3, float a4, float a5) {}
    public boolean m_46470_() { return false; }
    public boolean m_46471_() { return false; }
    public int m_5736_() { return 0; }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos a0) { return null; }
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super T> a2) { return java.util.List.of(); }
}
