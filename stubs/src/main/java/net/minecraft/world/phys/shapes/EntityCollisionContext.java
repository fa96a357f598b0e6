// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext extends net.minecraft.world.phys.shapes.CollisionContext {
    // The entity, and the height of its feet when the context was made.
    private final net.minecraft.world.entity.Entity entity;
    private final double entityBottom;
    public EntityCollisionContext() { this(null); }
    /** The context of the entity. */
    EntityCollisionContext(net.minecraft.world.entity.Entity a0) { entity = a0; entityBottom = a0 == null ? -Double.MAX_VALUE : a0.m_20186_(); }
    /** getEntity */
    public net.minecraft.world.entity.Entity m_193113_() { return entity; }
    /** isAbove: the entity's feet are above the shape's top at the position. */
    public boolean m_6513_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.core.BlockPos a1, boolean a2) { return entityBottom > a1.m_123342_() + a0.m_83297_(net.minecraft.core.Direction.Axis.Y) - 1.0E-5F; }
    /** canStandOnFluid: a living entity that stands on the fluid (m_203441_), without the same fluid above it. */
    public boolean m_203682_(net.minecraft.world.level.material.FluidState a0, net.minecraft.world.level.material.FluidState a1) {
        return entity instanceof net.minecraft.world.entity.LivingEntity living && living.m_203441_(a1) && a0.m_76152_() != a1.m_76152_();
    }
}
