// Stand-in for Forge's BlockEvent (host class; no registry serves Forge), written from the mod's callers: the break, place, farmland-trample and tool-modification events keep their data and cancel through the bus; the rest have plain bodies.
package net.minecraftforge.event.level;

/**
 * Block event types. Each nested class extends the bus's Event directly, not BlockEvent, so a
 * listener for BlockEvent receives none of them on this bus. The base here also carries no level,
 * position or state, unlike Forge's BlockEvent.
 */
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
        /**
         * Returns Object in this stub, while Forge's returns Entity.
         */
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
        private net.minecraft.world.level.Level level;
        private net.minecraft.core.BlockPos pos;
        private net.minecraft.world.level.block.state.BlockState state;
        private float fallDistance;
        private net.minecraft.world.entity.Entity entity;
        public FarmlandTrampleEvent() {}
        /** The entity falling the distance on the farmland at the position (its state) would trample it. */
        public FarmlandTrampleEvent(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, float a3, net.minecraft.world.entity.Entity a4) { level = a0; pos = a1; state = a2; fallDistance = a3; entity = a4; }
        /**
         * Returns Object in this stub, while Forge's returns Entity.
         */
        public java.lang.Object getEntity() { return entity; }
        public net.minecraft.world.level.Level getLevel() { return level; }
        public net.minecraft.core.BlockPos getPos() { return pos; }
        public net.minecraft.world.level.block.state.BlockState getState() { return state; }
        public float getFallDistance() { return fallDistance; }
    }
    /** A tool is about to change the block (an axe strips a log): the final state starts as the block's own and a handler may set another; cancelling leaves the block as it is. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class BlockToolModificationEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.level.block.state.BlockState state;
        private net.minecraft.world.item.context.UseOnContext context;
        private net.minecraftforge.common.ToolAction toolAction;
        private boolean simulate;
        private net.minecraft.world.level.block.state.BlockState finalState;
        public BlockToolModificationEvent() {}
        public BlockToolModificationEvent(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.item.context.UseOnContext a1, net.minecraftforge.common.ToolAction a2, boolean a3) { state = a0; context = a1; toolAction = a2; simulate = a3; finalState = a0; }
        public net.minecraftforge.common.ToolAction getToolAction() { return toolAction; }
        public net.minecraft.world.level.block.state.BlockState getState() { return state; }
        public net.minecraft.world.item.context.UseOnContext getContext() { return context; }
        public net.minecraft.world.entity.player.Player getPlayer() { return context == null ? null : context.m_43723_(); }
        public net.minecraft.core.BlockPos getPos() { return context == null ? null : context.m_8083_(); }
        public boolean isSimulated() { return simulate; }
        public void setFinalState(net.minecraft.world.level.block.state.BlockState a0) { finalState = a0; }
        public net.minecraft.world.level.block.state.BlockState getFinalState() { return finalState; }
    }
}
