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
    /** setBlock: puts the state; a change then updates the six neighbours' shapes (see setBlock below). */
    public boolean m_7731_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, int a2) { return setBlock(a0, a1, a2, 512); }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_46472_() { return null; }
    /** scheduleTick: the block at the position gets a tick (its m_213897_) after the delay, if it is still that block; one waits per position and block. */
    public void m_186460_(net.minecraft.core.BlockPos a0, java.lang.Object a1, int a2) { blockTicks.putIfAbsent(java.util.List.of(a0.m_7949_(), a1), gameTime + a2); }
    // The scheduled block ticks (position and block) and the game time each is due, in the order scheduled.
    private final java.util.Map<java.util.List<Object>, Long> blockTicks = new java.util.LinkedHashMap<>();

    /** The scheduled ticks due by now in loaded chunks, earliest first, taken off the schedule: position and block. */
    protected java.util.List<java.util.List<Object>> dueBlockTicks() {
        java.util.List<java.util.List<Object>> due = new java.util.ArrayList<>();
        for (java.util.Map.Entry<java.util.List<Object>, Long> t : blockTicks.entrySet())
            if (t.getValue() <= gameTime && m_46749_((net.minecraft.core.BlockPos) t.getKey().get(0))) due.add(t.getKey());
        due.sort(java.util.Comparator.comparing(blockTicks::get));
        due.forEach(blockTicks::remove);
        return due;
    }
    public long m_46467_() { return gameTime; }
    /** addFreshEntity: Forge's EntityJoinLevelEvent is posted first; a cancelled entity is not added. */
    public boolean m_7967_(java.lang.Object a0) {
        net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) a0;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(e, this))) return false;
        entities.put(e.m_19879_(), e);
        if (e instanceof net.minecraft.world.entity.player.Player p) players.put(e.m_19879_(), p);
        e.onAddedToWorld();
        // Forge's StartTracking: a server level's players track the entities in it (the reach of TRACKING_ENTITY).
        if (this instanceof net.minecraft.server.level.ServerLevel) {
            for (net.minecraft.world.entity.player.Player p : new java.util.ArrayList<>(players.values()))
                if (p != e) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(p, e));
            if (e instanceof net.minecraft.world.entity.player.Player p) for (net.minecraft.world.entity.Entity o : new java.util.ArrayList<>(entities.values()))
                if (o != e && !o.m_213877_()) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(p, o));
        }
        return true;
    }
    /** hasChunksAt: whether every chunk of the blocks between the two positions is loaded. */
    public boolean m_46832_(net.minecraft.core.BlockPos a0, net.minecraft.core.BlockPos a1) {
        for (int x = a0.m_123341_() >> 4; x <= a1.m_123341_() >> 4; x++)
            for (int z = a0.m_123343_() >> 4; z <= a1.m_123343_() >> 4; z++) if (!m_7232_(x, z)) return false;
        return true;
    }
    /** hasChunkAt: whether the position's chunk is loaded. */
    public boolean m_46805_(net.minecraft.core.BlockPos a0) { return m_7232_(a0.m_123341_() >> 4, a0.m_123343_() >> 4); }
    public void m_46961_(net.minecraft.core.BlockPos a0, boolean a1) { m_46953_(a0, a1, null); }
    /** getChunkAt: a view of the position's chunk over the level's blocks. */
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(net.minecraft.core.BlockPos a0) { return new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(a0)); }
    public net.minecraft.world.entity.Entity m_6815_(int a0) { net.minecraft.world.entity.Entity e = entities.get(a0); return e == null || e.m_213877_() ? null : e; }
    public net.minecraft.util.RandomSource m_213780_() { if (f_46441_ == null) f_46441_ = new net.minecraft.util.RandomSource(); return f_46441_; } // the level's random
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return new net.minecraft.world.item.crafting.RecipeManager(); }
    /** Outside the build height: below the bottom or at/above the top. */
    public boolean m_151570_(net.minecraft.core.BlockPos a0) { return a0.m_123342_() < m_141937_() || a0.m_123342_() >= m_151558_(); }
    /** The bottom of the overworld's build height. */
    public int m_141937_() { return -64; }
    public void m_7471_(net.minecraft.core.BlockPos a0, boolean a1) { m_7731_(a0, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3); }
    /** Inside the build height and the world's horizontal bounds (30 million blocks each way). */
    public boolean m_46739_(net.minecraft.core.BlockPos a0) { return !m_151570_(a0) && a0.m_123341_() >= -30000000 && a0.m_123343_() >= -30000000 && a0.m_123341_() < 30000000 && a0.m_123343_() < 30000000; }
    /** The top of the overworld's build height (exclusive). */
    public int m_151558_() { return 320; }
    /** getMinSection: the lowest 16-block section of the build height. */
    public int m_151560_() { return m_141937_() >> 4; }
    /** getSectionsCount: the 16-block sections of the build height. */
    public int m_151559_() { return (m_151558_() - m_141937_()) >> 4; }
    /** getSectionIndex: the index of the section holding the height, counted from the lowest. */
    public int m_151564_(int a0) { return (a0 >> 4) - m_151560_(); }
    /** The level's damage sources. */
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }
    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();
    /** getMaxLocalRawBrightness: the raw brightness at the position with the sky darkened as at this time of day. */
    public int m_46803_(net.minecraft.core.BlockPos a0) { return m_45524_(a0, skyDarken()); }
    /** The fluid at the position: the fluid of its block state. */
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos a0) { return m_8055_(a0).m_60819_(); }
    /** Whether the position is inside the build height and its chunk is loaded (m_7232_). */
    public boolean m_46749_(net.minecraft.core.BlockPos a0) { return !m_151570_(a0) && m_7232_(a0.m_123341_() >> 4, a0.m_123343_() >> 4); }
    /** destroyBlock: the block there goes (false for air); with a1 its drops fall there first. */
    public boolean m_46953_(net.minecraft.core.BlockPos a0, boolean a1, net.minecraft.world.entity.Entity a2) { return destroyBlock(a0, a1, 512); }
    private boolean destroyBlock(net.minecraft.core.BlockPos a0, boolean a1, int left) {
        net.minecraft.world.level.block.state.BlockState state = m_8055_(a0);
        if (state.m_60795_()) return false;
        if (a1) net.minecraft.world.level.block.Block.dropResources(state, this, a0);
        return setBlock(a0, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3, left);
    }
    public long m_46468_() { return dayTime; }
    public void m_6263_(java.lang.Object a0, double a1, double a2, double a3, java.lang.Object a4, net.minecraft.sounds.SoundSource a5, float a6, float a7) {}
    /** The game rules: the server's, or the level's own where it has no server. */
    public net.minecraft.world.level.GameRules m_46469_() { net.minecraft.server.MinecraftServer s = m_7654_(); return s != null ? s.m_129900_() : gameRules; }
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    public void m_46796_(int a0, net.minecraft.core.BlockPos a1, int a2) {}
    public boolean m_45527_(net.minecraft.core.BlockPos a0) { return a0.m_123342_() >= surfaceY(a0.m_123341_(), a0.m_123343_()); }
    /** noCollision: no block's collision shape meets the box (that of a cell just under it too: a fence reaches 1.5 up). */
    public boolean m_45756_(net.minecraft.world.entity.Entity a0, java.lang.Object a1) {
        net.minecraft.world.phys.AABB box = (net.minecraft.world.phys.AABB) a1;
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_) - 1; y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
                    for (net.minecraft.world.phys.AABB b : m_8055_(p).m_60812_(this, p).m_83216_(x, y, z).m_83299_()) if (b.m_82381_(box)) return false;
                }
        return true;
    }
    public void m_7785_(double a0, double a1, double a2, java.lang.Object a3, net.minecraft.sounds.SoundSource a4, float a5, float a6, boolean a7) {}
    public net.minecraft.world.entity.player.Player m_45930_(net.minecraft.world.entity.LivingEntity a0, double a1) { return nearestPlayer(a0.m_20185_(), a0.m_20186_(), a0.m_20189_(), a1); }
    /** getDifficulty: a dedicated server's default, easy. */
    public net.minecraft.world.Difficulty m_46791_() { return net.minecraft.world.Difficulty.EASY; }
    public void m_5594_(java.lang.Object a0, net.minecraft.core.BlockPos a1, java.lang.Object a2, net.minecraft.sounds.SoundSource a3, float a4, float a5) {}
    public void m_7106_(java.lang.Object a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
    /** isNight: whenever it is not day. */
    public boolean m_46462_() { return !m_46461_(); }
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID a0) { for (net.minecraft.world.entity.player.Player p : m_6907_()) if (p.m_20148_().equals(a0)) return p; return null; }
    /**
     * isDay: the sky darkens by less than 4 of 11 at this time of day:
     * from about tick 23460 of a day to about tick 12540 of the next.
     */
    public boolean m_46461_() { return skyDarken() < 4; }
    /** How much the sky darkens, 0 to 11, at this time of day (the sun's angle from the day time, no rain here). */
    private int skyDarken() {
        double frac = dayTime / 24000.0 - 0.25;
        frac -= Math.floor(frac);
        double timeOfDay = (frac * 2.0 + (0.5 - Math.cos(frac * Math.PI) / 2.0)) / 3.0;
        double light = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(timeOfDay * Math.PI * 2.0)));
        return (int) ((1.0 - light) * 11.0);
    }
    public void m_7605_(net.minecraft.world.entity.Entity a0, byte a1) {}
    /** isUnobstructed: the state's collision shape at the position is empty or meets no living entity that is not removed. */
    public boolean m_45752_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) {
        if (a0.m_60812_(this, a1).m_83281_()) return true;
        return m_6443_(net.minecraft.world.entity.LivingEntity.class, new net.minecraft.world.phys.AABB(a1), e -> !e.m_213877_()).isEmpty();
    }
    public void m_7260_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.block.state.BlockState a2, int a3) {}
    /** Light of the layer at the position: full sky light where nothing is set above it (the block there, e.g. a crop, lets it in); no block light is kept here. */
    public int m_45517_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return a0 == LightLayer.SKY && m_45527_(a1.m_7494_()) ? 15 : 0; }
    /** The raw brightness: the sky light less the given darkening, or the block light (none is kept). */
    public int m_45524_(net.minecraft.core.BlockPos a0, int a1) { return Math.max(0, m_45517_(LightLayer.SKY, a0) - a1); }
    public net.minecraft.world.level.chunk.ChunkSource m_7726_() { return null; }
    public net.minecraft.server.MinecraftServer m_7654_() { return null; }
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return surfaceY(a1, a2); }
    public void m_220400_(net.minecraft.world.entity.player.Player a0, java.lang.Object a1, net.minecraft.world.phys.Vec3 a2) {}
    public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types a0, net.minecraft.core.BlockPos a1) { return new net.minecraft.core.BlockPos(a1.m_123341_(), surfaceY(a1.m_123341_(), a1.m_123343_()), a1.m_123343_()); }
    /**
     * The clip: walks the blocks the ray crosses, in order, and stops at the first whose shape for the context (a whole
     * block or none here) or, when the context asks for fluids, whose fluid it enters; a miss ends at the ray's end.
     */
    public net.minecraft.world.phys.BlockHitResult m_45547_(net.minecraft.world.level.ClipContext a0) {
        net.minecraft.world.phys.Vec3 from = a0.from(), to = a0.to();
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(d[i]);
            next[i] = step[i] == 0 ? Double.MAX_VALUE : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * delta[i];
        }
        int axis = -1;
        for (double t = 0; t <= 1; ) {
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(cell[0], cell[1], cell[2]);
            net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
            if (!a0.shape(state, this, pos).m_83281_() || a0.fluidStops(state.m_60819_())) {
                if (axis < 0) return new net.minecraft.world.phys.BlockHitResult(from, clipFace(d, -1, null), pos, true);
                return new net.minecraft.world.phys.BlockHitResult(new net.minecraft.world.phys.Vec3(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t), clipFace(d, axis, step), pos, false);
            }
            axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, clipFace(new double[]{-d[0], -d[1], -d[2]}, -1, null), net.minecraft.core.BlockPos.m_274446_(to));
    }

    /** The face a ray going along d enters a block through on the axis (0 x, 1 y, 2 z); with none, the face it meets head on. */
    private static net.minecraft.core.Direction clipFace(double[] d, int axis, int[] step) {
        if (axis < 0) axis = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
        boolean up = step != null ? step[axis] < 0 : d[axis] < 0;
        return switch (axis) {
            case 0 -> up ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST;
            case 1 -> up ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN;
            default -> up ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH;
        };
    }
    /* end of members written from callers */
    // The entities added to the level (m_7967_), by id; a removed one is no longer found. The lookups
    // return a fresh list each time (the callers may sort it). The host ticks them (tickEntities); nothing moves them.
    private final java.util.Map<Integer, net.minecraft.world.entity.Entity> entities = new java.util.LinkedHashMap<>();
    // The players among them, which the chunk cache and the mod ask for often.
    private final java.util.Map<Integer, net.minecraft.world.entity.player.Player> players = new java.util.LinkedHashMap<>();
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
    public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() { return levelPlayers(); }
    /** The players in the level that are not removed. */
    protected java.util.List<net.minecraft.world.entity.player.Player> levelPlayers() {
        java.util.List<net.minecraft.world.entity.player.Player> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.player.Player p : players.values()) if (!p.m_213877_()) out.add(p);
        return out;
    }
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
    /** isThundering: a thunderstorm is on (it rains too). */
    public boolean m_46470_() { return raining && thundering; }
    /** isRaining: the weather the level was last set to (ServerLevel.m_8606_), until its rain time runs out. */
    public boolean m_46471_() { return raining; }
    protected boolean raining, thundering;
    protected int rainTime;
    public int m_5736_() { return 0; }
    /** The biome at the block: what the generator's biome source gives at its quarter position, else an untagged biome of the plains' climate. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos a0) {
        net.minecraft.world.level.biome.BiomeSource source = m_7726_() instanceof net.minecraft.server.level.ServerChunkCache c ? c.m_8481_().m_62218_() : null;
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = source == null ? null : source.m_203407_(a0.m_123341_() >> 2, a0.m_123342_() >> 2, a0.m_123343_() >> 2, null);
        return biome != null ? biome : new net.minecraft.core.Holder<>(PLAINS);
    }
    // The plain world's biome: the plains' temperature and downfall.
    private static final net.minecraft.world.level.biome.Biome PLAINS = new net.minecraft.world.level.biome.Biome(new net.minecraft.world.level.biome.Biome.ClimateSettings(0.8F, 0.4F));

    // The level's blocks: a state per set position (unset positions read as air), the block entity of each
    // entity block, and the game and day time, which the host advances by one each server tick.
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = new it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap<>(BY_PACKED_POSITION);
    // The positions hash by their packed form, well mixed (a town's platform sets millions of blocks, whose own hashes
    // would crowd into few buckets).
    private static final it.unimi.dsi.fastutil.Hash.Strategy<net.minecraft.core.BlockPos> BY_PACKED_POSITION = new it.unimi.dsi.fastutil.Hash.Strategy<>() {
        @Override public int hashCode(net.minecraft.core.BlockPos p) { return p == null ? 0 : it.unimi.dsi.fastutil.HashCommon.long2int(it.unimi.dsi.fastutil.HashCommon.mix(p.m_121878_())); }
        @Override public boolean equals(net.minecraft.core.BlockPos a, net.minecraft.core.BlockPos b) { return a == null ? b == null : a.equals(b); }
    };
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.HashMap<>();
    // The set positions of each chunk, by its packed position.
    private final java.util.Map<Long, java.util.Set<net.minecraft.core.BlockPos>> blocksByChunk = new java.util.HashMap<>();

    /** The set positions in the chunk (empty when none). */
    public java.util.Set<net.minecraft.core.BlockPos> blocksIn(int cx, int cz) { return blocksByChunk.getOrDefault(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz), new java.util.HashSet<>()); }

    /** The block entities in the chunk, by position. */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntitiesIn(int cx, int cz) {
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> out = new java.util.HashMap<>();
        for (net.minecraft.core.BlockPos p : blocksIn(cx, cz)) if (blockEntities.containsKey(p)) out.put(p, blockEntities.get(p));
        return out;
    }

    /** The chunks holding blocks or entities put into the level, by their packed positions. */
    public java.util.Set<Long> chunksHoldingPutThings() {
        java.util.Set<Long> out = new java.util.HashSet<>();
        blocksByChunk.forEach((k, v) -> { if (!v.isEmpty()) out.add(k); });
        for (net.minecraft.world.entity.Entity e : levelEntities()) out.add(net.minecraft.world.level.ChunkPos.m_151388_(e.m_20183_()));
        return out;
    }

    /** Whether blocks or entities were put into the chunk. */
    public boolean holdsPutThings(int cx, int cz) {
        return !blocksIn(cx, cz).isEmpty() || entityChunks().contains(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
    }
    // The chunks holding entities, by packed position, worked out again each tick and when entities are added or leave
    // (the chunk cache asks for each chunk it is asked about).
    private java.util.Set<Long> entityChunks;
    private long entityChunksTime;
    private int entityChunksCount;
    private java.util.Set<Long> entityChunks() {
        if (entityChunks == null || entityChunksTime != gameTime || entityChunksCount != entities.size()) {
            entityChunks = new java.util.HashSet<>();
            for (net.minecraft.world.entity.Entity e : levelEntities()) entityChunks.add(net.minecraft.world.level.ChunkPos.m_151388_(e.m_20183_()));
            entityChunksTime = gameTime;
            entityChunksCount = entities.size();
        }
        return entityChunks;
    }
    private long gameTime, dayTime;

    /** setBlock with the usual flags (update neighbours and clients). */
    public void m_46597_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { m_7731_(a0, a1, 3); }

    /** Sets the day time. */
    public void m_8615_(long a0) { dayTime = a0; }

    /** The height map of every kind: one above the highest set block of the column, or the bottom of the level. */
    public int surfaceY(int x, int z) {
        java.util.BitSet heights = columns.get(column(x, z));
        return heights == null || heights.isEmpty() ? m_141937_() : m_141937_() + heights.length();
    }

    // The set heights of each column from the bottom of the level (by packed x and z), and the count of set blocks in
    // each 16-block section of each chunk (by packed chunk position), kept as blocks are put and cleared.
    private final java.util.Map<Long, java.util.BitSet> columns = new java.util.HashMap<>();
    private final java.util.Map<Long, java.util.TreeMap<Integer, Integer>> sectionCounts = new java.util.HashMap<>();

    private static long column(int x, int z) { return (long) x << 32 ^ (z & 0xFFFFFFFFL); }

    /** The sections of the chunk that hold set blocks, bottom up. */
    public java.util.Set<Integer> sectionsIn(int cx, int cz) {
        java.util.TreeMap<Integer, Integer> counts = sectionCounts.get(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
        return counts == null ? java.util.Set.of() : counts.keySet();
    }

    /** Notes a block set (or cleared) at the position in its column and section. */
    private void index(net.minecraft.core.BlockPos pos, boolean set) {
        int y = pos.m_123342_();
        if (y >= m_141937_()) columns.computeIfAbsent(column(pos.m_123341_(), pos.m_123343_()), k -> new java.util.BitSet()).set(y - m_141937_(), set);
        sectionCounts.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_151388_(pos), k -> new java.util.TreeMap<>()).merge(y >> 4, set ? 1 : -1, (a, b) -> a + b == 0 ? null : a + b);
    }

    /** The block entity at the position leaves the level (setRemoved, m_7651_). */
    private void dropBlockEntity(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    /** A player leaves the level at once (changing dimension, logging out): removed with the reason (Forge's EntityLeaveLevelEvent), it is no longer found or ticked here. */
    public void m_143261_(net.minecraft.server.level.ServerPlayer a0, net.minecraft.world.entity.Entity.RemovalReason a1) {
        players.remove(a0.m_19879_());
        a0.m_142687_(a1);
        entities.remove(a0.m_19879_());
    }

    /**
     * The entities' tick: each entity in the level that is not removed ticks (m_8119_), in the order added; one removed by
     * an earlier tick is skipped. A passenger whose vehicle is in the level ticks with it instead: after the vehicle, each
     * passenger it still carries rides (m_6083_: its tick, then the vehicle places it), then that passenger's own.
     * Then each living player touches the entities its box, grown by 1 across and 0.5 up and down, meets (m_6123_).
     * Then each block entity in a loaded chunk ticks whose block state gives a ticker for its kind.
     */
    public void tickEntities() {
        entities.values().removeIf(net.minecraft.world.entity.Entity::m_213877_);
        players.values().removeIf(net.minecraft.world.entity.Entity::m_213877_);
        java.util.List<net.minecraft.world.entity.Entity> all = levelEntities();
        java.util.Set<net.minecraft.world.entity.Entity> here = new java.util.HashSet<>(all);
        for (net.minecraft.world.entity.Entity e : all) {
            if (e.m_213877_() || e.m_20202_() != null && here.contains(e.m_20202_())) continue;
            e.m_8119_();
            tickPassengers(e);
        }
        for (net.minecraft.world.entity.player.Player p : levelPlayers())
            if (p.m_6084_()) for (net.minecraft.world.entity.Entity e : m_6249_(p, p.m_20191_().m_82377_(1.0, 0.5, 1.0), null)) e.m_6123_(p);
        tickBlockEntities();
    }

    /** The passengers the vehicle carries ride with it (rideTick), theirs after them. */
    private static void tickPassengers(net.minecraft.world.entity.Entity vehicle) {
        for (net.minecraft.world.entity.Entity p : vehicle.m_20197_()) {
            if (p.m_213877_() || p.m_20202_() != vehicle) continue;
            p.m_6083_();
            tickPassengers(p);
        }
    }

    /** The block entities' tick: the ticker of the block entity's state for its kind (m_142354_), when it gives one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (net.minecraft.world.level.block.entity.BlockEntity be : new java.util.ArrayList<>(blockEntities.values())) {
            net.minecraft.core.BlockPos pos = be.m_58899_();
            if (be.m_58901_() || !m_46749_(pos)) continue;
            net.minecraft.world.level.block.state.BlockState state = be.m_58900_();
            if (!(state.m_60734_() instanceof net.minecraft.world.level.block.BaseEntityBlock block)) continue;
            net.minecraft.world.level.block.entity.BlockEntityTicker ticker = block.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.m_58903_());
            if (ticker != null) ticker.tick(this, pos, state, be);
        }
    }

    /** One tick of the host: game and day time run on by one. */
    public void tickTime() { gameTime++; dayTime++; if (raining && --rainTime <= 0) raining = thundering = false; }

    /** Sets the game time (the server level's data does). */
    protected void setGameTime(long time) { gameTime = time; }

    // The order the neighbours' shapes are updated in.
    private static final net.minecraft.core.Direction[] SHAPE_ORDER = { net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST,
            net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP };

    /**
     * Puts the state; if that changed the position's state and flag 16 is not given, each neighbour's state is asked its
     * shape against it (updateShape, m_7417_, the direction from the neighbour to the changed block) and the answer set
     * in its place where it differs, with the flags less 1 and 32 and one less recursion left; one that becomes air is
     * destroyed on the server with its drops (destroyBlock), unless flag 32.
     */
    private boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int left) {
        net.minecraft.world.level.block.state.BlockState old = m_8055_(pos);
        if (!putBlock(pos, state)) return false;
        net.minecraft.world.level.block.state.BlockState now = m_8055_(pos);
        if (now == old || (flags & 16) != 0 || left <= 0) return true;
        for (net.minecraft.core.Direction d : SHAPE_ORDER) {
            net.minecraft.core.BlockPos n = pos.m_121945_(d);
            net.minecraft.world.level.block.state.BlockState was = m_8055_(n), shape = was.m_60734_().m_7417_(was, d.m_122424_(), now, this, n, pos);
            if (shape == was) continue;
            if (!shape.m_60795_()) setBlock(n, shape, flags & -34, left - 1);
            else if (!f_46443_) destroyBlock(n, (flags & 32) == 0, left - 1);
        }
        return true;
    }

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
            blocksIn(pos.m_123341_() >> 4, pos.m_123343_() >> 4).remove(pos);
            index(pos, false);
            net.minecraft.world.level.block.state.BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
            old.m_60734_().m_6810_(old, this, pos, air, false);
            dropBlockEntity(pos);
            return true;
        }
        if (blocks.put(pos, state) == null) index(pos, true);
        blocksByChunk.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_151388_(pos), k -> new it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet<>(BY_PACKED_POSITION)).add(pos);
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
