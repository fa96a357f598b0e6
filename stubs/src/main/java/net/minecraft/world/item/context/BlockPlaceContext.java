// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
    public BlockPlaceContext() {}
    public BlockPlaceContext(net.minecraft.world.item.context.UseOnContext a0) {}
    public BlockPlaceContext(net.minecraftforge.common.util.FakePlayer a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.item.ItemStack a2, net.minecraft.world.phys.BlockHitResult a3) {}
    public net.minecraft.core.Direction m_8125_() { return null; }
    public net.minecraft.core.Direction m_43719_() { return null; }
    public net.minecraft.core.BlockPos m_8083_() { return null; }
    public net.minecraft.world.level.Level m_43725_() { return null; }
    public net.minecraft.world.phys.Vec3 m_43720_() { return null; }
    public net.minecraft.world.entity.player.Player m_43723_() { return null; }
    public net.minecraft.world.item.ItemStack m_43722_() { return null; }
    public boolean m_7059_() { return false; }
}
