// Stand-in for Minecraft's BlockState (host class; no registry serves Minecraft): a block with its property values.
package net.minecraft.world.level.block.state;

public class BlockState {
    /* members written from the mod's callers */
    /** The collision shape: none for air, a fluid's block and an open door, its block's (m_5939_) for any other block. */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(java.lang.Object a0, java.lang.Object a1) { return m_60795_() || !m_60819_().m_76178_() || block instanceof net.minecraft.world.level.block.DoorBlock d && d.m_52815_(this) ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : block.m_5939_(this, (net.minecraft.world.level.BlockGetter) a0, (net.minecraft.core.BlockPos) a1, null); }
    /** canBeReplaced: a host block that gives way to a block placed in it (air, fluids, grass, ferns, dead bushes, vines, snow, fire). */
    public boolean m_247087_() {
        net.minecraft.world.level.block.Block b = block;
        return m_60795_() || b == net.minecraft.world.level.block.Blocks.f_50627_ || b == net.minecraft.world.level.block.Blocks.f_49990_ || b == net.minecraft.world.level.block.Blocks.f_49991_
            || b == net.minecraft.world.level.block.Blocks.f_50034_ || b == net.minecraft.world.level.block.Blocks.f_50035_ || b == net.minecraft.world.level.block.Blocks.f_50036_
            || b == net.minecraft.world.level.block.Blocks.f_50359_ || b == net.minecraft.world.level.block.Blocks.f_50360_ || b == net.minecraft.world.level.block.Blocks.f_50037_
            || b == net.minecraft.world.level.block.Blocks.f_50038_ || b == net.minecraft.world.level.block.Blocks.f_50191_ || b == net.minecraft.world.level.block.Blocks.f_50125_
            || b == net.minecraft.world.level.block.Blocks.f_50083_;
    }
    public boolean m_60795_() { return block == net.minecraft.world.level.block.Blocks.f_50016_; }
    /** The fluid in the block: a water or lava source in the host's water and lava blocks, else none (an empty fluid state). */
    public net.minecraft.world.level.material.FluidState m_60819_() {
        if (block == net.minecraft.world.level.block.Blocks.f_49990_) return net.minecraft.world.level.material.Fluids.f_76193_.m_76145_();
        if (block == net.minecraft.world.level.block.Blocks.f_49991_) return net.minecraft.world.level.material.Fluids.f_76195_.m_76145_();
        return NO_FLUID;
    }
    private static final net.minecraft.world.level.material.FluidState NO_FLUID = new net.minecraft.world.level.material.FluidState() {
        @Override public boolean m_76178_() { return true; }
    };
    public net.minecraft.world.level.block.SoundType m_60827_() { return block.m_49962_(this); }
    /** isSolid: a block that does not give way (m_247087_) and whose collision shape is the whole block. */
    public boolean m_280296_() { return !m_247087_() && m_60812_(null, null) == net.minecraft.world.phys.shapes.Shapes.m_83144_(); }
    /** hasBlockEntity: a block of a kind that carries one (a kind of BaseEntityBlock: the host's chest and furnace, the mod's; the host's plain blocks carry none). */
    public boolean m_155947_() { return block instanceof net.minecraft.world.level.block.BaseEntityBlock && block.getClass() != net.minecraft.world.level.block.BaseEntityBlock.class; }
    /** blocksMotion: a solid block (m_280296_). */
    public boolean m_280555_() { return m_280296_(); }
    public net.minecraft.world.level.block.RenderShape m_60799_() { return null; }
    public boolean m_60815_() { return false; }
    public java.lang.Object m_60726_(net.minecraft.core.BlockPos a0) { return null; }
    public boolean m_60787_() { return false; }
    /** canSurvive: the block's own rule (m_7898_) at the position. */
    public boolean m_60710_(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1) { return block.m_7898_(this, a0, (net.minecraft.core.BlockPos) a1); }
    /** getProperties: its block's properties. */
    public java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> m_61147_() { return block.m_49965_().properties(); }
    public boolean m_60834_() { return false; }
    public net.minecraft.world.level.material.PushReaction m_60811_() { return null; }
    public boolean m_271730_() { return false; }
    public boolean m_60779_() { return false; }
    /** getDestroySpeed: the block's destroy time. */
    public float m_60800_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return block.m_155943_(); }
    public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) { return m_60827_(); }
    /** isSolidRender: a solid block (m_280296_), whose shape is the whole block (no block's occlusion is kept here). */
    public boolean m_60838_(java.lang.Object a0, java.lang.Object a1) { return m_280296_(); }
    public net.minecraft.world.level.material.MapColor m_284242_(net.minecraft.world.level.WorldGenLevel a0, net.minecraft.core.BlockPos a1) { return null; }
    /** entityInside: the entity is inside the block (its block's m_7892_). */
    public void m_60682_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.entity.Entity a2) { block.m_7892_(this, a0, a1, a2); }
    /** Forge's isRedstoneConductor with the level: the state's own (m_60804_). */
    public boolean isRedstoneConductor(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1) { return m_60804_(a0, a1); }
    /** isRedstoneConductor: a block whose collision shape is the whole block. */
    public boolean m_60804_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1) { return m_60812_(a0, a1) == net.minecraft.world.phys.shapes.Shapes.m_83144_(); }
    public int m_60791_() { return 0; }
    public net.minecraft.world.level.block.state.BlockState m_60717_(java.lang.Object a0) { return null; }
    /** isFaceSturdy: the faces of a solid block (m_280296_: its collision shape is the whole block) are sturdy. */
    public boolean m_60783_(java.lang.Object a0, net.minecraft.core.BlockPos a1, net.minecraft.core.Direction a2) { return m_280296_(); }
    /** is(tag): the block is in the tag the data packs list. */
    public boolean m_204336_(java.lang.Object a0) { return a0 instanceof net.minecraft.tags.TagKey<?> t && t.contains(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(block)); }
    /** isPathfindable: the block's own rule (m_7357_). */
    public boolean m_60647_(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.pathfinder.PathComputationType a2) { return block.m_7357_(this, a0, a1, a2); }
    /** canBeReplaced by the placing: the block's own rule (m_6864_). */
    public boolean m_60629_(net.minecraft.world.item.context.BlockPlaceContext a0) { return block.m_6864_(this, a0); }
    public int m_60739_(net.minecraft.client.multiplayer.ClientLevel a0, net.minecraft.core.BlockPos a1) { return 0; }
    /** A player's use of the block in this state: the block's own use (m_6227_). */
    public net.minecraft.world.InteractionResult m_60664_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2, net.minecraft.world.phys.BlockHitResult a3) { return block.m_6227_(this, a0, a3.m_82425_(), a1, a2, a3); }
    public boolean isFireSource(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.core.Direction a2) { return false; }
    /**
     * The collision shape for the context: the state's collision shape (m_60812_); a fluid source's (LiquidBlock's) is its
     * stable shape, the block's lower half, for an entity above that half that stands on its fluid without the same fluid above.
     */
    public net.minecraft.world.phys.shapes.VoxelShape m_60742_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) {
        if (!m_60819_().m_76178_() && a2 instanceof net.minecraft.world.phys.shapes.CollisionContext c && c.m_6513_(STABLE_SHAPE, a1, true) && c.m_203682_(a0.m_6425_(a1.m_7494_()), m_60819_())) return STABLE_SHAPE;
        return m_60812_(a0, a1);
    }
    // LiquidBlock's stable shape: the block's lower half.
    private static final net.minecraft.world.phys.shapes.VoxelShape STABLE_SHAPE = net.minecraft.world.phys.shapes.Shapes.m_83064_(new net.minecraft.world.phys.AABB(0.0, 0.0, 0.0, 1.0, 0.5, 1.0));
    /** The outline shape (what the player's look finds): none for air or a fluid's own block (water, lava), a whole block for any other, an open door too (its panel is in its block). */
    public net.minecraft.world.phys.shapes.VoxelShape m_60808_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1) { return m_60795_() || !m_60819_().m_76178_() ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : net.minecraft.world.phys.shapes.Shapes.m_83144_(); }
    /**
     * getDestroyProgress: the share of the block a player breaks in a tick, her destroy speed (m_36281_) over its destroy
     * time, by 30 when the block drops by hand or her tool is the right one, else by 100; none for an unbreakable block
     * or when her speed event was cancelled.
     */
    public float m_60625_(net.minecraft.world.entity.player.Player a0, java.lang.Object a1, net.minecraft.core.BlockPos a2) {
        float time = m_60800_(a1, a2), speed = a0.m_36281_(this);
        if (time == -1.0F || speed < 0) return 0.0F;
        return speed / time / (!m_60834_() || a0.m_21205_().m_41735_(this) ? 30 : 100);
    }
    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext a0) { return false; }
    /* end of members written from callers */

    // A state is its block and the values set on its properties; setting a value makes a new state (given its id if new).
    private final net.minecraft.world.level.block.Block block;
    private final java.util.Map<Object, Object> values;

    public BlockState(net.minecraft.world.level.block.Block block) { this(block, new java.util.LinkedHashMap<>()); }

    private BlockState(net.minecraft.world.level.block.Block block, java.util.Map<Object, Object> values) {
        this.block = block;
        this.values = values;
    }

    /** The block of this state. */
    public net.minecraft.world.level.block.Block m_60734_() { return block; }
    /** Forge's getBlockPathType: its block's own path type for a walker here (null: none). */
    public net.minecraft.world.level.pathfinder.BlockPathTypes getBlockPathType(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1, net.minecraft.world.entity.Mob a2) { return block.getBlockPathType(this, a0, a1, a2); }
    /** Whether this state is of the given block. */
    public boolean m_60713_(java.lang.Object a0) { return block != null && block == a0; }
    /** A state like this one with the property set to the value. */
    public <T, V extends T> net.minecraft.world.level.block.state.BlockState m_61124_(net.minecraft.world.level.block.state.properties.Property<T> a0, V a1) { return with(a0, a1); }
    /** The value of the property in this state. */
    @SuppressWarnings("unchecked")
    public <T> T m_61143_(net.minecraft.world.level.block.state.properties.Property<T> a0) { return (T) values.get(a0); }
    /** Whether the state has the property (it was given a value). */
    public boolean m_61138_(java.lang.Object a0) { return values.containsKey(a0); }

    private BlockState with(Object property, Object value) {
        java.util.Map<Object, Object> copy = new java.util.LinkedHashMap<>(values);
        copy.put(property, value);
        BlockState state = new BlockState(block, copy);
        net.minecraft.world.level.block.Block.f_49791_.add(state); // every state of a block has its id, as the host's do
        return state;
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }

    /** States of one block with the same values are the same state. */
    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
}
