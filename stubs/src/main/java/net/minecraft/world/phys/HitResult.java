// Stand-in for Minecraft's HitResult (host class; no registry serves Minecraft): where a ray stopped, and at what kind of thing.
package net.minecraft.world.phys;

public class HitResult {
    protected final net.minecraft.world.phys.Vec3 f_82445_;

    public HitResult() { this(null); }
    protected HitResult(net.minecraft.world.phys.Vec3 a0) { f_82445_ = a0; }
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return null; }
    /** Where the ray stopped. */
    public net.minecraft.world.phys.Vec3 m_82450_() { return f_82445_; }
    public static enum Type {
        BLOCK, MISS;
    }
}
