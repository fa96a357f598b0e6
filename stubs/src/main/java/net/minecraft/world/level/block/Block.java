// Stand-in for Minecraft's Block (host class; no registry serves Minecraft): a block kind, a registry entry.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
    /* members written from the mod's callers */
    public static java.lang.Object LIT;
    public net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> f_49792_;
    /** The block states' ids: every state of each block, in the order the blocks were made (the host's) and registered (the mod's). */
    public static final net.minecraft.core.IdMapper<net.minecraft.world.level.block.state.BlockState> f_49791_ = new net.minecraft.core.IdMapper<>();
    public static java.lang.Object SHAPE;
    public boolean m_6724_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public void m_6807_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, boolean a4) {}
    public void m_6402_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.LivingEntity a3, net.minecraft.world.item.ItemStack a4) {}
    public void m_5707_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.player.Player a3) {}
    /** destroy: what a block does once a player broke it; a plain block nothing. */
    public void m_6786_(net.minecraft.world.level.LevelAccessor a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) {}
    /** playerDestroy: the block's drops fall where it stood (dropResources). */
    public void m_6240_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, net.minecraft.world.level.block.entity.BlockEntity a4, net.minecraft.world.item.ItemStack a5) { dropResources(a3, a0, a2); }
    /** dropResources: on the server the state's drops (m_49635_) fall at the position, as item entities (picked up after the default delay). */
    public static void dropResources(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a2) {
        if (!(a0 instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (net.minecraft.world.item.ItemStack drop : state.m_60734_().m_49635_(state, new net.minecraft.world.level.storage.loot.LootParams.Builder(level))) {
            if (drop.m_41619_()) continue;
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, a2.m_123341_() + 0.5, a2.m_123342_() + 0.5, a2.m_123343_() + 0.5, drop);
            item.m_32060_();
            level.m_7967_(item);
        }
    }
    public void m_6810_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, boolean a4) {}
    /** getId: the state's id (0, air's, for none). */
    public static int m_49956_(net.minecraft.world.level.block.state.BlockState a0) { return a0 == null ? 0 : Math.max(0, f_49791_.m_7447_(a0)); }
    /** stateById: the state with the id, or air. */
    public static net.minecraft.world.level.block.state.BlockState m_49803_(int a0) { net.minecraft.world.level.block.state.BlockState s = f_49791_.m_7942_(a0); return s != null ? s : Blocks.f_50016_.m_49966_(); }
    /** Gives each state of the block an id. */
    public static void addStateIds(net.minecraft.world.level.block.Block block) { for (net.minecraft.world.level.block.state.BlockState s : block.m_49965_().m_61056_()) f_49791_.add(s); }
    /** getShape: the whole block. */
    public net.minecraft.world.phys.shapes.VoxelShape m_5940_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.shapes.CollisionContext a3) { return net.minecraft.world.phys.shapes.Shapes.m_83144_(); }
    /** getCollisionShape: the block's shape (m_5940_), none for a block without collision. */
    public net.minecraft.world.phys.shapes.VoxelShape m_5939_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.shapes.CollisionContext a3) { return hasCollision ? m_5940_(a0, a1, a2, a3) : net.minecraft.world.phys.shapes.Shapes.m_83040_(); }
    /** canBeReplaced: a state that gives way (m_247087_), unless the stack placed is this block's own item. */
    public boolean m_6864_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.item.context.BlockPlaceContext a1) { return a0.m_247087_() && (a1.m_43722_() == null || a1.m_43722_().m_41619_() || a1.m_43722_().m_41720_() != m_5456_()); }
    /** canSurvive: a block stands anywhere unless its kind says otherwise. */
    public boolean m_7898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.LevelReader a1, net.minecraft.core.BlockPos a2) { return true; }
    public void m_213898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {}
    /** A scheduled tick of the block (Level.m_186460_): a plain block does nothing. */
    public void m_213897_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {}
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    /** A player's use of the block: a plain block does not take the click. */
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) { return net.minecraft.world.InteractionResult.PASS; }
    public net.minecraft.world.level.block.RenderShape m_7514_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    public static net.minecraft.world.level.block.Block m_49814_(java.lang.Object a0) { return null; }
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) {}
    /** defaultDestroyTime: the time it takes to break, from its settings. */
    public float m_155943_() { return destroyTime; }
    public float m_7325_() { return 0.0F; }
    /** fallOn: the entity that fell the distance onto the block takes its fall (causeFallDamage, as a fall). */
    public void m_142072_(net.minecraft.world.level.Level a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Entity a3, float a4) { a3.m_142535_(a4, 1.0F, a0.m_269111_().m_268989_()); }
    /** Forge's canDropFromExplosion: a block blown up drops its loot. */
    public boolean canDropFromExplosion(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.Explosion a3) { return true; }
    /** Forge's onBlockExploded: a block blown up is gone. */
    public void onBlockExploded(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.Explosion a3) { a1.m_7731_(a2, Blocks.f_50016_.m_49966_(), 3); }
    /** Forge's getBlockPathType: the block's own path type for a walker, none (null) unless a block gives one. */
    public net.minecraft.world.level.pathfinder.BlockPathTypes getBlockPathType(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Mob a3) { return null; }
    /* end of members written from callers */
    /** The shape of one box given in sixteenths of a block. */
    public static net.minecraft.world.phys.shapes.VoxelShape m_49796_(double a0, double a1, double a2, double a3, double a4, double a5) {
        return net.minecraft.world.phys.shapes.Shapes.m_83064_(new net.minecraft.world.phys.AABB(a0 / 16.0, a1 / 16.0, a2 / 16.0, a3 / 16.0, a4 / 16.0, a5 / 16.0));
    }
    // The block's properties and first state come from m_7926_ when it is made; its default state starts as
    // that first state until m_49959_ sets another.
    private net.minecraft.world.level.block.state.BlockState defaultState;
    String standInName;

    public Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { defineStates(); soundType = a0.soundType; destroyTime = a0.destroyTime; lootTableSupplier = a0.lootTableSupplier; hasCollision = a0.hasCollision; }
    // The time it takes to break (a host block's is set where it is made).
    float destroyTime;
    // The block's sound type, from its properties (stone for a host block).
    private net.minecraft.world.level.block.SoundType soundType = net.minecraft.world.level.block.SoundType.f_56742_;
    /** The block's sound type in a state (getSoundType). */
    public net.minecraft.world.level.block.SoundType m_49962_(net.minecraft.world.level.block.state.BlockState a0) { return soundType; }

    protected Block() { defineStates(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void defineStates() {
        net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> b = new net.minecraft.world.level.block.state.StateDefinition.Builder<>();
        m_7926_(b);
        net.minecraft.world.level.block.state.BlockState first = new net.minecraft.world.level.block.state.BlockState(this);
        for (net.minecraft.world.level.block.state.properties.Property p : b.properties()) first = first.m_61124_(p, p == null ? null : p.firstValue());
        f_49792_ = new net.minecraft.world.level.block.state.StateDefinition<>(first, java.util.List.copyOf(b.properties()));
        defaultState = first;
    }

    /** The default state. */
    public net.minecraft.world.level.block.state.BlockState m_49966_() { return defaultState; }
    /** The state placed by default: the default state. */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) { return m_49966_(); }

    /** getStateDefinition: the block's properties and states. */
    public net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> m_49965_() { return f_49792_; }

    @Override
    public String toString() { return standInName != null ? standInName : getClass().getSimpleName(); }
    /** Sets the default state. */
    protected void m_49959_(net.minecraft.world.level.block.state.BlockState a0) { defaultState = a0; }
    /** asItem: the item made for this block, or air. */
    public net.minecraft.world.item.Item m_5456_() { return net.minecraft.world.item.Item.f_41373_.getOrDefault(this, net.minecraft.world.item.Items.f_41852_); }
    /** getDescriptionId: block.<namespace>.<path> of its registry id. */
    public java.lang.String m_7705_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block." + this : "block." + id.m_135827_() + "." + id.m_135815_();
    }
    public net.minecraft.world.level.material.MapColor m_284356_() { return null; }
    public net.minecraft.network.chat.MutableComponent m_49954_() { return null; }
}
