// Stand-in for Minecraft's Level (host class; no registry serves Minecraft): a world.
package net.minecraft.world.level;

public class Level extends net.minecraft.world.level.LevelAccessor {
    /* members written from the mod's callers */
    public boolean f_46443_;
    public net.minecraft.util.RandomSource f_46441_ = new net.minecraft.util.RandomSource(); // the level's random
    public static java.lang.Object f_46429_;
    /** The overworld's dimension key. */
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> f_46428_ = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("minecraft", "overworld"));
    public boolean m_5776_() { return f_46443_; }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos a0) { return blockEntities.get(a0.m_7949_()); }
    public void m_46717_(net.minecraft.core.BlockPos a0, java.lang.Object a1) {}
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { net.minecraft.world.level.block.state.BlockState s = blocks.get(a0.m_7949_()); return s != null ? s : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(); }
    public boolean m_7731_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, int a2) { return putBlock(a0, a1); }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_46472_() { return null; }
    public void m_186460_(net.minecraft.core.BlockPos a0, java.lang.Object a1, int a2) {}
    public long m_46467_() { return gameTime; }
    public boolean m_7967_(java.lang.Object a0) { net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) a0; entities.put(e.m_19879_(), e); e.onAddedToWorld(); return true; }
    public boolean m_46832_(net.minecraft.core.BlockPos a0, net.minecraft.core.BlockPos a1) { return false; }
    public void m_46961_(net.minecraft.core.BlockPos a0, boolean a1) { m_46953_(a0, a1, null); }
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.entity.Entity m_6815_(int a0) { net.minecraft.world.entity.Entity e = entities.get(a0); return e == null || e.m_213877_() ? null : e; }
    public net.minecraft.util.RandomSource m_213780_() { if (f_46441_ == null) f_46441_ = new net.minecraft.util.RandomSource(); return f_46441_; } // the level's random
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return new net.minecraft.world.item.crafting.RecipeManager(); }
    public boolean m_151570_(net.minecraft.core.BlockPos a0) { return false; }
    public int m_141937_() { return 0; }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.block.state.BlockState getFluidState(net.minecraft.core.BlockPos a0) { return null; }
    public void m_7471_(net.minecraft.core.BlockPos a0, boolean a1) { putBlock(a0, null); }
    public boolean m_46739_(net.minecraft.core.BlockPos a0) { return false; }
    public int m_151558_() { return 0; }
    /** The level's damage sources. */
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }
    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();
    public int m_46803_(net.minecraft.core.BlockPos a0) { return 0; }
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos a0) { return null; }
    public boolean m_46749_(net.minecraft.core.BlockPos a0) { return false; }
    public boolean m_46953_(net.minecraft.core.BlockPos a0, boolean a1, net.minecraft.world.entity.Entity a2) { return !m_8055_(a0).m_60795_() && putBlock(a0, null); }
    public long m_46468_() { return dayTime; }
    public void m_6263_(java.lang.Object a0, double a1, double a2, double a3, java.lang.Object a4, net.minecraft.sounds.SoundSource a5, float a6, float a7) {}
    public net.minecraft.world.level.GameRules m_46469_() { return null; }
    public void m_46796_(int a0, net.minecraft.core.BlockPos a1, int a2) {}
    public boolean m_45527_(net.minecraft.core.BlockPos a0) { return a0.m_123342_() >= surfaceY(a0.m_123341_(), a0.m_123343_()); }
    public boolean m_45756_(net.minecraft.world.entity.Entity a0, java.lang.Object a1) { return false; }
    public void m_7785_(double a0, double a1, double a2, java.lang.Object a3, net.minecraft.sounds.SoundSource a4, float a5, float a6, boolean a7) {}
    public net.minecraft.world.entity.player.Player m_45930_(net.minecraft.world.entity.LivingEntity a0, double a1) { return nearestPlayer(a0.m_20185_(), a0.m_20186_(), a0.m_20189_(), a1); }
    public net.minecraft.world.Difficulty m_46791_() { return null; }
    public void m_5594_(java.lang.Object a0, net.minecraft.core.BlockPos a1, java.lang.Object a2, net.minecraft.sounds.SoundSource a3, float a4, float a5) {}
    public void m_7106_(java.lang.Object a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    public boolean m_46462_() { return false; }
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID a0) { for (net.minecraft.world.entity.player.Player p : m_6907_()) if (p.m_20148_().equals(a0)) return p; return null; }
    public boolean m_46461_() { return false; }
    public void m_7605_(net.minecraft.world.entity.Entity a0, byte a1) {}
    public boolean m_45752_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) { return false; }
    public void m_7260_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.block.state.BlockState a2, int a3) {}
    /** Light of the layer at the position: full sky light where the sky is open; no block light is kept here. */
    public int m_45517_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return a0 == LightLayer.SKY && m_45527_(a1) ? 15 : 0; }
    public net.minecraft.world.level.chunk.ChunkSource m_7726_() { return null; }
    public net.minecraft.server.MinecraftServer m_7654_() { return null; }
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return surfaceY(a1, a2); }
    public void m_220400_(net.minecraft.world.entity.player.Player a0, java.lang.Object a1, net.minecraft.world.phys.Vec3 a2) {}
    public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types a0, net.minecraft.core.BlockPos a1) { return new net.minecraft.core.BlockPos(a1.m_123341_(), surfaceY(a1.m_123341_(), a1.m_123343_()), a1.m_123343_()); }
    /** clip: the first block other than air on the line (as a full cube), with the point and face where the line enters it; else a miss at the line's end. */
    public net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext a0) {
        net.minecraft.world.phys.Vec3 from = a0.from, to = a0.to, d = to.m_82546_(from);
        int steps = (int) Math.ceil(d.m_82553_() * 8);
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 p = from.m_82549_(d.m_82490_(steps == 0 ? 0 : (double) i / steps));
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274446_(p);
            if (m_8055_(pos).m_60795_()) continue;
            net.minecraft.world.phys.AABB cube = new net.minecraft.world.phys.AABB(pos);
            net.minecraft.world.phys.Vec3 at = cube.m_82371_(from, to).orElse(from);
            net.minecraft.core.Direction face = at.f_82479_ <= cube.f_82288_ ? net.minecraft.core.Direction.WEST : at.f_82479_ >= cube.f_82291_ ? net.minecraft.core.Direction.EAST
                    : at.f_82481_ <= cube.f_82290_ ? net.minecraft.core.Direction.NORTH : at.f_82481_ >= cube.f_82293_ ? net.minecraft.core.Direction.SOUTH
                    : at.f_82480_ <= cube.f_82289_ ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
            return new net.minecraft.world.phys.BlockHitResult(at, face, pos, false);
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, (net.minecraft.core.Direction) net.minecraft.core.Direction.m_122372_((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_), net.minecraft.core.BlockPos.m_274446_(to));
    }
    /* end of members written from callers */
    // The entities added to the level (m_7967_), by id; a removed one is no longer found. The lookups
    // return a fresh list each time (the callers may sort it). The host ticks them (tickEntities); nothing moves them.
    private final java.util.Map<Integer, net.minecraft.world.entity.Entity> entities = new java.util.LinkedHashMap<>();
    /** The entities in the level that are not removed. */
    protected java.util.List<net.minecraft.world.entity.Entity> levelEntities() {
        java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entities.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }
    /** The nearest player within the distance (any distance when it is negative), or null. */
    protected net.minecraft.world.entity.player.Player nearestPlayer(double x, double y, double z, double max) {
        net.minecraft.world.entity.player.Player best = null;
        double bestSq = max < 0 ? Double.MAX_VALUE : max * max;
        for (net.minecraft.world.entity.player.Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if (d <= bestSq) { bestSq = d; best = p; }
        }
        return best;
    }
    /** The players in the level. */
    public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() { return m_45976_(net.minecraft.world.entity.player.Player.class, null); }
    /** The entities of the class inside the box (every one for a null box). */
    public <T> java.util.List<T> m_45976_(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : levelEntities()) if (a0.isInstance(e) && (a1 == null || a1.m_82381_(e.m_20191_()))) out.add(a0.cast(e));
        return out;
    }
    /** The entities of the class inside the box that pass the test. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_6443_(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super T> a2) {
        java.util.List<T> out = m_45976_(a0, a1);
        if (a2 != null) out.removeIf(e -> !a2.test(e));
        return out;
    }
    /** The entities other than the given one inside the box that pass the test. */
    public java.util.List<net.minecraft.world.entity.Entity> m_6249_(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> a2) {
        java.util.List<net.minecraft.world.entity.Entity> out = m_6443_(net.minecraft.world.entity.Entity.class, a1, a2);
        out.remove(a0);
        return out;
    }
    public boolean isClientSide;
    /** The entity of the class inside the box that meets the conditions for the looker, nearest to the point. */
    public <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(java.lang.Class<? extends T> a0, net.minecraft.world.entity.ai.targeting.TargetingConditions a1, net.minecraft.world.entity.LivingEntity a2, double a3, double a4, double a5, net.minecraft.world.phys.AABB a6) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : m_45976_(a0, a6)) {
            double d = e.m_20275_(a3, a4, a5);
            if (d < bestSq && a1.m_26885_(a2, e)) { best = e; bestSq = d; }
        }
        return best;
    }
    public void playSound(net.minecraft.world.entity.player.Player a0, net.minecraft.core.BlockPos a1, net.minecraft.sounds.SoundEvent a2, net.minecraft.sounds.SoundSource a3, float a4, float a5) {}
    public boolean m_46470_() { return false; }
    public boolean m_46471_() { return false; }
    public int m_5736_() { return 0; }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos a0) { return new net.minecraft.core.Holder<>(); } // an untagged biome
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(java.lang.Class<T> a0, net.minecraft.world.phys.AABB a1, java.util.function.Predicate<? super T> a2) { return m_6443_(a0, a1, a2); }

    // The level's blocks: a state per set position (unset positions read as air), the block entity of each
    // entity block, and the game and day time, which the host advances by one each server tick.
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.HashMap<>();
    private long gameTime, dayTime;

    /** setBlock with the usual flags (update neighbours and clients). */
    public void m_46597_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { m_7731_(a0, a1, 3); }

    /** Sets the day time. */
    public void m_8615_(long a0) { dayTime = a0; }

    /** The height map of every kind: one above the highest set block of the column, or the bottom of the level. */
    private int surfaceY(int x, int z) {
        int top = m_141937_();
        for (net.minecraft.core.BlockPos p : blocks.keySet())
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() + 1 > top) top = p.m_123342_() + 1;
        return top;
    }

    /** The block entity at the position leaves the level (setRemoved, m_7651_). */
    private void dropBlockEntity(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    /** A player leaves the level at once (changing dimension): it is no longer found or ticked here. */
    public void m_143261_(net.minecraft.server.level.ServerPlayer a0, net.minecraft.world.entity.Entity.RemovalReason a1) { entities.remove(a0.m_19879_()); }

    /** The entities' tick: each entity in the level that is not removed ticks (m_8119_), in the order added; one removed by an earlier tick is skipped. */
    public void tickEntities() {
        for (net.minecraft.world.entity.Entity e : levelEntities()) if (!e.m_213877_()) e.m_8119_();
    }

    /** One tick of the host: game and day time run on by one. */
    public void tickTime() { gameTime++; dayTime++; }

    /**
     * Puts the state at the position (null or air clears it). A changed state runs the old block's onRemove
     * (m_6810_) and the new block's onPlace (m_6807_). A change of block drops the old block entity,
     * (setRemoved), and a block carrying one gets a fresh block entity from its newBlockEntity (m_142194_), then onLoad.
     */
    private boolean putBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        pos = pos.m_7949_();
        net.minecraft.world.level.block.state.BlockState old = m_8055_(pos);
        if (state == null || state.m_60795_()) {
            if (blocks.remove(pos) == null) return false;
            net.minecraft.world.level.block.state.BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
            old.m_60734_().m_6810_(old, this, pos, air, false);
            dropBlockEntity(pos);
            return true;
        }
        blocks.put(pos, state);
        if (old != state) old.m_60734_().m_6810_(old, this, pos, state, false);
        if (old.m_60734_() != state.m_60734_() || !blockEntities.containsKey(pos)) {
            dropBlockEntity(pos);
            if (state.m_60734_() instanceof net.minecraft.world.level.block.BaseEntityBlock eb) {
                net.minecraft.world.level.block.entity.BlockEntity be = eb.m_142194_(pos, state);
                if (be != null) {
                    be.f_58857_ = this;
                    blockEntities.put(pos, be);
                    be.onLoad();
                }
            }
        } else {
            blockEntities.get(pos).setBlockStateStandIn(state);
        }
        if (old != state) state.m_60734_().m_6807_(state, this, pos, old, false);
        return true;
    }
}
