// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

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
    public net.minecraft.world.level.pathfinder.BlockPathTypes f_77282_;
    public Node() {}
    public Node(int a0, int a1, int a2) {}
    public int m_77304_(net.minecraft.world.level.pathfinder.Target a0) { return 0; }
    public float m_77293_(java.lang.Object a0) { return 0.0F; }
    public boolean m_77303_() { return false; }
    public static int m_77295_(int a0, int a1, int a2) { return 0; }
    public net.minecraft.core.BlockPos m_77288_() { return null; }
}
