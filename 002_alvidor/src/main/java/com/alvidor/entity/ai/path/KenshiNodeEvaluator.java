/*
 * Extends the walking node evaluator so one pathfinding search can also produce ladder-style
 * climbs, pillar and bridge building, water exits and running jumps, on top of the base
 * neighbours. m_6065_ collects the base neighbours, prunes some of them, and then appends the
 * extra moves. For each neighbour it fills matching slots in edgeCost, edgeMove and edgeSpeed,
 * which are meant to be read by index alongside the returned node array. World reads go through
 * three per-position byte caches (cells, stand, sturdy), which are emptied by both lifecycle
 * overrides. Jump landings are also memoised across searches in each catalogue's JumpCache, but
 * only once setNow has been given a non-negative time.
 */
package com.alvidor.entity.ai.path;

import com.alvidor.AlviDor;
import com.alvidor.block.door.AbstractSlidingDoorBlockEntity;
import com.alvidor.block.door.DoorInteractions;
import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.nav.CellRules;
import com.alvidor.war.siege.BreakIn;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

/**
 * The three edge arrays are parallel to the node array returned by m_6065_: slot i describes the
 * move to out[i]. They stay valid only until the next call overwrites them.
 */
public final class KenshiNodeEvaluator extends WalkNodeEvaluator {
    /** Профайл прыжков — потоко-безопасный счётчик наносекунд в addJumps. */
    public static final AtomicLong JUMP_NANOS = new AtomicLong();
    /**
     * Written into the cost slot of every base neighbour, as distinct from the explicit costs set
     * by the added moves.
     */
    public static final float DEFAULT_COST = -1.0f;

    /**
     * When null, m_6065_ adds no jumps, climbs, builds or water exits, and standableGoal treats
     * water as not a goal.
     */
    private MoveProfile profile;
    final float[] edgeCost = new float[64];
    /** Тип движения ребра. */
    final int[] edgeMove = new int[64];
    /** Скорость прыжка; 0 — не прыжок. */
    final float[] edgeSpeed = new float[64];
    private boolean peaceful;

    public void setProfile(MoveProfile p) {
        profile = p;
    }

    /**
     * True only for a KenshiMobBase whose m_5448_ is null and whose brain has a non-empty
     * guardHome. Such mobs are later denied jumps that drop PEACEFUL_MAX_DROP blocks or more.
     */
    public static boolean peaceful(Mob mob) {
        return mob instanceof KenshiMobBase km
                && km.m_5448_() == null && km.brain().guardHome() != null
                && !km.brain().guardHome().isEmpty();
    }

