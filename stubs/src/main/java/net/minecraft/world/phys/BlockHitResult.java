// Stand-in for Minecraft's BlockHitResult (host class; no registry serves Minecraft): a block hit: the point, the face and the block position; or a miss.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
    private final net.minecraft.core.Direction direction;
    private final net.minecraft.core.BlockPos pos;
    private final boolean miss;
    public BlockHitResult() { this(null, null, null, false); }
    public BlockHitResult(net.minecraft.world.phys.Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2, boolean a3) { this(false, a0, a1, a2, a3); }
    private BlockHitResult(boolean miss, net.minecraft.world.phys.Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2, boolean a3) {
        super(a0);
        this.miss = miss; this.direction = a1; this.pos = a2;
    }
    /** A miss that ends at the point. */
    public static net.minecraft.world.phys.BlockHitResult m_82426_(net.minecraft.world.phys.Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2) { return new BlockHitResult(true, a0, a1, a2, false); }
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
    public net.minecraft.core.BlockPos m_82425_() { return pos; }
    public net.minecraft.core.Direction m_82434_() { return direction; }
    public net.minecraft.world.phys.HitResult.Type getType() { return m_6662_(); }
}
