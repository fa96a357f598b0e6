// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class ClipContext {
    public ClipContext() {}
    public ClipContext(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1, java.lang.Object a2, net.minecraft.world.level.ClipContext.Fluid a3, java.lang.Object a4) {}
    public static class Block {
        public static java.lang.Object COLLIDER = null;
        public static java.lang.Object VISUAL = null;
        public static java.lang.Object OUTLINE = null;
        public Block() {}
    }
    public static class Fluid {
        public static net.minecraft.world.level.ClipContext.Fluid NONE = null;
        public static net.minecraft.world.level.ClipContext.Fluid ANY = null;
        public Fluid() {}
    }
}
