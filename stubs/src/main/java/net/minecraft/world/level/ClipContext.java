// Stand-in for Minecraft's ClipContext (host class; no registry serves Minecraft): a ray from one point to another, and what it stops at.
package net.minecraft.world.level;

public class ClipContext {
    private final net.minecraft.world.phys.Vec3 from;
    private final net.minecraft.world.phys.Vec3 to;
    private final net.minecraft.world.level.ClipContext.Fluid fluid;
    private final net.minecraft.world.level.ClipContext.Block block;

    public ClipContext() { this(net.minecraft.world.phys.Vec3.f_82478_, net.minecraft.world.phys.Vec3.f_82478_, Block.COLLIDER, Fluid.NONE, null); }
    /** A ray from a0 to a1 stopping at blocks by the a2 shape and at the a3 fluids, cast by the entity a4. */
    public ClipContext(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.level.ClipContext.Block a2, net.minecraft.world.level.ClipContext.Fluid a3, net.minecraft.world.entity.Entity a4) {
        from = a0;
        to = a1;
        fluid = a3;
        block = a2;
    }
    /** Where the ray starts. */
    public net.minecraft.world.phys.Vec3 from() { return from; }
    /** Where the ray ends. */
    public net.minecraft.world.phys.Vec3 to() { return to; }
    /** Whether the ray stops at this fluid. */
    public boolean fluidStops(net.minecraft.world.level.material.FluidState a0) { return fluid == Fluid.ANY && !a0.m_76178_(); }
    /** The shape of the block the ray meets: its outline shape for an OUTLINE ray (the player's pick), else its collision shape. */
    public net.minecraft.world.phys.shapes.VoxelShape shape(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2) { return block == Block.OUTLINE ? a0.m_60808_(a1, a2) : a0.m_60812_(a1, a2); }
    public static enum Block {
        COLLIDER, VISUAL, OUTLINE;
    }
    public static enum Fluid {
        NONE, ANY;
    }
}
