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

/**
 * The {@link SapperPlanner.Terrain} a sapper plans against: world state read once per
 * position and cached for the life of this instance.
 *
 * <p>Breakable blocks are priced by their real dig time with the best of the given
 * tools.
 */
public final class WorldTerrain implements SapperPlanner.Terrain {

    /** Block tag of blocks a sapper may cut wherever it is not protected. */
    public static final TagKey<Block> DIGGABLE =
            BlockTags.create(new ResourceLocation("alvidor", "sapper_diggable"));

    /** Heaviest kind a sapper will cut. Unbreakable blocks (negative hardness) stay off the menu. */
    public static final float MAX_HARDNESS = 5.0F;

    /** Extra weight on breaking compared to plain dig time. */
    private static final float BREAK_MARKUP = 1.5F;

    /** A falling block above a cut settles into the gap. */
    private static final float FALLING_ABOVE_MARKUP = 3.0F;

    private final BlockGetter world;
    private final BlockPos min;
    private final BlockPos max;
    /**
     * Keyed by packed block position; protectedChunks is keyed by chunkKey.
     */
    private final LongOpenHashSet fresh;
    private final LongOpenHashSet protectedChunks;
    private final Block scaffold;
    private final List<ItemStack> tools;
    /**
     * Each position is read once; later world changes are not seen by this instance.
     */
    private final Long2ObjectOpenHashMap<BlockState> cache = new Long2ObjectOpenHashMap<>();

    public WorldTerrain(
            BlockGetter world,
            BlockPos min,
            BlockPos max,
            LongOpenHashSet fresh,
            LongOpenHashSet protectedChunks,
            Block scaffold,
            List<ItemStack> tools) {
        this.world = world;
        this.min = min;
        this.max = max;
        this.fresh = fresh;
        this.protectedChunks = protectedChunks;
        this.scaffold = scaffold;
        this.tools = tools;
    }

    private BlockState st(BlockPos p) {
        return cache.computeIfAbsent(p.m_121878_(), k -> world.m_8055_(p));
    }

    @Override
    public boolean inBounds(BlockPos p) {
        return p.m_123341_() >= min.m_123341_()
                && p.m_123341_() <= max.m_123341_()
                && p.m_123342_() >= min.m_123342_()
                && p.m_123342_() <= max.m_123342_()
                && p.m_123343_() >= min.m_123343_()
                && p.m_123343_() <= max.m_123343_();
    }

    @Override
    public boolean passable(BlockPos p) {
        BlockState s = st(p);
        // Passable means no fluid, an empty collision shape and no hazard.
        return s.m_60819_().m_76178_()
                && s.m_60812_(world, p).m_83281_()
                && !hazard(s);
    }

    @Override
    public boolean floor(BlockPos p) {
        BlockState s = st(p);
        // A floor needs a non-empty collision shape, no fluid and no hazard.
        return s.m_60819_().m_76178_()
                && !s.m_60812_(world, p).m_83281_()
                && !hazard(s);
    }

    /** Fire and other blocks a sapper must not walk through or stand on. */
    static boolean hazard(BlockState s) {
        return s.m_204336_(BlockTags.f_13076_)
                || s.m_204336_(BlockTags.f_13087_)
                || s.m_60713_(Blocks.f_50128_)
                || s.m_60713_(Blocks.f_50450_)
                || s.m_60713_(Blocks.f_50033_)
                || s.m_60713_(Blocks.f_50685_)
                || s.m_60713_(Blocks.f_152499_)
                || s.m_60713_(Blocks.f_50070_);
    }

    @Override
    public boolean empty(BlockPos p) {
        return st(p).m_60795_();
    }

