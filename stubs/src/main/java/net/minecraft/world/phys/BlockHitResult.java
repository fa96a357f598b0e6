// Stand-in for Minecraft's BlockHitResult (host class; no registry serves Minecraft): a ray stopped at a block's face, or a miss.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
    private final net.minecraft.core.Direction direction;
    private final net.minecraft.core.BlockPos pos;
    private final boolean miss;

    public BlockHitResult() { this(null, null, null, false); }
    /** A hit at a0 on the a1 face of the block at a2 (a3: the ray started inside it). */
    public BlockHitResult(net.minecraft.world.phys.Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2, boolean a3) { this(false, a0, a1, a2); }
    private BlockHitResult(boolean miss, net.minecraft.world.phys.Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos pos) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.pos = pos;
    }
    /** A ray that met no block and ended at a0 (in the block a2, heading out through a1). */
    public static net.minecraft.world.phys.BlockHitResult miss(net.minecraft.world.phys.Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2) { return new BlockHitResult(true, a0, a1, a2); }
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
    public net.minecraft.core.BlockPos m_82425_() { return pos; }
    public net.minecraft.core.Direction m_82434_() { return direction; }
    /** Mojang name of m_6662_, used by a few files. */
    public net.minecraft.world.phys.HitResult.Type getType() { return m_6662_(); }
}
