// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator {
    public int f_77315_;
    public int f_77316_;
    public int f_77317_;
    public net.minecraft.world.entity.LivingEntity f_77313_;
    public it.unimi.dsi.fastutil.ints.Int2ObjectMap<net.minecraft.world.level.pathfinder.Node> f_77314_;
    public net.minecraft.world.level.BlockGetter f_77312_;
    public WalkNodeEvaluator() {}
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_264561_(net.minecraft.world.level.BlockGetter a0, int a1, int a2, int a3, java.util.EnumSet<net.minecraft.world.level.pathfinder.BlockPathTypes> a4, net.minecraft.world.level.pathfinder.BlockPathTypes a5, net.minecraft.core.BlockPos a6) { return null; }
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_8086_(net.minecraft.world.level.BlockGetter a0, int a1, int a2, int a3) { return null; }
    public void m_77351_(boolean a0) {}
    public void m_77355_(boolean a0) {}
    public void m_77358_(boolean a0) {}
    public net.minecraft.world.level.pathfinder.Target m_7568_(int a0, int a1, int a2) { return null; }
    public void m_6028_(net.minecraft.world.level.PathNavigationRegion a0, net.minecraft.world.entity.Mob a1) {}
    public void m_6802_() {}
    public net.minecraft.world.level.pathfinder.Node m_7171_() { return null; }
    protected net.minecraft.world.level.pathfinder.Node m_5676_(int a0, int a1, int a2) { return null; }
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_7209_(net.minecraft.world.level.BlockGetter a0, int a1, int a2, int a3, net.minecraft.world.entity.Mob a4) { return null; }
    public int m_6065_(net.minecraft.world.level.pathfinder.Node[] a0, net.minecraft.world.level.pathfinder.Node a1) { return 0; }
    public net.minecraft.world.level.pathfinder.Node m_230631_(net.minecraft.core.BlockPos a0) { return null; }
    public boolean m_77360_() { return false; }
    public static net.minecraft.world.level.pathfinder.BlockPathTypes m_77604_(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1) { return null; }
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_264405_(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.pathfinder.BlockPathTypes a2) { return null; }
    public net.minecraft.world.level.pathfinder.BlockPathTypes m_77567_(net.minecraft.world.entity.LivingEntity a0, int a1, int a2, int a3) { return null; }
    public static double m_77611_(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1) { return 0.0; }
}
