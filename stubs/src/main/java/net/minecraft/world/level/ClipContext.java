// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class ClipContext {
    // The line's two ends, read by the level's clip.
    final net.minecraft.world.phys.Vec3 from, to;
    public ClipContext() { this(null, null, null, null, null); }
    public ClipContext(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.level.ClipContext.Block a2, net.minecraft.world.level.ClipContext.Fluid a3, net.minecraft.world.entity.Entity a4) { this.from = a0; this.to = a1; }
    public static enum Block {
        COLLIDER, VISUAL, OUTLINE;
    }
    public static enum Fluid {
        NONE, ANY;
    }
}
