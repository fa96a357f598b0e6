package com.alvidor.entity.ai.sapper;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A* planner for sapper movement over a {@link Terrain}: walking, stepping
 * up, falling, bridging over gaps, pillaring up, digging down, and breaking
 * through obstacles.
 * <p>
 * Coordinates are block positions; an entity occupies
 * {@code [min, min + height)} — feet block at the minimum corner.
 */
public final class SapperPlanner {
    // Base action costs.
    private static final int WALK = 5;
    /**
     * Bridging costs WALK + PLACE = 35 and pillaring PILLAR + PLACE = 42, so one placed block
     * weighs the same as six extra walks of detour.
     */
    private static final int ASCEND = 9;
    private static final int FALL_PER_BLOCK = 2;
    private static final int PILLAR = 12;
    private static final int DIG_DOWN = 4;

    // Cost of placing a block, and per-plan budgets.
    private static final int PLACE = 30;
    /**
     * Both budgets count over the whole path and are checked in offer. A move that would exceed
     * either is dropped, not penalised.
     */
    public static final int MAX_BREAKS = 32;
    public static final int MAX_PLACES = 12;

    /**
     * Every poll counts, stale queue entries included. When the limit is reached, plan() returns
     * null.
     */
    static final int MAX_EXPANSIONS = 8000;

    public enum Kind { WALK, ASCEND, FALL, BRIDGE, PILLAR, DIG_DOWN }

    /** One step: {@code to} is the feet block once it completes. */
    public record Step(Kind kind, BlockPos to, List<BlockPos> breaks, BlockPos place) {
    }

    /**
     * breaks and places are totals over all steps. goal is the target, not the last feet block.
     */
    public record Plan(List<Step> steps, BlockPos goal, int breaks, int places) {
        /** Whether the plan breaks or places any block. */
        public boolean needsWork() {
            return breaks > 0 || places > 0;
        }
    }

    /** What the planner needs to know about the world. */
    public interface Terrain {
        /** Whether the position may be used at all. */
        boolean inBounds(BlockPos pos);

        /** Free for the body to pass through. */
        boolean passable(BlockPos pos);

        /** Support to stand on. */
        boolean floor(BlockPos pos);

        /** Free for placing a block. */
        boolean empty(BlockPos pos);

        /** Cost to break, or negative when unbreakable. */
        int breakCost(BlockPos pos);
    }

    private final Terrain t;
    private final BlockPos start;
    private final BlockPos target;
    private final int height;

    public SapperPlanner(Terrain terrain, BlockPos start, BlockPos target, int height) {
        this.t = terrain;
        this.start = start;
        this.target = target;
        this.height = height;
    }

    private boolean passable(BlockPos p) {
        return t.passable(p);
    }

    private boolean floor(BlockPos p) {
        return t.floor(p);
    }

    /** Clearing a cell: 0 = already free, negative = out of bounds or unbreakable. */
    private int clearCost(BlockPos p) {
        if (!t.inBounds(p)) {
            return -1;
        }
        if (t.passable(p)) {
            return 0;
        }
        return t.breakCost(p);
    }

    private boolean placeable(BlockPos p) {
        return t.inBounds(p) && t.empty(p);
    }

    // ---- search ----

    private static final class Node implements Comparable<Node> {
        final BlockPos pos;
        Node parent;
        Kind kind;
        List<BlockPos> breaks; // cells to clear before arriving
        BlockPos place;        // block to place before arriving
        /**
         * g is the cost from the start; f is g plus the heuristic and sets the queue order.
         */
        int g;
        int f;
        int nBreaks;
        int nPlaces;
        /**
         * Set on the node's first poll. A closed node is never improved again.
         */
        boolean closed;

        Node(BlockPos pos) {
            this.pos = pos;
        }

        @Override
        public int compareTo(Node o) {
            return Integer.compare(f, o.f);
        }
    }

