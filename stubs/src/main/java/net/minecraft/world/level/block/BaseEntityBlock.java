// Stand-in for Minecraft's BaseEntityBlock (host class; no registry serves Minecraft): a block carrying a block entity (an EntityBlock); it sets its default state like any block.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends net.minecraft.world.level.block.Block implements net.minecraft.world.level.block.EntityBlock {
    /* members written from the mod's callers */
    public static java.lang.Object HALF = null;
    public static java.lang.Object PART = null;
    public net.minecraft.world.entity.Entity type;
    public static java.lang.Object MOUNT = null;
    public java.util.List<net.minecraft.world.inventory.Slot> f_38839_;
    public net.minecraft.world.entity.LivingEntity body;
    public net.minecraft.world.entity.monster.Monster mob;
    public java.lang.String infoLine;
    public java.lang.Object f_38840_;
    public BaseEntityBlock() {}
    public BaseEntityBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    /**
     * This stub gives null, while the game's block-entity block gives the invisible render shape
     * unless a subclass overrides it.
     */
    public net.minecraft.world.level.block.RenderShape m_7514_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    public void m_6402_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.LivingEntity a3, net.minecraft.world.item.ItemStack a4) {}
    /**
     * This stub does nothing on removal, while the game's block drops its block entity at the
     * position when the new state is another block.
     */
    public void m_6810_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, boolean a4) {}
    /**
     * This stub does nothing here, while the game's block shows break particles and sends a game
     * event as the player breaks it.
     */
    public void m_5707_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.entity.player.Player a3) {}
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    /**
     * This stub gives null, while the game gives the state back unrotated unless a block overrides
     * this.
     */
    public net.minecraft.world.level.block.state.BlockState m_6843_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.block.Rotation a1) { return null; }
    /**
     * This stub gives null for a mirror too, where the game gives the state back unchanged.
     */
    public net.minecraft.world.level.block.state.BlockState m_6943_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.block.Mirror a1) { return null; }
    /** createTickerHelper: the ticker when the kind given (a0) is the kind it is for (a1), else none. */
    @SuppressWarnings("unchecked")
    public static <E extends net.minecraft.world.level.block.entity.BlockEntity, A extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<A> m_152132_(net.minecraft.world.level.block.entity.BlockEntityType<A> a0, net.minecraft.world.level.block.entity.BlockEntityType<E> a1, net.minecraft.world.level.block.entity.BlockEntityTicker<? super E> a2) { return a1 == a0 ? (net.minecraft.world.level.block.entity.BlockEntityTicker<A>) a2 : null; }
    public void m_6256_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3) {}
    public void m_6861_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.Block a3, net.minecraft.core.BlockPos a4, boolean a5) {}
    public boolean m_7278_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public int m_6782_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2) { return 0; }
    public boolean m_7923_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public boolean m_7420_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2) { return false; }
    public void m_6807_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, boolean a4) {}
    public net.minecraft.world.phys.shapes.VoxelShape m_5909_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.shapes.CollisionContext a3) { return null; }
    public net.minecraft.world.phys.shapes.VoxelShape m_7952_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2) { return null; }
    public float m_7749_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2) { return 0.0F; }
    public boolean m_5946_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.material.Fluid a1) { return false; }
    public float m_5880_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.level.BlockGetter a2, net.minecraft.core.BlockPos a3) { return 0.0F; }
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(net.minecraft.world.level.Level a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.world.level.block.entity.BlockEntityType<T> a2) { return null; }
    public net.minecraftforge.client.gui.overlay.NamedGuiOverlay type() { return null; }
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) {}
    public int selected() { return 0; }
    public int running() { return 0; }
    public int have(java.lang.Record a0) { return 0; }
    public java.lang.Object richness() { return null; }
    public java.lang.Object share() { return null; }
    public int operator() { return 0; }
    public int power() { return 0; }
    public float progress() { return 0.0F; }
    public float oreShare(java.lang.Integer a0) { return 0.0F; }
    public net.minecraft.world.item.ItemStack m_142621_() { return null; }
    /* end of members written from callers */
    /** Sets the default state. */
    public void m_49959_(net.minecraft.world.level.block.state.BlockState a0) { super.m_49959_(a0); }
}
