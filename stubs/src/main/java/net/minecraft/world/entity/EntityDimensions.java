// Stand-in for Minecraft's EntityDimensions (host class; no registry serves Minecraft): an entity's width and height.
package net.minecraft.world.entity;

public class EntityDimensions {
    /** width */
    public float f_20377_;
    /** height */
    public float f_20378_;
    /** fixed: not scaled with the entity */
    public final boolean fixed;
    public EntityDimensions() { this(0F, 0F, false); }
    public EntityDimensions(float width, float height, boolean fixed) { this.f_20377_ = width; this.f_20378_ = height; this.fixed = fixed; }
    /** fixed */
    public static net.minecraft.world.entity.EntityDimensions m_20398_(float a0, float a1) { return new EntityDimensions(a0, a1, true); }
    /** scalable */
    public static net.minecraft.world.entity.EntityDimensions m_20395_(float a0, float a1) { return new EntityDimensions(a0, a1, false); }
    /** makeBoundingBox: the box of this size standing at the position. */
    public net.minecraft.world.phys.AABB m_20393_(net.minecraft.world.phys.Vec3 a0) {
        return new net.minecraft.world.phys.AABB(a0.f_82479_ - f_20377_ / 2, a0.f_82480_, a0.f_82481_ - f_20377_ / 2, a0.f_82479_ + f_20377_ / 2, a0.f_82480_ + f_20378_, a0.f_82481_ + f_20377_ / 2);
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
