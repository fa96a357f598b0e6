// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

/**
 * A player's interaction, posted by the host before it acts: the player, the hand, the block position and face
 * (where there is one); the item is the one in that hand. Cancelling stops the host's own action, which then
 * answers with the cancellation result.
 */
public class PlayerInteractEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.player.Player player;
    private net.minecraft.world.InteractionHand hand;
    private net.minecraft.core.BlockPos pos;
    private net.minecraft.core.Direction face;
    private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;
    public PlayerInteractEvent() {}
    protected PlayerInteractEvent(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        this.player = player; this.hand = hand; this.pos = pos; this.face = face;
    }
    public net.minecraft.world.entity.player.Player getEntity() { return player; }
    public net.minecraft.world.InteractionHand getHand() { return hand; }
    public net.minecraft.world.item.ItemStack getItemStack() { return hand == null ? net.minecraft.world.item.ItemStack.f_41583_ : player.m_21120_(hand); }
    public net.minecraft.core.BlockPos getPos() { return pos; }
    public net.minecraft.core.Direction getFace() { return face; }
    public net.minecraft.world.level.Level getLevel() { return player.m_9236_(); }
    public net.minecraft.world.InteractionResult getCancellationResult() { return cancellationResult; }
    public void setCancellationResult(net.minecraft.world.InteractionResult a0) { cancellationResult = a0; }
    public void setCanceled(boolean a0) { super.setCanceled(a0); }
    public static class RightClickEmpty extends PlayerInteractEvent {
        public RightClickEmpty() {}
        public RightClickEmpty(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { super(a0, a1, a0.m_20183_(), null); }
    }
    /** A right-click on a block; the host then lets the block and the item act unless they are denied. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private net.minecraftforge.eventbus.api.Event.Result useBlock = net.minecraftforge.eventbus.api.Event.Result.DEFAULT;
        private net.minecraftforge.eventbus.api.Event.Result useItem = net.minecraftforge.eventbus.api.Event.Result.DEFAULT;
        private net.minecraft.world.phys.BlockHitResult hit;
        public RightClickBlock() {}
        public RightClickBlock(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.BlockHitResult a3) { super(a0, a1, a2, a3.m_82434_()); hit = a3; }
        public net.minecraft.world.phys.BlockHitResult getHitVec() { return hit; }
        public net.minecraftforge.eventbus.api.Event.Result getUseItem() { return useItem; }
        public net.minecraftforge.eventbus.api.Event.Result getUseBlock() { return useBlock; }
        public void setUseItem(net.minecraftforge.eventbus.api.Event.Result a0) { useItem = a0; }
        public void setUseBlock(net.minecraftforge.eventbus.api.Event.Result a0) { useBlock = a0; }
    }
    /** A right-click with an item in the air. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem() {}
        public RightClickItem(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { super(a0, a1, a0.m_20183_(), null); }
    }
    /** A right-click on an entity. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private net.minecraft.world.entity.Entity target;
        public EntityInteract() {}
        public EntityInteract(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.entity.Entity a2) { super(a0, a1, a2.m_20183_(), null); target = a2; }
        public net.minecraft.world.entity.Entity getTarget() { return target; }
    }
    /** A right-click on a spot of an entity. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private net.minecraft.world.entity.Entity target;
        public EntityInteractSpecific() {}
        public EntityInteractSpecific(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.entity.Entity a2) { super(a0, a1, a2.m_20183_(), null); target = a2; }
        public net.minecraft.world.entity.Entity getTarget() { return target; }
    }
    /** A left-click on a block (the start of breaking it). */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock() {}
        public LeftClickBlock(net.minecraft.world.entity.player.Player a0, net.minecraft.core.BlockPos a1, net.minecraft.core.Direction a2) { super(a0, net.minecraft.world.InteractionHand.MAIN_HAND, a1, a2); }
    }
}