    /**
     * The goal is a feet block beside the target: horizontal manhattan distance exactly 1 and
     * height within one block. The target's own column never counts.
     */
    private boolean isGoal(BlockPos p) {
        int m = Math.abs(p.m_123341_() - target.m_123341_())
                + Math.abs(p.m_123343_() - target.m_123343_());
        int dy = p.m_123342_() - target.m_123342_();
        if (m != 1 || Math.abs(dy) > 1) {
            return false;
        }
        // From one block above, the space two above the target must be free.
        return dy < 1 || t.passable(target.m_6630_(2));
    }

    /**
     * Example: from (0,64,0) to a target at (3,66,0), m = 3 + (2 - 1) = 4 and h = 3 * 5 = 15. One
     * height block and one step are taken off because the goal may sit one level off and next to
     * the target.
     */
    private int heuristic(BlockPos p) {
        int dy = p.m_123342_() - target.m_123342_();
        int m = Math.abs(p.m_123341_() - target.m_123341_())
                + Math.abs(p.m_123343_() - target.m_123343_())
                + Math.max(0, -dy - 1);
        // Lower bound: every horizontal or rising cell of manhattan distance costs at least
        // WALK, and every block of descent at least FALL_PER_BLOCK.
        return Math.max(0, m - 1) * WALK + Math.max(0, dy - 1) * FALL_PER_BLOCK;
    }

    public Plan plan() {
        var nodes = new Long2ObjectOpenHashMap<Node>();
        var open = new PriorityQueue<Node>();
        var s = new Node(start);
        s.f = heuristic(start);
        nodes.put(start.m_121878_(), s);
        open.add(s);

        int expansions = 0;
        while (!open.isEmpty() && expansions++ < MAX_EXPANSIONS) {
            Node n = open.poll();
            // An improved node is queued again instead of re-sorted, so one node can be polled
            // more than once. The closed flag drops the repeats.
            if (n.closed) {
                continue;
            }
            n.closed = true;
            // A start that is already beside the target yields a plan with no steps.
            if (isGoal(n.pos)) {
                return build(n);
            }
            expand(n, nodes, open);
        }
        // The result is null when the reachable space ran out or MAX_EXPANSIONS polls were used.
        return null;
    }

