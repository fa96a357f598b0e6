// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
    public BlockHitResult() {}
    public BlockHitResult(net.minecraft.world.phys.Vec3 a0, net.minecraft.core.Direction a1, net.minecraft.core.BlockPos a2, boolean a3) {}
    public net.minecraft.world.phys.HitResult.Type m_6662_() { return null; }
    public net.minecraft.world.phys.Vec3 m_82450_() { return null; }
    public net.minecraft.core.BlockPos m_82425_() { return null; }
    public net.minecraft.core.Direction m_82434_() { return null; }
    public net.minecraft.world.phys.HitResult.Type getType() { return null; }
}
