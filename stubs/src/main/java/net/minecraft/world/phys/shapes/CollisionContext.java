// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
    public CollisionContext() {}
    public static java.lang.Object m_82749_() { return null; }
    /** of: the collision context of the entity (its feet's height as it is now). */
    public static net.minecraft.world.phys.shapes.CollisionContext m_82750_(net.minecraft.world.entity.Entity a0) { return new EntityCollisionContext(a0); }
    public boolean m_7142_(net.minecraft.world.item.Item a0) { return false; }
    /** isAbove: whether what collides is above the shape at the position (no entity: never). */
    public boolean m_6513_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.core.BlockPos a1, boolean a2) { return false; }
    /** canStandOnFluid: whether what collides stands on the fluid, with that fluid above it (no entity: never). */
    public boolean m_203682_(net.minecraft.world.level.material.FluidState a0, net.minecraft.world.level.material.FluidState a1) { return false; }
}
