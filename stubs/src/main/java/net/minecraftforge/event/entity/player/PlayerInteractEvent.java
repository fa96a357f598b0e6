// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends net.minecraftforge.eventbus.api.Event {
    public PlayerInteractEvent() {}
    public static class RightClickEmpty extends net.minecraftforge.eventbus.api.Event {
        public RightClickEmpty() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.world.InteractionHand getHand() { return null; }
        public void setCanceled(boolean a0) {}
    }
    public static class RightClickBlock extends net.minecraftforge.eventbus.api.Event {
        public RightClickBlock() {}
        public RightClickBlock(net.minecraft.server.level.ServerPlayer a0, net.minecraft.world.InteractionHand a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.BlockHitResult a3) {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getItemStack() { return null; }
        public void setCanceled(boolean a0) {}
        public void setCancellationResult(net.minecraft.world.InteractionResult a0) {}
        public net.minecraft.world.level.Level getLevel() { return null; }
        public net.minecraft.core.BlockPos getPos() { return null; }
        public net.minecraft.core.Direction getFace() { return null; }
        public net.minecraft.world.InteractionHand getHand() { return null; }
        public void setUseItem(net.minecraftforge.eventbus.api.Event.Result a0) {}
        public void setUseBlock(net.minecraftforge.eventbus.api.Event.Result a0) {}
        public boolean isCanceled() { return false; }
    }
    public static class RightClickItem extends net.minecraftforge.eventbus.api.Event {
        public RightClickItem() {}
        public RightClickItem(net.minecraft.server.level.ServerPlayer a0, net.minecraft.world.InteractionHand a1) {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getItemStack() { return null; }
        public void setCanceled(boolean a0) {}
        public net.minecraft.world.level.Level getLevel() { return null; }
        public net.minecraft.world.InteractionHand getHand() { return null; }
    }
    public static class EntityInteract extends net.minecraftforge.eventbus.api.Event {
        public EntityInteract() {}
        public net.minecraft.world.InteractionHand getHand() { return null; }
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.world.entity.Entity getTarget() { return null; }
        public void setCanceled(boolean a0) {}
        public void setCancellationResult(net.minecraft.world.InteractionResult a0) {}
        public net.minecraft.world.item.ItemStack getItemStack() { return null; }
        public net.minecraft.world.level.Level getLevel() { return null; }
    }
    public static class EntityInteractSpecific extends net.minecraftforge.eventbus.api.Event {
        public EntityInteractSpecific() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public void setCanceled(boolean a0) {}
        public net.minecraft.world.entity.Entity getTarget() { return null; }
    }
    public static class LeftClickBlock extends net.minecraftforge.eventbus.api.Event {
        public LeftClickBlock() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public void setCanceled(boolean a0) {}
        public net.minecraft.core.BlockPos getPos() { return null; }
        public net.minecraft.world.level.Level getLevel() { return null; }
    }
}
