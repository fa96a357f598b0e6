// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The host's walker: what each cell is to a mob of its size (open, walkable on a floor, blocked, a door, a fence,
 * water), where a search starts (the cell above the ground under the mob; a floater's in water, the water's top) and which cells a walker reaches from a
 * cell: the four sides and the diagonals between two free sides, one block up, or down a fall of up to three.
 */
public class WalkNodeEvaluator {
    public int f_77315_;
    public int f_77316_;
    public int f_77317_;
    public net.minecraft.world.entity.LivingEntity f_77313_;
    public it.unimi.dsi.fastutil.ints.Int2ObjectMap<net.minecraft.world.level.pathfinder.Node> f_77314_ = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
    public net.minecraft.world.level.BlockGetter f_77312_;
    private boolean canPassDoors, canOpenDoors, canFloat;
    private final it.unimi.dsi.fastutil.longs.Long2ObjectMap<BlockPathTypes> typeCache = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    private static final int MAX_FALL = 3;
    public WalkNodeEvaluator() {}
    /** The type of a cell on its own, by the block there and under it (a free cell over a floor is walkable); a block's own path type comes first. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_8086_(net.minecraft.world.level.BlockGetter a0, int a1, int a2, int a3) {
        BlockPos pos = new BlockPos(a1, a2, a3);
        BlockPathTypes t = raw(a0, pos);
        if (t != BlockPathTypes.OPEN) return t;
        BlockPathTypes below = raw(a0, pos.m_7495_());
        return below != BlockPathTypes.WALKABLE && below != BlockPathTypes.OPEN && below != BlockPathTypes.WATER ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
    }
    private static BlockPathTypes raw(BlockGetter level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        BlockPathTypes own = st.getBlockPathType(level, pos, null);
        if (own != null) return own;
        if (st.m_60795_()) return BlockPathTypes.OPEN;
        net.minecraft.world.level.block.Block b = st.m_60734_();
        if (b instanceof net.minecraft.world.level.block.DoorBlock) {
            boolean open = st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_) && Boolean.TRUE.equals(st.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_));
            return open ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        if (b instanceof net.minecraft.world.level.block.FenceBlock || b instanceof net.minecraft.world.level.block.WallBlock
                || b instanceof net.minecraft.world.level.block.FenceGateBlock && !Boolean.TRUE.equals(st.m_61143_(net.minecraft.world.level.block.FenceGateBlock.f_53341_))) return BlockPathTypes.FENCE;
        if (!st.m_60819_().m_76178_()) return BlockPathTypes.WATER;
        return st.m_60812_(level, pos).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.BLOCKED;
    }
    /** The type of the cell where a mob of this evaluator's size stands at x, y, z: the worst type its body touches. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_7209_(net.minecraft.world.level.BlockGetter a0, int a1, int a2, int a3, net.minecraft.world.entity.Mob a4) {
        java.util.EnumSet<BlockPathTypes> all = java.util.EnumSet.noneOf(BlockPathTypes.class);
        BlockPathTypes first = m_264561_(a0, a1, a2, a3, all, BlockPathTypes.BLOCKED, a4.m_20183_());
        if (all.contains(BlockPathTypes.FENCE)) return BlockPathTypes.FENCE;
        BlockPathTypes worst = BlockPathTypes.BLOCKED;
        for (BlockPathTypes t : all) {
            if (a4.m_21439_(t) < 0.0F) return t;
            if (a4.m_21439_(t) >= a4.m_21439_(worst)) worst = t;
        }
        return first == BlockPathTypes.OPEN && a4.m_21439_(worst) == 0.0F && f_77315_ <= 1 ? BlockPathTypes.OPEN : worst;
    }
    /** Gathers the types of the cells a body of this size covers from x, y, z; the first cell's type is returned. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_264561_(net.minecraft.world.level.BlockGetter a0, int a1, int a2, int a3, java.util.EnumSet<net.minecraft.world.level.pathfinder.BlockPathTypes> a4, net.minecraft.world.level.pathfinder.BlockPathTypes a5, net.minecraft.core.BlockPos a6) {
        for (int i = 0; i < f_77315_; i++)
            for (int j = 0; j < f_77316_; j++)
                for (int k = 0; k < f_77317_; k++) {
                    BlockPathTypes t = m_264405_(a0, a6, m_8086_(a0, a1 + i, a2 + j, a3 + k));
                    if (i == 0 && j == 0 && k == 0) a5 = t;
                    a4.add(t);
                }
        return a5;
    }
    /** A closed door is walkable for a mob that opens and passes doors; an open one is blocked for a mob that passes none. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_264405_(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.pathfinder.BlockPathTypes a2) {
        if (a2 == BlockPathTypes.DOOR_WOOD_CLOSED && canOpenDoors && canPassDoors) return BlockPathTypes.WALKABLE_DOOR;
        if (a2 == BlockPathTypes.DOOR_OPEN && !canPassDoors) return BlockPathTypes.BLOCKED;
        return a2;
    }
    /** The type of a cell for the mob, kept for the search. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_77567_(net.minecraft.world.entity.LivingEntity a0, int a1, int a2, int a3) {
        return typeCache.computeIfAbsent(BlockPos.m_121882_(a1, a2, a3), k -> m_7209_(f_77312_, a1, a2, a3, (net.minecraft.world.entity.Mob) a0));
    }
    public void m_77351_(boolean a0) { canPassDoors = a0; }
    public void m_77355_(boolean a0) { canOpenDoors = a0; }
    public void m_77358_(boolean a0) { canFloat = a0; }
    public boolean m_77360_() { return canOpenDoors; }
    public net.minecraft.world.level.pathfinder.Target m_7568_(int a0, int a1, int a2) { return new Target(m_5676_(a0, a1, a2)); }
    /** Prepares a search of the mob in the region: its size in cells, fresh nodes. */
    public void m_6028_(net.minecraft.world.level.PathNavigationRegion a0, net.minecraft.world.entity.Mob a1) {
        f_77312_ = a0;
        f_77313_ = a1;
        f_77314_.clear();
        typeCache.clear();
        f_77315_ = (int) Math.floor(a1.m_20205_() + 1.0F);
        f_77316_ = (int) Math.floor(a1.m_20206_() + 1.0F);
        f_77317_ = f_77315_;
    }
    public void m_6802_() { f_77312_ = null; f_77313_ = null; typeCache.clear(); }
    /** The start: for a floater in water the top water cell of its column, on the ground the cell at the mob's feet, else the cell above the first solid block under it. */
    public net.minecraft.world.level.pathfinder.Node m_7171_() {
        BlockPos at = f_77313_.m_20183_();
        int y;
        if (canFloat && f_77313_.m_20069_()) {
            for (y = at.m_123342_(); f_77312_.m_6425_(new BlockPos(at.m_123341_(), y, at.m_123343_())).m_205070_(net.minecraft.tags.FluidTags.f_13131_); y++) {}
            y--;
        } else if (f_77313_.m_20096_()) y = (int) Math.floor(f_77313_.m_20186_() + 0.5);
        else {
            BlockPos p = at;
            int min = f_77313_.m_9236_().m_141937_();
            while (p.m_123342_() > min && f_77312_.m_8055_(p).m_60812_(f_77312_, p).m_83281_()) p = p.m_7495_();
            y = p.m_123342_() + 1;
        }
        return m_230631_(new BlockPos(at.m_123341_(), y, at.m_123343_()));
    }
    protected net.minecraft.world.level.pathfinder.Node m_5676_(int a0, int a1, int a2) { return f_77314_.computeIfAbsent(Node.m_77295_(a0, a1, a2), k -> new Node(a0, a1, a2)); }
    /** The cells a walker reaches from the node. */
    public int m_6065_(net.minecraft.world.level.pathfinder.Node[] a0, net.minecraft.world.level.pathfinder.Node a1) {
        int n = 0;
        int stepUp = f_77313_.m_21439_(m_77567_(f_77313_, a1.f_77271_, a1.f_77272_ + 1, a1.f_77273_)) >= 0.0F ? 1 : 0;
        double floor = floor(new BlockPos(a1.f_77271_, a1.f_77272_, a1.f_77273_));
        int[][] sides = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};
        Node[] side = new Node[4];
        for (int d = 0; d < 4; d++) {
            side[d] = accepted(a1.f_77271_ + sides[d][0], a1.f_77272_, a1.f_77273_ + sides[d][1], stepUp, floor);
            if (side[d] != null && !side[d].f_77279_ && (side[d].f_77281_ >= 0.0F || a1.f_77281_ < 0.0F)) a0[n++] = side[d];
        }
        int[][] diagonals = {{3, 1}, {3, 2}, {0, 1}, {0, 2}};
        for (int[] dg : diagonals) {
            Node a = side[dg[0]], b = side[dg[1]];
            if (a == null || b == null || a.f_77272_ > a1.f_77272_ || b.f_77272_ > a1.f_77272_ || a.f_77281_ < 0.0F || b.f_77281_ < 0.0F
                    || a.f_77282_ == BlockPathTypes.WALKABLE_DOOR || b.f_77282_ == BlockPathTypes.WALKABLE_DOOR) continue;
            Node c = accepted(a1.f_77271_ + sides[dg[0]][0] + sides[dg[1]][0], a1.f_77272_, a1.f_77273_ + sides[dg[0]][1] + sides[dg[1]][1], stepUp, floor);
            if (c != null && !c.f_77279_ && c.f_77282_ != BlockPathTypes.WALKABLE_DOOR && c.f_77281_ >= 0.0F) a0[n++] = c;
        }
        return n;
    }
    /** The node a walker takes at x, y, z: there, a step up, or the floor it falls to; null where it cannot go. */
    private Node accepted(int x, int y, int z, int stepUp, double floorLevel) {
        if (floor(new BlockPos(x, y, z)) - floorLevel > 1.125) return null;
        BlockPathTypes t = m_77567_(f_77313_, x, y, z);
        float malus = f_77313_.m_21439_(t);
        Node node = malus >= 0.0F ? costed(x, y, z, t, malus) : null;
        if (t == BlockPathTypes.WALKABLE) return node;
        if ((node == null || node.f_77281_ < 0.0F) && stepUp > 0 && t != BlockPathTypes.FENCE) node = accepted(x, y + 1, z, stepUp - 1, floorLevel);
        if (t == BlockPathTypes.OPEN) {
            int min = f_77313_.m_9236_().m_141937_();
            for (int fallen = 0; t == BlockPathTypes.OPEN; fallen++) {
                if (--y < min || fallen >= MAX_FALL) return blocked(x, y, z);
                t = m_77567_(f_77313_, x, y, z);
                malus = f_77313_.m_21439_(t);
                if (malus < 0.0F) return blocked(x, y, z);
                if (t != BlockPathTypes.OPEN) return costed(x, y, z, t, malus);
            }
        }
        return node;
    }
    /** The floor of a cell for this mob: a floater in water is at the middle of the water cell, else on the floor under it (m_77611_). */
    private double floor(BlockPos pos) {
        return canFloat && f_77312_.m_6425_(pos).m_205070_(net.minecraft.tags.FluidTags.f_13131_) ? pos.m_123342_() + 0.5 : m_77611_(f_77312_, pos);
    }
    private Node costed(int x, int y, int z, BlockPathTypes t, float malus) {
        Node node = m_5676_(x, y, z);
        node.f_77282_ = t;
        node.f_77281_ = Math.max(node.f_77281_, malus);
        return node;
    }
    private Node blocked(int x, int y, int z) {
        Node node = m_5676_(x, y, z);
        node.f_77282_ = BlockPathTypes.BLOCKED;
        node.f_77281_ = -1.0F;
        return node;
    }
    /** The node at a position with its type and malus for the mob. */
    public net.minecraft.world.level.pathfinder.Node m_230631_(net.minecraft.core.BlockPos a0) {
        Node node = m_5676_(a0.m_123341_(), a0.m_123342_(), a0.m_123343_());
        node.f_77282_ = m_77567_(f_77313_, node.f_77271_, node.f_77272_, node.f_77273_);
        node.f_77281_ = f_77313_.m_21439_(node.f_77282_);
        return node;
    }
    /** getBlockPathTypeStatic: the type of the cell on its own (m_8086_). */
    public static net.minecraft.world.level.pathfinder.BlockPathTypes m_77604_(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1) {
        BlockPos p = (BlockPos) a1;
        return new WalkNodeEvaluator().m_8086_(a0, p.m_123341_(), p.m_123342_(), p.m_123343_());
    }
    /** The height of the floor under a cell: the top of the block below (that block's own height when it has none). */
    public static double m_77611_(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1) {
        BlockPos below = a1.m_7495_();
        net.minecraft.world.phys.shapes.VoxelShape shape = a0.m_8055_(below).m_60812_(a0, below);
        return below.m_123342_() + (shape.m_83281_() ? 0.0 : shape.m_83297_(net.minecraft.core.Direction.Axis.Y));
    }
}
