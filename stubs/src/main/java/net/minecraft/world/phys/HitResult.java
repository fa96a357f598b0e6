// Stand-in for Minecraft's HitResult (host class; no registry serves Minecraft): where a ray or a flight hit, and what kind of hit it is.
package net.minecraft.world.phys;

public class HitResult {
    protected final net.minecraft.world.phys.Vec3 location;
    public HitResult() { this(null); }
    protected HitResult(net.minecraft.world.phys.Vec3 a0) { this.location = a0; }
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return Type.MISS; }
    /** The point hit. */
    public net.minecraft.world.phys.Vec3 m_82450_() { return location; }
    public static enum Type {
        BLOCK, MISS, ENTITY;
    }
}
