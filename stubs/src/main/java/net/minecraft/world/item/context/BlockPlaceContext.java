// Stand-in for Minecraft's BlockPlaceContext (host class; no registry serves Minecraft): a block being placed from an item in a player's hand, on the face a click hit.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
    private net.minecraft.world.level.Level level;
    private net.minecraft.world.entity.player.Player player;
    private net.minecraft.world.item.ItemStack stack;
    private net.minecraft.world.phys.BlockHitResult hit;
    public BlockPlaceContext() {}
    /** The placing the use of the item on the block makes. */
    public BlockPlaceContext(net.minecraft.world.item.context.UseOnContext a0) {
        level = a0.m_43725_();
        player = a0.m_43723_();
        stack = a0.m_43722_();
        hit = new net.minecraft.world.phys.BlockHitResult(a0.m_43720_(), (net.minecraft.core.Direction) a0.m_43719_(), a0.m_8083_(), false);
    }
    /** The placing of the stack from the player's hand on the block the hit names, in the player's level. */
    public BlockPlaceContext(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.item.ItemStack a2, net.minecraft.world.phys.BlockHitResult a3) {
        level = a0.m_9236_();
        player = a0;
        stack = a2;
        hit = a3;
    }
    /** The direction the placer faces, on the level. */
    public net.minecraft.core.Direction m_8125_() { return player == null ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.m_122364_(player.m_146908_()); }
    public net.minecraft.core.Direction m_43719_() { return hit == null ? null : hit.m_82434_(); }
    /** Where the block goes: the clicked block when it can be replaced (m_60629_), else the block beside the clicked face. */
    public net.minecraft.core.BlockPos m_8083_() {
        if (hit == null) return null;
        return level.m_8055_(hit.m_82425_()).m_60629_(this) ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_());
    }
    public net.minecraft.world.level.Level m_43725_() { return level; }
    public net.minecraft.world.phys.Vec3 m_43720_() { return hit == null ? null : hit.m_82450_(); }
    public net.minecraft.world.entity.player.Player m_43723_() { return player; }
    public net.minecraft.world.item.ItemStack m_43722_() { return stack; }
    /** Whether the block can go there: the block in its place can be replaced (m_60629_). */
    public boolean m_7059_() { return hit != null && level.m_8055_(m_8083_()).m_60629_(this); }
    public net.minecraft.core.BlockPos getClickedPos() { return m_8083_(); }
    public net.minecraft.core.Direction getHorizontalDirection() { return m_8125_(); }
}
