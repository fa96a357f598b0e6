// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.context;

public class UseOnContext {
    public UseOnContext() {}
    public UseOnContext(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.phys.BlockHitResult a2) {}
    public net.minecraft.world.level.Level m_43725_() { return null; }
    public net.minecraft.core.BlockPos m_8083_() { return null; }
    public java.lang.Object m_43719_() { return null; }
    public net.minecraft.world.entity.player.Player m_43723_() { return null; }
    public net.minecraft.world.item.ItemStack m_43722_() { return null; }
}
