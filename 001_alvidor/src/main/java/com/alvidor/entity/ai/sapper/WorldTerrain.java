package com.alvidor.entity.ai.sapper;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Live-world {@link SapperPlanner.Terrain}: reads the level and applies the
 *  integer cost model. A small per-search cache keeps repeated block reads cheap.
 *  Never places. */
public final class WorldTerrain implements SapperPlanner.Terrain {
    /** Multiplier applied to the vanilla break time. */
    private static final float BREAK_MARKUP = 1.5f;
    /** Extra multiplier when a {@link FallingBlock} sits above the cell. */
    private static final float FALLING_ABOVE_MARKUP = 3.0f;

    /** Maximum block hardness the digger will break. */
    public static final float MAX_HARDNESS = 5.0f;

    /** Opt-in terrain the digger may remove beyond its own fresh placements. */
    public static final TagKey<Block> DIGGABLE =
            BlockTags.create(new ResourceLocation("alvidor", "sapper_diggable"));

    private final BlockGetter world;
    private final BlockPos min, max;
    private final LongOpenHashSet fresh;
    private final LongOpenHashSet protectedChunks;
    private final Block scaffold;
    private final List<ItemStack> tools;
    /**
     * Cached states are never dropped, so an instance reflects the world as it was first read.
     * Build a new one for each search rather than reusing it after blocks change.
     */
    private final Long2ObjectOpenHashMap<BlockState> cache = new Long2ObjectOpenHashMap<>();

    public WorldTerrain(BlockGetter world, BlockPos min, BlockPos max,
                        LongOpenHashSet fresh, LongOpenHashSet protectedChunks, Block scaffold,
                        List<ItemStack> tools) {
        this.world = world; this.min = min; this.max = max; this.fresh = fresh;
        this.protectedChunks = protectedChunks; this.scaffold = scaffold; this.tools = tools;
    }

    private BlockState st(BlockPos p) {
        // Keyed by the packed long position, so each cell is read from the world at most once per
        // instance.
        return cache.computeIfAbsent(p.m_121878_(), k -> world.m_8055_(p));
    }

    @Override public boolean inBounds(BlockPos p) {
        return p.m_123341_() >= min.m_123341_() && p.m_123341_() <= max.m_123341_()
            && p.m_123342_() >= min.m_123342_() && p.m_123342_() <= max.m_123342_()
            && p.m_123343_() >= min.m_123343_() && p.m_123343_() <= max.m_123343_();
    }
    /** Dry, without collision and not a hazard. */
    @Override public boolean passable(BlockPos p) {
        var s = st(p);
        return s.m_60819_().m_76178_() && s.m_60812_(world, p).m_83281_()
            && !hazard(s);
    }
    @Override public boolean floor(BlockPos p) {
        var s = st(p);
        // Differs from passable only in needing a non-empty collision shape, so no cell is both
        // passable and a floor. Fluid or a hazard makes a cell neither.
        return s.m_60819_().m_76178_() && !s.m_60812_(world, p).m_83281_()
            && !hazard(s);
    }
    /** Blocks the digger never paths through or stands on. */
    static boolean hazard(BlockState s) {
        return s.m_204336_(BlockTags.f_13076_) || s.m_204336_(BlockTags.f_13087_)
            || s.m_60713_(Blocks.f_50128_) || s.m_60713_(Blocks.f_50450_)
            || s.m_60713_(Blocks.f_50033_) || s.m_60713_(Blocks.f_50685_)
            || s.m_60713_(Blocks.f_152499_) || s.m_60713_(Blocks.f_50070_);
    }
    @Override public boolean empty(BlockPos p) { return st(p).m_60795_(); }

    /** Integer-tick break cost = best digging ticks over the tools × markup (× 3 if the
     *  cell above is a falling block). −1 if the cell may not be broken. */
    @Override public int breakCost(BlockPos p) {
        BlockState s = st(p);
        if (!breakable(s, p)) return -1;
        // With an empty tool list, best stays Integer.MAX_VALUE and Math.round clamps the product
        // back to Integer.MAX_VALUE. The cell then reads as breakable at maximum cost rather than
        // -1.
        int best = Integer.MAX_VALUE;
        for (ItemStack t : tools) best = Math.min(best, digTicks(s, world, p, t));
        float c = best * BREAK_MARKUP;
        if (st(p.m_7494_()).m_60734_() instanceof FallingBlock) {
            c *= FALLING_ABOVE_MARKUP;
        }
        // Example: 45 dig ticks give 67.5, rounded to 68; with a falling block above, 202.5 rounds
        // to 203. Since digTicks is at least 1, the smallest cost is 2.
        return Math.round(c);
    }

