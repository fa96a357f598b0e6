// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/**
 * A cell of a path search: its position, the cost so far (f_77275_), the estimate to the goal (f_77276_), their sum
 * (f_77277_), the node it came from, whether it is closed, the distance walked, its cost malus and path type. Two
 * nodes at one position are equal.
 */
public class Node {
    public int f_77271_;
    public int f_77272_;
    public int f_77273_;
    public float f_77275_;
    public float f_77276_;
    public float f_77277_;
    public boolean f_77279_;
    public float f_77281_;
    public float f_77280_;
    public net.minecraft.world.level.pathfinder.Node f_77278_;
    public net.minecraft.world.level.pathfinder.BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;
    // The node's place in the open set's heap, -1 while out of it.
    int heapIdx = -1;
    private int hash;
    public Node() {}
    public Node(int a0, int a1, int a2) { f_77271_ = a0; f_77272_ = a1; f_77273_ = a2; hash = m_77295_(a0, a1, a2); }
    /** The Manhattan distance to another node. */
    public int m_77304_(net.minecraft.world.level.pathfinder.Target a0) { return Math.abs(a0.f_77271_ - f_77271_) + Math.abs(a0.f_77272_ - f_77272_) + Math.abs(a0.f_77273_ - f_77273_); }
    /** The straight distance to another node. */
    public float m_77293_(java.lang.Object a0) {
        Node n = (Node) a0;
        float dx = n.f_77271_ - f_77271_, dy = n.f_77272_ - f_77272_, dz = n.f_77273_ - f_77273_;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    /** Whether the node is in the open set. */
    public boolean m_77303_() { return heapIdx >= 0; }
    /** The hash of a position (its packed coordinates). */
    public static int m_77295_(int a0, int a1, int a2) { return a1 & 255 | (a0 & 32767) << 8 | (a2 & 32767) << 24 | (a0 < 0 ? Integer.MIN_VALUE : 0) | (a2 < 0 ? 32768 : 0); }
    public net.minecraft.core.BlockPos m_77288_() { return new net.minecraft.core.BlockPos(f_77271_, f_77272_, f_77273_); }
    @Override public boolean equals(Object o) { return o instanceof Node n && hash == n.hash && f_77271_ == n.f_77271_ && f_77272_ == n.f_77272_ && f_77273_ == n.f_77273_; }
    @Override public int hashCode() { return hash; }
}
