// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/** A found path: its nodes, the next node to walk to, its target, whether it reaches it and how far its end is from it. */
public class Path {
    private java.util.List<Node> nodes = java.util.List.of();
    private int nextNodeIndex;
    private net.minecraft.core.BlockPos target;
    private float distToTarget = Float.MAX_VALUE;
    private boolean reached;
    public Path() {}
    @SuppressWarnings("unchecked")
    public Path(java.util.List a0, net.minecraft.core.BlockPos a1, boolean a2) {
        nodes = a0;
        target = a1;
        reached = a2;
        if (!a0.isEmpty()) {
            Node end = nodes.get(nodes.size() - 1);
            distToTarget = Math.abs(end.f_77271_ - a1.m_123341_()) + Math.abs(end.f_77272_ - a1.m_123342_()) + Math.abs(end.f_77273_ - a1.m_123343_());
        }
    }
    public boolean m_77403_() { return reached; }
    public net.minecraft.world.level.pathfinder.Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public int m_77398_() { return nodes.size(); }
    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); }
    public int m_77399_() { return nextNodeIndex; }
    public net.minecraft.world.level.pathfinder.Node m_77375_(int a0) { return nodes.get(a0); }
    public net.minecraft.core.BlockPos m_77406_() { return target; }
    public void m_77393_(int a0) { nextNodeIndex = a0; }
    /** The Manhattan distance from the path's end to its target. */
    public float m_77407_() { return distToTarget; }
    public net.minecraft.core.BlockPos m_77400_() { return nodes.get(nextNodeIndex).m_77288_(); }
    /** Moves on to the next node. */
    public void m_77374_() { nextNodeIndex++; }
    public net.minecraft.core.BlockPos m_77396_(int a0) { return nodes.get(a0).m_77288_(); }
}
