// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/**
 * The host's A* search over the cells its evaluator offers: from the mob's start to the nearest of the targets
 * within reach, visiting at most the node budget times the multiplier; with no target reached, the path to the
 * node that came nearest.
 */
public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final BinaryHeap openSet = new BinaryHeap();
    private WalkNodeEvaluator evaluator;
    private int maxVisitedNodes;
    public PathFinder() {}
    /**
     * The evaluator must be a WalkNodeEvaluator in this stub or the cast throws, unlike Minecraft,
     * whose constructor takes any node evaluator.
     */
    public PathFinder(java.lang.Object a0, int a1) { evaluator = (WalkNodeEvaluator) a0; maxVisitedNodes = a1; }
    public net.minecraft.world.level.pathfinder.Path m_77427_(net.minecraft.world.level.PathNavigationRegion a0, net.minecraft.world.entity.Mob a1, java.util.Set<net.minecraft.core.BlockPos> a2, float a3, int a4, float a5) {
        openSet.m_77081_();
        evaluator.m_6028_(a0, a1);
        try {
            Node start = evaluator.m_7171_();
            if (start == null) return null;
            java.util.Map<Target, net.minecraft.core.BlockPos> goals = new java.util.HashMap<>();
            for (net.minecraft.core.BlockPos p : a2) goals.put(evaluator.m_7568_(p.m_123341_(), p.m_123342_(), p.m_123343_()), p);
            return search(start, goals, a3, a4, a5);
        } finally {
            // m_6802_ runs here even when m_7171_ gives no start, unlike Minecraft, which returns
            // null before calling it.
            evaluator.m_6802_();
        }
    }
    private Path search(Node start, java.util.Map<Target, net.minecraft.core.BlockPos> goals, float maxRange, int reach, float mult) {
        java.util.Set<Target> targets = goals.keySet();
        start.f_77275_ = 0.0F;
        start.f_77276_ = best(start, targets);
        start.f_77277_ = start.f_77276_;
        openSet.m_77084_(start);
        java.util.List<Target> reached = new java.util.ArrayList<>();
        int limit = (int) (maxVisitedNodes * mult);
        for (int visited = 0; !openSet.m_77092_() && ++visited < limit; ) {
            Node cur = openSet.m_77091_();
            cur.f_77279_ = true;
            for (Target t : targets) if (cur.m_77304_(t) <= reach) { t.m_77509_(); reached.add(t); }
            if (!reached.isEmpty()) break;
            if (cur.m_77293_(start) >= maxRange) continue;
            int n = evaluator.m_6065_(neighbors, cur);
            for (int i = 0; i < n; i++) {
                Node nb = neighbors[i];
                float step = cur.m_77293_(nb);
                nb.f_77280_ = cur.f_77280_ + step;
                float g = cur.f_77275_ + step + nb.f_77281_;
                if (nb.f_77280_ < maxRange && (!nb.m_77303_() || g < nb.f_77275_)) {
                    nb.f_77278_ = cur;
                    nb.f_77275_ = g;
                    nb.f_77276_ = best(nb, targets) * 1.5F;
                    if (nb.m_77303_()) openSet.m_77086_(nb, nb.f_77275_ + nb.f_77276_);
                    else { nb.f_77277_ = nb.f_77275_ + nb.f_77276_; openSet.m_77084_(nb); }
                }
            }
        }
        Path found = null;
        for (Target t : reached.isEmpty() ? targets : reached) {
            if (t.m_77508_() == null) continue;
            Path p = path(t.m_77508_(), goals.get(t), !reached.isEmpty());
            if (found == null || p.m_77407_() < found.m_77407_() || p.m_77407_() == found.m_77407_() && p.m_77398_() < found.m_77398_()) found = p;
        }
        return found;
    }
    private static float best(Node node, java.util.Set<Target> targets) {
        float min = Float.MAX_VALUE;
        for (Target t : targets) { float d = node.m_77293_(t); t.m_77503_(d, node); min = Math.min(d, min); }
        return min;
    }
    private static Path path(Node end, net.minecraft.core.BlockPos target, boolean reached) {
        java.util.LinkedList<Node> nodes = new java.util.LinkedList<>();
        for (Node n = end; n != null; n = n.f_77278_) nodes.addFirst(n);
        return new Path(new java.util.ArrayList<>(nodes), target, reached);
    }
}
