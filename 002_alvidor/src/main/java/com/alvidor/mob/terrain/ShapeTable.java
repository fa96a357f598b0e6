package com.alvidor.mob.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Maps every block state to a compact {@code short} collision code, computed once per state id.
 *
 * <p>Plain full cubes without flags share {@link #CUBE}, empty unflagged states share {@link #NONE}, and states whose
 * collision cannot be cached without context are {@link #UNSUPPORTED}. Every other state gets its own code from
 * {@link #FIRST_SHAPE} on, whose facts are baked into arrays that are republished after each new code and read
 * without locking.
 */
public final class ShapeTable {

    /** No collision and no flags. */
    public static final short NONE = 0;
    /** A plain full cube with no flags. */
    public static final short CUBE = 1;
    /** A state whose collision depends on context or could not be probed. */
    public static final short UNSUPPORTED = -1;
    /** First baked shape code; {@code code - FIRST_SHAPE} indexes the per-code arrays. */
    public static final short FIRST_SHAPE = 2;

    private short[] code = new short[0];
    private boolean[] known = new boolean[0];
    private final List<VoxelShape> shapes = new ArrayList<>();
    private final List<Boolean> larges = new ArrayList<>();
    /** Snapshots of the baked shapes/largeness in code order, replaced after each new code and read lock-free. */
    private volatile VoxelShape[] shapeArr = new VoxelShape[0];
    private volatile boolean[] largeArr = new boolean[0];
    /** {@link #flags} bits: the state holds a fluid, burns (fire tag or lava), or overrides the inside hook. */
    public static final int F_FLUID = 1, F_FIRE = 2, F_INSIDE = 4;

    /** The code of a state, computed on first request and cached by state id. */
    public short codeOf(BlockState st) {
        // Air returns NONE before the arrays are touched, so air never forces them to grow.
        if (st.m_60795_()) return NONE;            // air — cheapest path, no slot
        int id = Block.f_49791_.m_7447_(st);       // stable state id
        if (id >= code.length) {
            // Grows straight to the id map's reported size, so later ids fit without regrowing.
            // For example, id 5000 with a size of 20000 gives arrays of 20000.
            int n = Math.max(Block.f_49791_.m_13562_(), id + 1);
            code = java.util.Arrays.copyOf(code, n);
            known = java.util.Arrays.copyOf(known, n);
        }
        // code[] defaults to 0, which is NONE. known separates "never computed" from a computed
        // NONE.
        if (!known[id]) {
            short c = compute(st);
            code[id] = c;
            known[id] = true;
        }
        return code[id];
    }

    /** The real shape for a baked code; valid only for {@code code >= FIRST_SHAPE}. */
    public VoxelShape shape(short code) { return shapeArr[code - FIRST_SHAPE]; }

    /** Whether a code's collision is large ({@link #CUBE} counts as large). */
    public boolean large(short code) { return code == CUBE || (code >= FIRST_SHAPE && largeArr[code - FIRST_SHAPE]); }

    /** The fluid/fire/inside flag bits for a code ({@code 0} for {@link #NONE}/{@link #CUBE}). */
    public int flags(short code) { return code < FIRST_SHAPE ? 0 : flagArr[code - FIRST_SHAPE]; }

    /** Whether a code has an empty collision shape. */
    public boolean noCollision(short code) { return code == NONE || (code >= FIRST_SHAPE && emptyArr[code - FIRST_SHAPE]); }

    /** Whether a code's collision is exactly a full cube and may be solved by AABB arithmetic. */
    public boolean cube(short code) { return code == CUBE || (code >= FIRST_SHAPE && cubeArr[code - FIRST_SHAPE]); }

    /** How many baked shape codes exist. */
    public int size() { return shapes.size(); }

    /** Per-code facts, appended as codes are baked and republished as arrays. */
    private final List<Integer> flagList = new ArrayList<>();
    private final List<Boolean> emptyList = new ArrayList<>();
    private final List<Boolean> cubeList = new ArrayList<>();
    private volatile int[] flagArr = new int[0];
    private volatile boolean[] emptyArr = new boolean[0];
    private volatile boolean[] cubeArr = new boolean[0];

    /** Classify one state as empty, cube, a baked shape or unsupported. */
    private short compute(BlockState st) {
        // Context-dependent states are rejected before any probe runs.
        if (contextDependent(st) || st.m_271730_()) return UNSUPPORTED;
        VoxelShape shapeHere;
        VoxelShape shapeFar;
        int flagBits;
        try {
            // Probe the collision at two different positions; a position-dependent shape shows up as a mismatch.
            shapeHere = st.m_60742_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, CollisionContext.m_82749_());
            shapeFar  = st.m_60742_(EmptyBlockGetter.INSTANCE, new BlockPos(7, 64, -3), CollisionContext.m_82749_());
            flagBits  = (st.m_60819_().m_76178_() ? 0 : F_FLUID)              // the state holds a fluid
                      | ((st.m_204336_(BlockTags.f_13076_) || st.m_60713_(Blocks.f_49991_)) ? F_FIRE : 0) // fire tag or lava
                      | (InsideHook.blockHas(st.m_60734_()) ? F_INSIDE : 0);  // the block reacts to entities inside it
        } catch (Throwable t) {   // the probe needed a real level or entity
            return UNSUPPORTED;
        }
        // Identity is the fast path. Otherwise the two m_83299_ lists must be equal, or the state
        // is rejected.
        if (shapeHere != shapeFar && !shapeHere.m_83299_().equals(shapeFar.m_83299_())) return UNSUPPORTED;
        // flagged states always get their own code so their flags are kept
        if (flagBits == 0 && shapeHere == Shapes.m_83144_()) return CUBE;                               // plain cube: solve by AABB arithmetic
        if (flagBits == 0 && shapeHere.m_83281_()) return NONE;                                         // nothing to collide with or flag
        // At most 32765 baked codes. The highest is 2 + 32765 - 1 = 32766, which still fits in a
        // short.
        if (shapes.size() >= 32765) return UNSUPPORTED;   // keep codes within short range
        shapes.add(shapeHere);
        larges.add(st.m_60779_());
        flagList.add(flagBits);
        emptyList.add(shapeHere.m_83281_());
        cubeList.add(shapeHere == Shapes.m_83144_());
        // Codes follow append order, code = FIRST_SHAPE + index. The first baked shape has index 0
        // and code 2.
        int n = shapes.size();
        boolean[] largeFlags = new boolean[n];
        boolean[] emptyFlags = new boolean[n];
        boolean[] cubeFlags = new boolean[n];
        int[] flagValues = new int[n];
        for (int i = 0; i < n; i++) {
            largeFlags[i] = larges.get(i);
            emptyFlags[i] = emptyList.get(i);
            cubeFlags[i] = cubeList.get(i);
            flagValues[i] = flagList.get(i);
        }
        // Publish fresh arrays so lock-free readers never see a partly filled one.
        largeArr = largeFlags;
        emptyArr = emptyFlags;
        cubeArr = cubeFlags;
        flagArr = flagValues;
        shapeArr = shapes.toArray(new VoxelShape[0]);
        return (short) (FIRST_SHAPE + n - 1);
    }

    /**
     * Whether a state's collision shape depends on the colliding entity or the world around it, so that a context-free
     * probe cannot capture it: scaffolding, powder snow, shulker boxes and two further specific blocks.
     */
    static boolean contextDependent(BlockState st) {
        // Blocks are matched by class or instance, not by state, so every state of these blocks is
        // unsupported.
        Block b = st.m_60734_();
        return b instanceof ScaffoldingBlock || b instanceof PowderSnowBlock || b instanceof ShulkerBoxBlock
            || b == Blocks.f_50110_ || b == Blocks.f_152480_;
    }
}
