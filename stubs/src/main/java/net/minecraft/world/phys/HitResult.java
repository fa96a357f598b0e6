// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys;

public class HitResult {
    public HitResult() {}
    public java.lang.Object m_6662_() { return null; }
    public net.minecraft.world.phys.Vec3 m_82450_() { return null; }
    public static class Type {
        public static java.lang.Object BLOCK = null;
        public static java.lang.Object MISS = null;
        public Type() {}
    }
}
