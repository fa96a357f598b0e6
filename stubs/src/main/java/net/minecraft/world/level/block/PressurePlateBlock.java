// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: a pressure plate, powered while an entity it senses is on it.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_55249_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("powered");
    // Which entities press it: any, or living ones alone.
    private Sensitivity sensitivity = Sensitivity.EVERYTHING;
    public PressurePlateBlock() {}
    public PressurePlateBlock(java.lang.Object a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1, net.minecraft.world.level.block.state.properties.BlockSetType a2) { super(a1); sensitivity = (Sensitivity) a0; }
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_55249_); }
    /** entityInside: on the server a plate not pressed looks whether it is now. */
    public void m_7892_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Entity a3) {
        if (!a1.m_5776_() && !a0.m_61143_(f_55249_)) checkPressed(a0, a1, a2);
    }
    /** tick: a pressed plate looks again whether it still is. */
    public void m_213897_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {
        if (a0.m_61143_(f_55249_)) checkPressed(a0, a1, a2);
    }
    // Pressed while an entity it senses meets its touch box (1/16 in from each side, 1/4 high); looked at again 20 ticks later while pressed.
    private void checkPressed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.AABB touch = new net.minecraft.world.phys.AABB(pos.m_123341_() + 0.0625, pos.m_123342_(), pos.m_123343_() + 0.0625, pos.m_123341_() + 0.9375, pos.m_123342_() + 0.25, pos.m_123343_() + 0.9375);
        java.util.List<?> on = sensitivity == Sensitivity.MOBS ? level.m_45976_(net.minecraft.world.entity.LivingEntity.class, touch) : level.m_45976_(net.minecraft.world.entity.Entity.class, touch);
        boolean pressed = !on.isEmpty();
        if (pressed != state.m_61143_(f_55249_)) level.m_7731_(pos, state.m_61124_(f_55249_, pressed), 3);
        if (pressed) level.m_186460_(pos, this, 20);
    }
    public enum Sensitivity { EVERYTHING, MOBS }
}
