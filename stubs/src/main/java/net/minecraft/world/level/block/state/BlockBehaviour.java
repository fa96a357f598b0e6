// Stand-in for Minecraft's BlockBehaviour (host class; no registry serves Minecraft): a block's settings; the settings builder returns itself.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public BlockBehaviour() {}
    /** isPathfindable: by land or air where its collision shape is not the whole block, by water where there is water. */
    public boolean m_7357_(BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.pathfinder.PathComputationType a3) {
        if (a3 == net.minecraft.world.level.pathfinder.PathComputationType.WATER) return a0.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
        return a0.m_60812_(a1, a2) != net.minecraft.world.phys.shapes.Shapes.m_83144_();
    }
    /** Whether the block collides, from its settings (false: made without collision, noCollission). */
    protected boolean hasCollision = true;
    /** The block whose loot table this one takes, from its settings (lootFrom); none: its own. */
    protected java.util.function.Supplier<?> lootTableSupplier;
    /** getDrops: what the block's loot table (blocks/<its id>, or that of the block it takes its loot from) gives, rolled in the server's level; none without one. */
    public java.util.List<net.minecraft.world.item.ItemStack> m_49635_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.storage.loot.LootParams.Builder a1) {
        java.lang.Object from = lootTableSupplier != null ? lootTableSupplier.get() : this;
        net.minecraft.resources.ResourceLocation id = from instanceof net.minecraft.world.level.block.Block b ? net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(b) : null;
        net.minecraft.world.level.storage.loot.LootParams params = a1.m_287235_(null);
        if (id == null || params.getLevel() == null || params.getLevel().m_7654_() == null) return java.util.List.of();
        java.util.List<net.minecraft.world.item.ItemStack> drops = new java.util.ArrayList<>();
        params.getLevel().m_7654_().m_278653_().m_278676_(new net.minecraft.resources.ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_())).m_287228_(params, drops::add);
        return drops;
    }
    /** updateShape: the state's answer to its neighbour in that direction changing (the level sets it where it differs); unchanged by default. */
    public BlockState m_7417_(BlockState a0, net.minecraft.core.Direction a1, BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) { return a0; }
    /** entityInside: what the block does to an entity inside it; a plain block nothing. */
    public void m_7892_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Entity a3) {}
    public interface StatePredicate {
        boolean test(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2);
    }
    public interface StateArgumentPredicate<A> {
        boolean test(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, A a3);
    }
    public static class Properties {
        public Properties() {}
        public static net.minecraft.world.level.block.state.BlockBehaviour.Properties m_284310_() { return new Properties(); }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60955_() { return this; }
        /** strength: the destroy time (the explosion resistance is not kept). */
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60913_(float a0, float a1) { destroyTime = a0; return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_222994_() { return this; }
        /** noCollission: the block has no collision shape. */
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60910_() { hasCollision = false; return this; }
        /** Whether the block collides (unless set without collision). */
        public boolean hasCollision = true;
        /** copy: the settings of the block (its destroy time, whether it collides). */
        public static net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60926_(java.lang.Object a0) {
            Properties p = new Properties();
            if (a0 instanceof net.minecraft.world.level.block.Block b) { p.destroyTime = b.m_155943_(); p.hasCollision = b.hasCollision; }
            return p;
        }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60999_() { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60953_(java.util.function.ToIntFunction<net.minecraft.world.level.block.state.BlockState> a0) { return this; }
        /** lootFrom: the block takes the loot table of the block the supplier gives. */
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties lootFrom(java.util.function.Supplier a0) { lootTableSupplier = a0; return this; }
        /** The block whose loot table the block takes (lootFrom), if set. */
        public java.util.function.Supplier<?> lootTableSupplier;
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_284180_(java.lang.Object a0) { return this; }
        /** The time the block takes to break (0: at once, unless set; -1: never). */
        public float destroyTime;
        /** The block's sound type (stone unless set). */
        public net.minecraft.world.level.block.SoundType soundType = net.minecraft.world.level.block.SoundType.f_56742_;
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60918_(net.minecraft.world.level.block.SoundType a0) { soundType = a0; return this; }
        /** strength: the destroy time. */
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60978_(float a0) { destroyTime = a0; return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_278166_(net.minecraft.world.level.material.PushReaction a0) { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60966_() { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60956_(float a0) { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60922_(net.minecraft.world.level.block.state.BlockBehaviour.StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> a0) { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60924_(net.minecraft.world.level.block.state.BlockBehaviour.StatePredicate a0) { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60960_(net.minecraft.world.level.block.state.BlockBehaviour.StatePredicate a0) { return this; }
        public net.minecraft.world.level.block.state.BlockBehaviour.Properties m_60971_(net.minecraft.world.level.block.state.BlockBehaviour.StatePredicate a0) { return this; }
    }
}
