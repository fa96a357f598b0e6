// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public BlockBehaviour() {}
    public interface StatePredicate {
        boolean test(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2);
    }
    public interface StateArgumentPredicate<A> {
        boolean test(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, A a3);
    }
    public static class Properties {
        public Properties() {}
        public static net.minecraft.world.level.block.state.BlockBehaviour.Properties m_284310_() { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60955_() { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60913_(float a0, float a1) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_222994_() { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60910_() { return null; }
        public static net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60926_(java.lang.Object a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60999_() { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60953_(java.util.function.ToIntFunction<net.minecraft.world.level.block.state.BlockState> a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties lootFrom(java.util.function.Supplier a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_284180_(java.lang.Object a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60918_(net.minecraft.world.level.block.SoundType a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60978_(float a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_278166_(net.minecraft.world.level.material.PushReaction a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60966_() { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60956_(float a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60922_(net.minecraft.world.level.block.state.BlockBehaviour.StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60924_(net.minecraft.world.level.block.state.BlockBehaviour.StatePredicate a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60960_(net.minecraft.world.level.block.state.BlockBehaviour.StatePredicate a0) { return null; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60971_(net.minecraft.world.level.block.state.BlockBehaviour.StatePredicate a0) { return null; }
    }
}