    @Override
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        // peaceful is fixed here for the whole search. The caches are cleared because their
        // entries were read through f_77312_ and must not carry over into another search.
        super.m_6028_(region, mob);
        peaceful = peaceful(mob);
        cells.clear();
        sturdy.clear();
        stand.clear();
    }

    @Override
    public void m_6802_() {
        super.m_6802_();
        cells.clear();
        sturdy.clear();
        stand.clear();
    }


    @Override
    public Node m_7171_() {
        // The start node is picked in two special cases. If the mob's m_20096_ flag is false while
        // it stands in a CLIMB cell, the search starts from that cell. If the flag is true but
        // nothing SOLID lies directly beneath, it starts from a nearby column that does have
        // support.
        BlockPos at = f_77313_.m_20183_();
        if (!f_77313_.m_20096_() && cell(at.m_123341_(), at.m_123342_(), at.m_123343_()) == CLIMB) {
            return m_230631_(at);
        }
        if (f_77313_.m_20096_() && cell(at.m_123341_(), at.m_123342_() - 1, at.m_123343_()) != SOLID) {
            AABB bb = f_77313_.m_20191_();
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            // The -1e-6 stops a box edge that lies exactly on a block boundary from pulling in the
            // next column. For example, minX 3.7 and maxX 5.0 scan x = 3 and 4, not 5. Among the
            // columns with a SOLID cell below, the one whose centre is nearest the mob's
            // horizontal position wins.
            for (int x = (int) Math.floor(bb.f_82288_); x <= (int) Math.floor(bb.f_82291_ - 1e-6); x++) {
                for (int z = (int) Math.floor(bb.f_82290_); z <= (int) Math.floor(bb.f_82293_ - 1e-6); z++) {
                    if (cell(x, at.m_123342_() - 1, z) == SOLID) {
                        double dx = x + 0.5 - f_77313_.m_20185_(), dz = z + 0.5 - f_77313_.m_20189_();
                        double d = dx * dx + dz * dz;
                        if (d < bestD) {
                            bestD = d;
                            best = new BlockPos(x, at.m_123342_(), z);
                        }
                    }
                }
            }
            if (best != null) {
                return m_230631_(best);
            }
        }
        return super.m_7171_();
    }

    /**
     * CLIMB cells count as goals without consulting path types. Otherwise the type must have a
     * non-negative malus from m_21439_, and it must be a walkable or door type, or water when the
     * profile swims.
     */
    public boolean standableGoal(int x, int y, int z) {
        byte c = cell(x, y, z);
        if (c == CLIMB) {
            return true;
        }
        BlockPathTypes t = m_77567_(f_77313_, x, y, z);
        if (f_77313_.m_21439_(t) < 0) {
            return false;
        }
        return switch (t) {
            case WALKABLE, WALKABLE_DOOR, DOOR_OPEN, DOOR_WOOD_CLOSED -> true;
            case WATER -> profile != null && profile.swims();
            default -> false;
        };
    }

    /**
     * Joins the path types at y-1, y and y+1 with "/", for example "WALKABLE/OPEN/OPEN".
     */
    public String debugType(int x, int y, int z) {
        return String.valueOf(m_77567_(f_77313_, x, y - 1, z)) + "/"
                + String.valueOf(m_77567_(f_77313_, x, y, z)) + "/"
                + String.valueOf(m_77567_(f_77313_, x, y + 1, z));
    }

    @Override
    protected Node m_5676_(int x, int y, int z) {
        // Nodes are interned by packed coordinate, so repeated requests for one position return
        // the same KNode. Neighbour code can therefore rely on the f_77279_ flag of a shared
        // instance.
        return f_77314_.computeIfAbsent(Node.m_77295_(x, y, z), k -> new KNode(x, y, z));
    }

    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        BlockPathTypes t = super.m_7209_(level, x, y, z, mob);
        // Types other than the door types, BLOCKED and FENCE pass through unchanged. A fence is
        // reinterpreted only when it is a FenceGateBlock whose f_53341_ property is false.
        if (t != BlockPathTypes.DOOR_WOOD_CLOSED && t != BlockPathTypes.WALKABLE_DOOR
                && t != BlockPathTypes.BLOCKED) {
            if (t != BlockPathTypes.FENCE) {
                return t;
            }
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!(state.m_60734_() instanceof FenceGateBlock) || state.m_61143_(FenceGateBlock.f_53341_)) {
                return t;
            }
            if (!DoorInteractions.mobMayOpenGate(mob.m_9236_(), new BlockPos(x, y, z), mob)) {
                return BlockPathTypes.FENCE;
            }
            // A gate the mob may open becomes a door type, chosen by m_77360_, so the base
            // evaluator can route through it like a wooden door.
            return m_77360_() ? BlockPathTypes.WALKABLE_DOOR : BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        return doorType(level, t, x, y, z);
    }

    private final BlockPos.MutableBlockPos doorPos = new BlockPos.MutableBlockPos();
    private static final float PILLAR_COST = 6.0F;
    private static final float BRIDGE_COST = 5.0F;

    /**
     * Refines door-related types. A wooden door the mob may not open becomes BLOCKED. A BLOCKED
     * sliding door becomes OPEN when its master block entity is locked and the mob either may pass
     * that lock or is a raider under BreakIn. Every other case keeps the incoming type.
     */
    private BlockPathTypes doorType(BlockGetter level, BlockPathTypes t, int x, int y, int z) {
        BlockState state = level.m_8055_(doorPos.m_122178_(x, y, z));
        boolean wooden = state.m_60734_() instanceof DoorBlock;
        if (!wooden && !(state.m_60734_() instanceof SlidingDoor)) {
            return t;
        }
        BlockPos pos = doorPos.m_7949_();
        if (t != BlockPathTypes.BLOCKED) {
            if (wooden && !DoorInteractions.mobMayOpenGate(f_77313_.m_9236_(), pos, f_77313_)) {
                return BlockPathTypes.BLOCKED;
            }
            return t;
        }
        // The sliding-door check applies only when the state has the f_61446_ property and it is
        // false. States without that property keep BLOCKED.
        if (state.m_60734_() instanceof SlidingDoor door
                && state.m_61138_(BlockStateProperties.f_61446_)
                && !state.m_61143_(BlockStateProperties.f_61446_)) {
            BlockPos master = door.masterPos(f_77313_.m_9236_(), pos, state);
            if (master != null && level.m_7702_(master) instanceof AbstractSlidingDoorBlockEntity be && be.isLocked()
                    && (DoorInteractions.mobMayPassLock(f_77313_.m_9236_(), pos, be.lockKeyId(), f_77313_)
                    || f_77313_ instanceof KenshiMobBase km && BreakIn.raider(km))) {
                return BlockPathTypes.OPEN;
            }
        }
        return t;
    }

    @Override
    public int m_6065_(Node[] out, Node node) {
        int n = super.m_6065_(out, node);
        // Drops neighbours that lie more than one block below this node when the cell at node.y-1
        // in their column is CLIMB, so the search does not fall past a climbable column. Removal
        // swaps in the last entry and re-examines index i, so the order of the neighbours changes.
        for (int i = 0; i < n; i++) {
            if (out[i].f_77272_ < node.f_77272_ - 1
                    && cell(out[i].f_77271_, node.f_77272_ - 1, out[i].f_77273_) == CLIMB) {
                out[i] = out[--n];
                i--;
            }
        }
        // Defaults are written only after pruning has settled n, and before the adders append,
        // because every adder writes its own slots starting at the current n.
        for (int i = 0; i < n; i++) {
            edgeCost[i] = DEFAULT_COST;
            edgeMove[i] = 0;
            edgeSpeed[i] = 0f;
        }
        // Jumps are searched only from nodes where some neighbouring column has nowhere to stand
        // within one block up or down. This keeps the costly jump search away from open ground.
        if (profile != null && profile.canJump() && atEdge(node.f_77271_, node.f_77272_, node.f_77273_)) {
            long t0 = System.nanoTime();
            n = addJumps(out, n, node);
            JUMP_NANOS.addAndGet(System.nanoTime() - t0);
        }
        if (profile != null && profile.swims()
                && cell(node.f_77271_, node.f_77272_, node.f_77273_) == WET) {
            n = addWaterExits(out, n, node);
        }
        if (profile != null && profile.blocks() > 0) {
            n = addBuilds(out, n, node);
        }
        if (profile != null && cell(node.f_77271_, node.f_77272_, node.f_77273_) == CLIMB) {
            n = addClimbs(out, n, node);
        }
        if (profile != null) {
            n = addClimbEntries(out, n, node);
        }
        return n;
    }

    /**
     * From any node, steps into a sampled neighbouring column whose cell one block down is CLIMB
     * and whose two cells at y and y+1 are passable. The entry costs 2.0 with move type 2.
     */
    private int addClimbEntries(Node[] out, int n, Node from) {
        int x = from.f_77271_, y = from.f_77272_, z = from.f_77273_;
        for (int d = 0; d < 8 && n < out.length; d += 2) {
            int bx = x + JumpCatalogue.DIR_X[d];
            int bz = z + JumpCatalogue.DIR_Z[d];
            if (cell(bx, y - 1, bz) == CLIMB && passable(cell(bx, y, bz))
                    && passable(cell(bx, y + 1, bz))) {
                Node to = m_5676_(bx, y - 1, bz);
                if (!to.f_77279_) {
                    to.f_77282_ = BlockPathTypes.WALKABLE;
                    out[n] = to;
                    edgeCost[n] = 2.0f;
                    edgeMove[n] = 2;
                    edgeSpeed[n] = 0f;
                    n++;
                }
            }
        }
        return n;
    }

    private int addClimbs(Node[] out, int n, Node from) {
        int x = from.f_77271_, y = from.f_77272_, z = from.f_77273_;
        byte above = cell(x, y + 1, z);
        // Climbing up requires the cell above to be CLIMB or FREE and the cell two above to be
        // passable, so the body fits after the move.
        if (n < out.length && (above == CLIMB || above == FREE) && passable(cell(x, y + 2, z))) {
            Node to = m_5676_(x, y + 1, z);
            if (!to.f_77279_) {
                to.f_77282_ = BlockPathTypes.WALKABLE;
                out[n] = to;
                edgeCost[n] = 2.0f;
                edgeMove[n] = 2;
                edgeSpeed[n] = 0f;
                n++;
            }
        }
        if (n < out.length && cell(x, y - 1, z) == CLIMB) {
            Node to = m_5676_(x, y - 1, z);
            if (!to.f_77279_) {
                to.f_77282_ = BlockPathTypes.WALKABLE;
                out[n] = to;
                edgeCost[n] = 1.5f;
                edgeMove[n] = 2;
                edgeSpeed[n] = 0f;
                n++;
            }
        }
        // Stepping off the climbable column costs 1.2 with move type 0: straight down onto
        // standable ground here, or sideways just below.
        if (n < out.length && standable(x, y - 1, z)) {
            Node to = m_5676_(x, y - 1, z);
            if (!to.f_77279_) {
                to.f_77282_ = BlockPathTypes.WALKABLE;
                out[n] = to;
                edgeCost[n] = 1.2f;
                edgeMove[n] = 0;
                edgeSpeed[n] = 0f;
                n++;
            }
        }
        for (int d = 0; d < 8 && n < out.length; d += 2) {
            int bx = x + JumpCatalogue.DIR_X[d];
            int bz = z + JumpCatalogue.DIR_Z[d];
            // Heights are tried in the order level, one down, one up. The break takes only the
            // first standable height per direction, even when that node's f_77279_ flag keeps it
            // from being added.
            for (int dy : new int[]{0, -1, 1}) {
                if (!standable(bx, y + dy, bz)) {
                    continue;
                }
                Node to = m_5676_(bx, y + dy, bz);
                if (!to.f_77279_) {
                    to.f_77282_ = BlockPathTypes.WALKABLE;
                    out[n] = to;
                    edgeCost[n] = 1.2f;
                    edgeMove[n] = 0;
                    edgeSpeed[n] = 0f;
                    n++;
                }
                break;
            }
        }
        return n;
    }

    private int addBuilds(Node[] out, int n, Node from) {
        int x = from.f_77271_, y = from.f_77272_, z = from.f_77273_;
        // A pillar needs this cell and the three above it FREE, giving head room after rising one
        // block. Its cost is PILLAR_COST times the profile's buildCost; for example, a buildCost
        // of 1.5 gives 9.0.
        if (n < out.length && cell(x, y, z) == FREE
                && cell(x, y + 1, z) == FREE && cell(x, y + 2, z) == FREE
                && cell(x, y + 3, z) == FREE) {
            Node to = m_5676_(x, y + 1, z);
            if (!to.f_77279_) {
                to.f_77282_ = BlockPathTypes.WALKABLE;
                out[n] = to;
                edgeCost[n] = PILLAR_COST * profile.buildCost();
                edgeMove[n] = 3;
                edgeSpeed[n] = 0f;
                n++;
            }
        }
        for (int d = 0; d < 8 && n < out.length; d += 2) {
            int bx = x + JumpCatalogue.DIR_X[d], bz = z + JumpCatalogue.DIR_Z[d];
            // A bridge step goes into a neighbouring column whose cell below is FREE, so there is
            // no floor and a block would have to be placed. Its cost is BRIDGE_COST times
            // buildCost.
            if (cell(bx, y, bz) == FREE && cell(bx, y + 1, bz) == FREE
                    && cell(bx, y - 1, bz) == FREE) {
                Node to = m_5676_(bx, y, bz);
                if (!to.f_77279_) {
                    to.f_77282_ = BlockPathTypes.WALKABLE;
                    out[n] = to;
                    edgeCost[n] = BRIDGE_COST * profile.buildCost();
                    edgeMove[n] = 4;
                    edgeSpeed[n] = 0f;
                    n++;
                }
            }
        }
        return n;
    }

    private int addWaterExits(Node[] out, int n, Node from) {
        int x = from.f_77271_, y = from.f_77272_, z = from.f_77273_;
        // The two cells above the swimmer must be passable before it can climb out onto a bank one
        // block higher.
        if (!passable(cell(x, y + 1, z)) || !passable(cell(x, y + 2, z))) {
            return n;
        }
        for (int d = 0; d < 8 && n < out.length; d += 2) {
            int bx = x + JumpCatalogue.DIR_X[d], bz = z + JumpCatalogue.DIR_Z[d];
            // This loop runs exactly once, at up = 1.
            for (int up = 1; up <= 1; up++) {
                if (!standable(bx, y + up, bz)) {
                    continue;
                }
                Node to = m_5676_(bx, y + up, bz);
                if (!to.f_77279_) {
                    to.f_77282_ = BlockPathTypes.WALKABLE;
                    out[n] = to;
                    edgeCost[n] = 6.0f;
                    edgeMove[n] = 18;
                    edgeSpeed[n] = 0f;
                    n++;
                }
                break;
            }
        }
        return n;
    }

    /**
     * Example: a jump of 10 ticks with dy = -3 costs 10/4 + 2 + 2 = 6.5. The extra 2 applies to
     * drops of three or more blocks.
     */
    public static float jumpCost(JumpCatalogue.Jump j) {
        float c = j.ticks() / 4f + 2f;
        if (j.dy() <= -3) {
            c += 2f;
        }
        return c;
    }

    private int addJumps(Node[] out, int n, Node from) {
        JumpCatalogue cat = profile.jumps();
        int ceil = ceilingAbove(from.f_77271_, from.f_77272_, from.f_77273_);
        // A solid cell two above leaves no room to jump. A solid cell three above swaps in a
        // catalogue built with a ceiling of 3, and its own cache is then the one consulted.
        if (ceil == 2) {
            return n;
        }
        if (ceil == 3) {
            cat = JumpCatalogue.forSpeed(profile.runSpeed(), profile.width(), profile.height(), 3);
        }
        long key = BlockPos.m_121882_(from.f_77271_, from.f_77272_, from.f_77273_);
        // The cache is keyed by packed take-off position. While now is negative, lookups and
        // stores are both skipped and landings are recomputed on every call.
        JumpCache.Entry e = now >= 0L ? cat.cache.get(key, now) : null;
        if (e == null) {
            e = findJumps(cat, from.f_77271_, from.f_77272_, from.f_77273_);
            if (now >= 0L) {
                cat.cache.put(key, e);
            }
        }
        int[] land = e.land();
        // land holds four ints per landing (x, y, z, move) and cost holds one float per landing,
        // hence the k/4 index. Pairs marked bad by JumpCache for the current time are skipped.
        for (int k = 0; k < land.length && n < out.length; k += 4) {
            if (JumpCache.isBad(key, BlockPos.m_121882_(land[k], land[k + 1], land[k + 2]), now)) {
                continue;
            }
            // Example: from y = 70 to a landing at y = 66 the drop is 4, which equals
            // PEACEFUL_MAX_DROP, so a peaceful mob skips it.
            if (peaceful && from.f_77272_ - land[k + 1] >= PEACEFUL_MAX_DROP) {
                continue;
            }
            Node to = m_5676_(land[k], land[k + 1], land[k + 2]);
            if (!to.f_77279_) {
                to.f_77282_ = BlockPathTypes.WALKABLE;
                out[n] = to;
                edgeCost[n] = e.cost()[k / 4];
                edgeMove[n] = land[k + 3];
                edgeSpeed[n] = (float) cat.speed;
                n++;
            }
        }
        return n;
    }

    /**
     * Stays -1 until setNow is called, and that value disables jump caching.
     */
    private long now = -1L;

    public void setNow(long gameTime) {
        now = gameTime;
    }

    private JumpCache.Entry findJumps(JumpCatalogue cat, int x, int y, int z) {
        // The epoch is read before scanning and stored in the entry together with now.
        long epoch = JumpCache.epoch();
        int[] land = new int[16 * 4];
        float[] cost = new float[16];
        int m = 0;
        if (takeoffOk(x, y, z)) {
            // For each landing offset, the catalogue's jumps at that offset are tried in order.
            // The first one that passes both the runway and the sweep checks is recorded, and the
            // break keeps at most one jump per landing.
            for (int[] off : cat.landings) {
                int lx = x + off[0], ly = y + off[1], lz = z + off[2];
                if (!standable(lx, ly, lz)) {
                    continue;
                }
                for (JumpCatalogue.Jump j : cat.at(off[0], off[1], off[2])) {
                    if (!runwayOk(x, y, z, j)) {
                        dbg(x, y, z, j, "разбег");
                        continue;
                    }
                    if (!sweepFree(x, y, z, j)) {
                        dbg(x, y, z, j, "пролёт " + blocker(x, y, z, j));
                        continue;
                    }
                    // Both arrays double together when the next four ints would not fit, so cost
                    // always has one slot per land record.
                    if (m * 4 + 4 > land.length) {
                        land = Arrays.copyOf(land, land.length * 2);
                        cost = Arrays.copyOf(cost, cost.length * 2);
                    }
                    land[m * 4] = lx;
                    land[m * 4 + 1] = ly;
                    land[m * 4 + 2] = lz;
                    land[m * 4 + 3] = Moves.jump(j.dir(), j.runup(), j.pace(), j.hold(),
                            cat.ceiling);
                    cost[m] = jumpCost(j);
                    m++;
                    break;
                }
            }
        }
        return new JumpCache.Entry(Arrays.copyOf(land, m * 4), Arrays.copyOf(cost, m), now,
                epoch);
    }

    /** 2/3 — высота твёрдого свода над узлом; 0 — свод выше. */
    private int ceilingAbove(int x, int y, int z) {
        // The lower ceiling is tested first, so a solid cell at y+2 reports 2 even if y+3 is also
        // solid.
        if (cell(x, y + 2, z) == SOLID) {
            return 2;
        }
        if (cell(x, y + 3, z) == SOLID) {
            return 3;
        }
        return 0;
    }

    private static final boolean DEBUG = Boolean.getBoolean("alvidor.pathDebug");
    private int dbgCount;

    private void dbg(int x, int y, int z, JumpCatalogue.Jump j, String why) {
        // Logs only when the alvidor.pathDebug system property is set, and only while this
        // instance's counter has not passed 200, so at most 201 messages.
        if (!DEBUG || dbgCount++ > 200) {
            return;
        }
        AlviDor.LOGGER.warn("[PLAN] {} {} {} → +{} {} {} d{} r{} p{}: {}",
                x, y, z, j.dx(), j.dy(), j.dz(), j.dir(), j.runup(), j.pace(), why);
    }

    /**
     * Kind codes start at 1 because a miss in these fastutil maps returns 0, and 0 is used to mean
     * "not cached yet".
     */
    private static final byte SOLID = 1;
    private static final byte FREE = 2;
    private static final byte DANGER = 3;
    private static final byte WET = 4;
    private static final byte CLIMB = 5;

    /**
     * Used only in debug messages: returns the offset of the first sweep cell that is not
     * passable, or "?" if there is none.
     */
    private String blocker(int x, int y, int z, JumpCatalogue.Jump j) {
        for (int c : j.sweep()) {
            int bx = x + JumpCatalogue.ux(c), by = y + JumpCatalogue.uy(c), bz = z + JumpCatalogue.uz(c);
            if (!passable(cell(bx, by, bz))) {
                return "(" + JumpCatalogue.ux(c) + "," + JumpCatalogue.uy(c) + "," + JumpCatalogue.uz(c) + ")";
            }
        }
        return "?";
    }

    private boolean runwayOk(int x, int y, int z, JumpCatalogue.Jump j) {
        // Each of the runup cells behind the take-off, stepping against the jump's direction, must
        // itself be a valid take-off. For example, with runup 2 and DIR_X = 1, DIR_Z = 0, cells
        // x-1 and x-2 are checked.
        int rx = JumpCatalogue.DIR_X[j.dir()], rz = JumpCatalogue.DIR_Z[j.dir()];
        for (int k = 1; k <= j.runup(); k++) {
            if (!takeoffOk(x - k * rx, y, z - k * rz)) {
                return false;
            }
        }
        return true;
    }

    private boolean sweepFree(int x, int y, int z, JumpCatalogue.Jump j) {
        // Tail cells fail when they are SOLID with a non-SOLID cell above, meaning a solid top
        // surface lies in that cell. Sweep cells must all be strictly FREE, so WET and CLIMB cells
        // also block the flight.
        for (int c : j.tail()) {
            int bx = x + JumpCatalogue.ux(c), by = y + JumpCatalogue.uy(c), bz = z + JumpCatalogue.uz(c);
            if (cell(bx, by, bz) == SOLID && cell(bx, by + 1, bz) != SOLID) {
                return false;
            }
        }
        for (int c : j.sweep()) {
            if (cell(x + JumpCatalogue.ux(c), y + JumpCatalogue.uy(c),
                    z + JumpCatalogue.uz(c)) != FREE) {
                return false;
            }
        }
        return true;
    }

    private boolean atEdge(int x, int y, int z) {
        for (int d = 0; d < 8; d++) {
            int nx = x + JumpCatalogue.DIR_X[d], nz = z + JumpCatalogue.DIR_Z[d];
            // A direction counts as an edge only when none of the three heights y-1, y and y+1 in
            // that column is standable.
            if (!standable(nx, y, nz) && !standable(nx, y + 1, nz) && !standable(nx, y - 1, nz)) {
                return true;
            }
        }
        return false;
    }

    private final Long2ByteOpenHashMap stand = new Long2ByteOpenHashMap();

    /**
     * The cache stores 1 for standable and 2 for not standable, and 0 means not computed yet.
     */
    boolean standable(int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        byte v = stand.get(key);
        if (v == 0) {
            v = standableRaw(x, y, z) ? (byte) 1 : (byte) 2;
            stand.put(key, v);
        }
        return v == 1;
    }

    private boolean standableRaw(int x, int y, int z) {
        if (cell(x, y, z) != FREE) {
            return false;
        }
        // The body needs ceil(height) FREE cells starting at y. For example, a height of 1.8 gives
        // h = 2, so y and y+1 are checked.
        int h = (int) Math.ceil(profile.height());
        for (int k = 1; k < h; k++) {
            if (cell(x, y + k, z) != FREE) {
                return false;
            }
        }
        if (cell(x, y - 1, z) != SOLID) {
            return false;
        }
        // The floor level computed by m_77611_ must be flush with y to within 0.001. Cells whose
        // floor sits at a fractional height are rejected.
        double floor = WalkNodeEvaluator.m_77611_(f_77312_, new BlockPos(x, y, z));
        return Math.abs(floor - y) < 0.001;
    }

    private final Long2ByteOpenHashMap sturdy = new Long2ByteOpenHashMap();

    boolean takeoffOk(int x, int y, int z) {
        if (!standable(x, y, z)) {
            return false;
        }
        // Sturdiness is cached by the position of the block below, which is tested with m_60783_
        // against Direction.UP.
        long key = BlockPos.m_121882_(x, y - 1, z);
        byte v = sturdy.get(key);
        if (v == 0) {
            BlockPos below = new BlockPos(x, y - 1, z);
            v = f_77312_.m_8055_(below).m_60783_(f_77312_, below, Direction.UP) ? (byte) 1 : (byte) 2;
            sturdy.put(key, v);
        }
        return v == 1;
    }

    private static boolean passable(byte c) {
        return c == FREE || c == WET || c == CLIMB;
    }

    /**
     * Holds the CellRules kind for each packed position read through f_77312_.
     */
    private final Long2ByteOpenHashMap cells = new Long2ByteOpenHashMap();

    byte cell(int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        byte v = cells.get(key);
        if (v != 0) {
            return v;
        }
        BlockPos p = new BlockPos(x, y, z);
        v = CellRules.kind(f_77312_.m_8055_(p), f_77312_, p);
        cells.put(key, v);
        return v;
    }

    public static final int PEACEFUL_MAX_DROP = 4;
}
