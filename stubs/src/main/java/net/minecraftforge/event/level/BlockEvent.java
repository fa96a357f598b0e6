// Stand-in for Forge's BlockEvent (host class; no registry serves Forge), written from the mod's callers: the break and place events keep their data and cancel through the bus; the rest have plain bodies.
package net.minecraftforge.event.level;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
    public BlockEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class EntityPlaceEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.level.LevelAccessor level;
        private net.minecraft.core.BlockPos pos;
        private net.minecraft.world.level.block.state.BlockState placed;
        private net.minecraft.world.entity.Entity entity;
        public EntityPlaceEvent() {}
        public EntityPlaceEvent(net.minecraft.world.level.LevelAccessor a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.Entity a3) { level = a0; pos = a1; placed = a2; entity = a3; }
        public net.minecraft.world.level.LevelAccessor getLevel() { return level; }
        public java.lang.Object getEntity() { return entity; }
        public net.minecraft.core.BlockPos getPos() { return pos; }
        public net.minecraft.world.level.block.state.BlockState getPlacedBlock() { return placed; }
        public void setCanceled(boolean a0) { super.setCanceled(a0); }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class BreakEvent extends net.minecraftforge.eventbus.api.Event {
        public BreakEvent() {}
        private net.minecraft.server.level.ServerLevel level;
        private net.minecraft.core.BlockPos pos;
        private net.minecraft.world.level.block.state.BlockState state;
        private net.minecraft.server.level.ServerPlayer player;
        public BreakEvent(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.server.level.ServerPlayer a3) { level = a0; pos = a1; state = a2; player = a3; }
        public net.minecraft.world.entity.player.Player getPlayer() { return player; }
        public net.minecraft.world.level.LevelAccessor getLevel() { return level; }
        public net.minecraft.core.BlockPos getPos() { return pos; }
        public net.minecraft.world.level.block.state.BlockState getState() { return state; }
        public void setCanceled(boolean a0) { super.setCanceled(a0); }
        public boolean isCanceled() { return super.isCanceled(); }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class FarmlandTrampleEvent extends net.minecraftforge.eventbus.api.Event {
        public FarmlandTrampleEvent() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.level.Level getLevel() { return null; }
        public net.minecraft.core.BlockPos getPos() { return null; }
    }
    public static class BlockToolModificationEvent extends net.minecraftforge.eventbus.api.Event {
        public BlockToolModificationEvent() {}
        public java.lang.Object getToolAction() { return null; }
        public net.minecraft.world.level.block.state.BlockState getState() { return null; }
        public void setFinalState(net.minecraft.world.level.block.state.BlockState a0) {}
    }
}
