// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/** A goal cell of a search: keeps the node that came nearest to it and whether it was reached. */
public class Target extends net.minecraft.world.level.pathfinder.Node {
    private float bestHeuristic = Float.MAX_VALUE;
    private Node bestNode;
    private boolean reached;
    public Target() {}
    public Target(Node a0) { super(a0.f_77271_, a0.f_77272_, a0.f_77273_); }
    public void m_77509_() { reached = true; }
    public Node m_77508_() { return bestNode; }
    /** Keeps the node when it is nearer to this goal than any before. */
    public void m_77503_(float a0, net.minecraft.world.level.pathfinder.Node a1) { if (a0 < bestHeuristic) { bestHeuristic = a0; bestNode = a1; } }
}