    private void expand(Node n, Long2ObjectOpenHashMap<Node> nodes, PriorityQueue<Node> open) {
        BlockPos p = n.pos;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos q = p.m_121945_(d);
            var br = new ArrayList<BlockPos>(height);
            // The cost is negative when any body cell at q is out of bounds or unbreakable. br
            // receives the cells to break.
            int c = columnCost(q, br);
            if (c >= 0) {
                BlockPos below = q.m_7495_();
                if (floor(below)) {
                    // Plain walk, possibly through diggable blocks.
                    offer(n, q, Kind.WALK, WALK + c, br, null, nodes, open);
                } else if (passable(below)) {
                    // Gap: look down for supporting ground within three blocks.
                    for (int k = 1; k <= 3; k++) {
                        BlockPos land = q.m_6625_(k);
                        if (!t.inBounds(land) || !passable(land)) {
                            break; // a blocker at landing level ends the fall
                        }
                        // Cells between q and land were checked in earlier rounds, and the column
                        // at q is cleared, so only the landing cell is tested. Only the first
                        // floor is offered; a 3-block drop costs 5 + c + 6.
                        if (floor(land.m_7495_())) {
                            offer(n, land, Kind.FALL, WALK + c + FALL_PER_BLOCK * k, br, null, nodes, open);
                            break;
                        }
                    }
                    // This is offered next to any fall, so the search keeps the cheaper of
                    // dropping and bridging. The block goes under q and the feet stay level.
                    if (placeable(below)) {
                        offer(n, q, Kind.BRIDGE, WALK + c + PLACE, br, below, nodes, open);
                    }
                }
            }
            // Step up one block, clearing head room first.
            if (floor(q)) {
                var ab = new ArrayList<BlockPos>(height + 1);
                // Rising one block moves the head into p + height, so that cell must be cleared as
                // well as the column over q.
                int head = clearCost(p.m_6630_(height));
                if (head >= 0) {
                    if (head > 0) {
                        ab.add(p.m_6630_(height));
                    }
                    int up = columnCost(q.m_7494_(), ab);
                    if (up >= 0) {
                        offer(n, q.m_7494_(), Kind.ASCEND, ASCEND + head + up, ab, null, nodes, open);
                    }
                }
            }
        }
        // Pillar up one block in place, clearing head room as needed.
        BlockPos top = p.m_6630_(height);
        // A block is placed at the current feet and the mob rises onto it, so only the cell above
        // the head needs clearing. This uses one of MAX_PLACES.
        int head = clearCost(top);
        if (head >= 0) {
            var br = head > 0 ? List.of(top) : List.<BlockPos>of();
            offer(n, p.m_7494_(), Kind.PILLAR, PILLAR + PLACE + head, br, p, nodes, open);
        }
        // Break the block underfoot and drop; only when it is solid and breakable.
        BlockPos under = p.m_7495_();
        // clearCost returns 0 only for passable cells, so c > 0 means an in-bounds block with a
        // positive break cost. A zero break cost is never dug.
        int c = passable(under) ? -1 : clearCost(under);
        if (c > 0) {
            // At k = 0 the mob lands in the broken cell itself; deeper landings need every cell
            // under it passable. For example, k = 2 costs 4 + c + 4.
            for (int k = 0; k <= 3; k++) {
                BlockPos land = under.m_6625_(k);
                if (k > 0 && (!t.inBounds(land) || !passable(land))) {
                    break; // blocked below: no landing
                }
                if (floor(land.m_7495_())) {
                    offer(n, land, Kind.DIG_DOWN, DIG_DOWN + c + FALL_PER_BLOCK * k, List.of(under), null, nodes, open);
                    break;
                }
            }
        }
    }

    /** Clearing cost of the full body column at a horizontal position. */
    private int columnCost(BlockPos feet, List<BlockPos> out) {
        int sum = 0;
        // Walks top-down, so the highest cell is listed first. On a blocked cell it returns early
        // with cells already in out; callers use out only when the result is not negative.
        for (int i = height - 1; i >= 0; i--) {
            BlockPos c = feet.m_6630_(i);
            int cc = clearCost(c);
            if (cc < 0) {
                return -1;
            }
            if (cc > 0) {
                out.add(c);
            }
            sum += cc;
        }
        return sum;
    }

    private void offer(Node from, BlockPos to, Kind kind, int cost, List<BlockPos> breaks,
                       BlockPos place, Long2ObjectOpenHashMap<Node> nodes, PriorityQueue<Node> open) {
        if (!t.inBounds(to)) {
            return;
        }
        // The counts follow the path through from, so a node won by a cheaper path takes that
        // path's counts.
        int nb = from.nBreaks + breaks.size();
        int np = from.nPlaces + (place != null ? 1 : 0);
        if (nb > MAX_BREAKS || np > MAX_PLACES) {
            return;
        }
        int g = from.g + cost;
        if (nodes.get(to.m_121878_()) == null) {
            Node n = new Node(to);
            n.parent = from;
            n.kind = kind;
            n.breaks = breaks;
            n.place = place;
            n.g = g;
            n.f = g + heuristic(to);
            n.nBreaks = nb;
            n.nPlaces = np;
            nodes.put(to.m_121878_(), n);
            open.add(n);
            return;
        }
        Node m = nodes.get(to.m_121878_());
        // Closed nodes are final, and an equal-cost path keeps the earlier parent.
        if (m.closed || g >= m.g) {
            return;
        }
        m.parent = from;
        m.kind = kind;
        m.breaks = breaks;
        m.place = place;
        m.g = g;
        m.f = g + heuristic(to);
        m.nBreaks = nb;
        m.nPlaces = np;
        open.add(m);
    }

    private Plan build(Node end) {
        var steps = new ArrayList<Step>();
        Node n = end;
        // The start node has no parent and adds no step.
        while (n.parent != null) {
            // List.copyOf gives each step its own unmodifiable list.
            steps.add(new Step(n.kind, n.pos, List.copyOf(n.breaks), n.place));
            n = n.parent;
        }
        Collections.reverse(steps);
        return new Plan(steps, target, end.nBreaks, end.nPlaces);
    }
}
