package com.alvidor.production;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MultiblockFrameBlock;
import com.alvidor.block.MultiblockMaster;
import com.alvidor.block.machine.AbstractMachineBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/**
 * Bloc de station de production : une machine orientee (multiblock selon les cellules de son
 * {@link StationType}) qui ouvre le {@link StationMenu}. Les stations AUTO travaillent seules
 * tant qu'elles ont de l'energie et des ingredients.
 */
public class StationBlock extends AbstractMachineBlock implements MultiblockMaster {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    private static final VoxelShape FULL = Block.m_49796_(0, 0, 0, 16, 16, 16);

    public final StationType type;

    public StationBlock(StationType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // The default facing is south.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    public int[][] cells(BlockState state) {
        return type.cells;
    }

    @Override
    public Direction cellFacing(BlockState state) {
        return state.m_61143_(FACING);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Comme le stockage : la machine regarde le joueur ; refus si les cellules ne tiennent pas.
        Direction f = ctx.m_8125_().m_122424_();
        if (!MultiblockFrameBlock.fits(ctx, ctx.m_8083_(), type.cells, f)) return null;
        return m_49966_().m_61124_(FACING, f);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Frames are placed on the server only, and only for multi-cell types.
        if (!level.m_5776_() && type.cells.length > 1)
            MultiblockFrameBlock.placeLayered(level, pos, type.cells, state.m_61143_(FACING),
                    KenshiBlocks.MULTIBLOCK_FRAME.get());
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The contents drop in super (AbstractMachineBlock) while the block entity is still there.
        if (!level.m_5776_() && !state.m_60713_(newState.m_60734_()) && type.cells.length > 1)
            MultiblockFrameBlock.clear(level, pos, type.cells, state.m_61143_(FACING));
        super.m_6810_(state, level, pos, newState, moving);
    }

    /**
     * Ouvre le menu de la station (le client lit la position puis l'ordinal du type) ; un corps
     * porte est d'abord donne a {@link CorpseIntake}.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof StationBlockEntity be) {
            // Un corps porte va au crematorium / recycleur au lieu d'ouvrir le menu.
            if (CorpseIntake.tryFeed(sp, be)) return InteractionResult.CONSUME;
            NetworkHooks.openScreen(sp, be, buf -> {
                buf.m_130064_(pos);
                buf.m_130130_(type.ordinal());
            });
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return FULL;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Le rig est dessine par le renderer de la station.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StationBlockEntity(pos, state);
    }

    /** Seules les stations AUTO ont un ticker (serveur). */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> bt) {
        if (level.m_5776_() || type.mode != StationType.Mode.AUTO) return null;
        return m_152132_(bt, KenshiBlockEntities.STATION.get(),
                (l, p, s, be) -> StationBlockEntity.autoTick(l, p, s, be));
    }
}