    /** A cell is a dig target only if its kind is allowed, no neighbor holds fluid, and
     *  it is our scaffold, or it lies outside the protected chunks and is either a fresh
     *  placement or in the {@link #DIGGABLE} tag. */
    private boolean breakable(BlockState s, BlockPos p) {
        // The kind and fluid checks come before the scaffold exemption, so scaffold of a
        // disallowed kind or next to fluid is still refused.
        if (!allowedKind(s, world, p)) return false;
        // Never open a cell next to fluid.
        for (Direction d : Direction.values()) {
            // Neighbor reads go through the cache and may fall outside the search bounds.
            if (!st(p.m_121945_(d)).m_60819_().m_76178_()) return false;
        }
        // Scaffold is exempt from chunk protection.
        if (s.m_60713_(scaffold)) return true;
        if (protectedChunks.contains(chunkKey(p))) return false;
        return fresh.contains(p.m_121878_()) || s.m_204336_(DIGGABLE);
    }

    /** Kind check shared by the planner and the live check: no fluid, no block entity,
     *  no door/gate/trapdoor, and hardness between 0 and {@link #MAX_HARDNESS}. */
    public static boolean allowedKind(BlockState s, BlockGetter w, BlockPos p) {
        if (!s.m_60819_().m_76178_()) return false; // water/lava is movement, not terrain
        if (s.m_155947_()) return false;             // block entities
        Block b = s.m_60734_();
        if (b instanceof DoorBlock || b instanceof FenceGateBlock || b instanceof TrapDoorBlock)
            return false;                               // interactive movable components
        float h = s.m_60800_(w, p);
        // A negative hardness marks an unbreakable block. Zero passes here and costs one tick in
        // digTicks.
        if (h < 0f || h > MAX_HARDNESS) return false;   // unbreakable or too hard
        return true;
    }

    /** Live break check against a {@link ServerLevel}: same kind and fluid-neighbor rules
     *  as the planner; scaffold is always breakable, protected chunks never are, and
     *  otherwise the block must be fresh per {@link FreshPlacements#isFresh} or in the
     *  {@link #DIGGABLE} tag. */
    public static boolean liveBreakable(ServerLevel level,
                                        BlockPos p, LongOpenHashSet protectedChunks,
                                        Block scaffold) {
        // Differs from breakable in reading the level directly, with no cache, and in asking
        // FreshPlacements instead of the per-search fresh set.
        var s = level.m_8055_(p);
        if (!allowedKind(s, level, p)) return false;
        for (Direction d : Direction.values()) {
            if (!level.m_6425_(p.m_121945_(d)).m_76178_()) return false;
        }
        if (s.m_60713_(scaffold)) return true;
        if (protectedChunks.contains(chunkKey(p))) return false;
        return FreshPlacements.isFresh(level, p) || s.m_204336_(DIGGABLE);
    }

    /** Ticks to break the block with the given tool, from the vanilla hardness/speed
     *  formula (30 per hardness with the right tool, 100 without). */
    public static int digTicks(BlockState s, BlockGetter w, BlockPos p, ItemStack t) {
        float h = s.m_60800_(w, p);
        if (h <= 0f) return 1;                                // instant-break
        float speed = Math.max(1f, t.m_41691_(s));           // tool speed, at least bare-hand
        boolean canHarvest = !s.m_60834_()
            || t.m_41735_(s);
        // Example: hardness 1.5 at speed 1 with the right tool gives 1/1.5/30 per tick, so 45
        // ticks; without it, 150. At speed 8 with it, 5.625 rounds up to 6.
        float perTick = speed / h / (canHarvest ? 30f : 100f);
        return Math.max(1, (int) Math.ceil(1f / perTick));
    }

    public static long chunkKey(BlockPos p) {
        // Arithmetic shift floors negative coordinates, so x = -1 lands in chunk -1. Keys in
        // protectedChunks must be packed the same way.
        return ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }
}
