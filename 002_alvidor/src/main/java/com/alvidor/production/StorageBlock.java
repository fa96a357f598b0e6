/*
 * Defines an oriented storage block that holds a StorageBlockEntity container and can span several
 * cells, as set by its StorageType. On placement it faces away from the placer's horizontal
 * direction. Placement is refused when MultiblockFrameBlock.fits rejects the footprint, and on the
 * server the extra cells are filled with frame blocks. When the block is removed, its contents
 * drop and the same cells and facing are used to clear those frames. Using it on the server opens
 * the entity's menu, and comparators read its fill level.
 */
package com.alvidor.production;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MultiblockFrameBlock;
import com.alvidor.block.MultiblockMaster;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloc de stockage : contenant oriente, pose en multiblock quand son type occupe
 * plusieurs cellules.
 */
public class StorageBlock extends BaseEntityBlock
        implements MultiblockMaster {

    public static final DirectionProperty FACING =
            HorizontalDirectionalBlock.f_54117_;
    /**
     * Full cube, used only by types with more than one cell.
     */
    private static final VoxelShape FULL = Block.m_49796_(0, 0, 0, 16, 16, 16);
    // 1 cellule : boite reduite, proche du rendu
    private static final VoxelShape CHEST = Block.m_49796_(1, 0, 2, 15, 14, 14);

    public final StorageType type;

    public StorageBlock(StorageType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // Default facing is south; placement always overwrites it with the computed direction.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    public int[][] cells(BlockState state) {
        // Cell offsets depend only on the storage type, not on the state; cellFacing supplies the
        // rotation applied to them.
        return type.cells();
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
        // The opposite of the placer's horizontal direction, so the block's front turns toward the
        // player.
        Direction f = ctx.m_8125_().m_122424_();
        // Returning null cancels the placement, so a footprint that doesn't fit never leaves a
        // half-built multiblock.
        if (!MultiblockFrameBlock.fits(ctx, ctx.m_8083_(), type.cells(), f)) return null;
        return m_49966_().m_61124_(FACING, f);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer,
                        ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Frames are laid only server-side and only when the type has more than one cell; a
        // single-cell type has nothing to extend.
        if (!level.m_5776_() && type.cells().length > 1)
            MultiblockFrameBlock.placeLayered(level, pos, type.cells(), state.m_61143_(FACING),
                    KenshiBlocks.MULTIBLOCK_FRAME.get());
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skipped when the new state is the same block, so a facing change alone neither drops
        // contents nor clears frames.
        if (!level.m_5776_() && !state.m_60713_(newState.m_60734_())) {
            // Contents are dropped before super runs, while the block entity is still present to
            // read from.
            if (level.m_7702_(pos) instanceof StorageBlockEntity be) Containers.m_19002_(level, pos, be);
            if (type.cells().length > 1)
                MultiblockFrameBlock.clear(level, pos, type.cells(), state.m_61143_(FACING));
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // The client answers at once, and only the server opens the container menu.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof StorageBlockEntity be) player.m_5893_(be);
        return InteractionResult.CONSUME;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // une cellule : boite reduite ; multiblock : box pleine
        return type.cells().length == 1 ? CHEST : FULL;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StorageBlockEntity(pos, state);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    /** Signal comparateur selon le remplissage. */
    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // The signal is derived from how full the container at this position is.
        return AbstractContainerMenu.m_38918_(
                level.m_7702_(pos));
    }
}
