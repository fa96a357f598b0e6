// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.context;

public class UseOnContext {
    public UseOnContext() {}
    private net.minecraft.world.entity.player.Player player;
    private net.minecraft.world.InteractionHand hand;
    private net.minecraft.world.phys.BlockHitResult hit;
    private net.minecraft.world.level.Level level;
    /** A use of the item in the hand on the block the hit names. */
    public UseOnContext(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.phys.BlockHitResult a2) {
        player = a0 instanceof net.minecraft.world.entity.player.Player p ? p : null;
        hand = a1;
        hit = a2;
        level = a0.m_9236_();
    }
    public net.minecraft.world.level.Level m_43725_() { return level; }
    public net.minecraft.core.BlockPos m_8083_() { return hit.m_82425_(); }
    public java.lang.Object m_43719_() { return hit.m_82434_(); }
    public net.minecraft.world.entity.player.Player m_43723_() { return player; }
    public net.minecraft.world.item.ItemStack m_43722_() { return player.m_21120_(hand); }
    /** Where on the block the click hit. */
    public net.minecraft.world.phys.Vec3 m_43720_() { return hit.m_82450_(); }
}
