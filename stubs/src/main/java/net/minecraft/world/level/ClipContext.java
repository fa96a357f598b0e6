// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class ClipContext {
    public ClipContext() {}
    public ClipContext(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.level.ClipContext.Block a2, net.minecraft.world.level.ClipContext.Fluid a3, net.minecraft.world.entity.Entity a4) {}
    public static enum Block {
        COLLIDER, VISUAL, OUTLINE;
    }
    public static enum Fluid {
        NONE, ANY;
    }
}