    @Override
    public int breakCost(BlockPos p) {
        BlockState s = st(p);
        // -1 tells the planner the block cannot be cut.
        if (!breakable(s, p)) {
            return -1;
        }
        // draw swaps the best dig tool in before cutting, so price with the best one.
        int best = Integer.MAX_VALUE;
        for (ItemStack tool : tools) {
            // With an empty tool list best stays Integer.MAX_VALUE, and Math.round clamps the
            // marked-up cost back to Integer.MAX_VALUE.
            best = Math.min(best, digTicks(s, world, p, tool));
        }
        // Example: a 30-tick dig costs 45, or 135 with a falling block above.
        float c = best * BREAK_MARKUP;
        // a falling block above drops into the hole.
        if (st(p.m_7494_()).m_60734_() instanceof FallingBlock) {
            c *= FALLING_ABOVE_MARKUP;
        }
        return Math.round(c);
    }

    /**
     * Cuttable: an allowed kind with no fluid next to it, and either the scaffold, or
     * outside protected chunks and freshly placed or tagged diggable.
     */
    private boolean breakable(BlockState s, BlockPos p) {
        if (!allowedKind(s, world, p)) return false;
        for (Direction d : Direction.values()) {
            // Fluid in any of the six neighbours forbids the cut.
            if (!st(p.m_121945_(d)).m_60819_().m_76178_()) return false;
        }
        // The scaffold skips the protection and fresh/tag checks but still needs an allowed kind
        // and no fluid around.
        if (s.m_60713_(scaffold)) return true;
        // Chunk granularity, the same check as liveBreakable.
        if (protectedChunks.contains(chunkKey(p))) return false;
        return fresh.contains(p.m_121878_()) || s.m_204336_(DIGGABLE);
    }

    /**
     * The block-kind criterion: no fluid, no block entity, not doors/gates/trapdoors,
     * real hardness no higher than the ceiling. Pure — shared by the planner and the
     * live check so they cannot disagree.
     */
    public static boolean allowedKind(BlockState s, BlockGetter w, BlockPos p) {
        if (!s.m_60819_().m_76178_() || s.m_155947_()) {
            return false; // waterlogged or holding a block entity
        }
        Block b = s.m_60734_();
        if (b instanceof DoorBlock || b instanceof FenceGateBlock || b instanceof TrapDoorBlock) {
            return false;
        }
        float h = s.m_60800_(w, p);
        // Negative hardness marks unbreakable blocks, so they are never allowed.
        return h >= 0f && h <= MAX_HARDNESS;
    }

    /**
     * The same rule a plan is filtered with, resolved from live level state.
     */
    public static boolean liveBreakable(
            ServerLevel level, BlockPos p, LongOpenHashSet protectedChunks, Block scaffold) {
        BlockState s = level.m_8055_(p);
        if (!allowedKind(s, level, p)) return false;
        for (Direction d : Direction.values()) {
            // Neighbour fluids are read live here, not from a cache; keep this rule in step with
            // breakable.
            if (!level.m_6425_(p.m_121945_(d)).m_76178_()) return false;
        }
        if (s.m_60713_(scaffold)) return true;
        if (protectedChunks.contains(chunkKey(p))) return false;
        return FreshPlacements.isFresh(level, p) || s.m_204336_(DIGGABLE);
    }

    /**
     * Dig time in ticks after vanilla's formula: 30 per hardness point with the right
     * tool, 100 without, divided by tool speed. A bare hand stays plannable at its
     * real, slow rate.
     */
    public static int digTicks(BlockState s, BlockGetter w, BlockPos p, ItemStack tool) {
        float h = s.m_60800_(w, p);
        // Zero hardness still costs one tick; negative hardness also returns 1 here.
        if (h <= 0f) {
            return 1;
        }
        // Speed is floored at 1 so a bare hand or a slow item never divides below the base rate.
        float speed = Math.max(1f, tool.m_41691_(s));
        boolean right = !s.m_60834_() || tool.m_41735_(s);
        // Example: hardness 1.5, speed 4 with the right tool gives 4/1.5/30 ≈ 0.089 per tick, so
        // 12 ticks; speed 1 without the right tool gives 150 ticks.
        float perTick = speed / h / (right ? 30f : 100f);
        return Math.max(1, (int) Math.ceil(1f / perTick));
    }

    /** The dig-protection cell: a 16×16 chunk. */
    public static long chunkKey(BlockPos p) {
        // The arithmetic shift floors negatives too: x = -1 lies in chunk -1, not 0.
        return ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }
}
