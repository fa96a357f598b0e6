// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys;

public class HitResult {
    public HitResult() {}
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return null; }
    public net.minecraft.world.phys.Vec3 m_82450_() { return null; }
    public static enum Type {
        BLOCK, MISS;
    }
}
