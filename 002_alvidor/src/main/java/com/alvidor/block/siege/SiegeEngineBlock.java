package com.alvidor.block.siege;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MultiblockFrameBlock;
import com.alvidor.block.MultiblockMaster;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.SiegeEngineItem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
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

/**
 * A siege engine standing as a block: the master cell holds the {@link SiegeEngineBlockEntity}
 * (health, aim, mark, crew seat), and low frame cells round it give the carriage its footprint.
 * Breaking the engine drops its item at its mark unless the engine was set up without drops
 * (AI batteries, destroyed engines).
 */
public class SiegeEngineBlock extends BaseEntityBlock implements MultiblockMaster {

    /** The way the engine points when placed; its aim turns from here. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /** The carriage: the master and the eight cells round it, all on the ground layer. */
    private static final int[][] CARRIAGE = {
            {0, 0, 0}, {-1, 0, -1}, {0, 0, -1}, {1, 0, -1}, {-1, 0, 0},
            {1, 0, 0}, {-1, 0, 1}, {0, 0, 1}, {1, 0, 1},
    };
    /** The medium engine (a scorpion on a tower) stands on its own cell. */
    private static final int[][] SINGLE = {{0, 0, 0}};

    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 12, 16);

    public final CatapultTier tier;

    public SiegeEngineBlock(CatapultTier tier, BlockBehaviour.Properties props) {
        super(props);
        this.tier = tier;
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    public int[][] cells(BlockState state) {
        return tier == CatapultTier.MEDIUM ? SINGLE : CARRIAGE;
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
        // The engine points the way the placer looks; placement is refused without room.
        Direction f = ctx.m_8125_();
        BlockState st = m_49966_().m_61124_(FACING, f);
        if (!MultiblockFrameBlock.fits(ctx, ctx.m_8083_(), cells(st), f)) return null;
        return st;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (level.m_5776_()) return;
        placeFrame(level, pos, state);
        // A marked item keeps its mark on the engine.
        if (stack.m_41720_() instanceof SiegeEngineItem si && level.m_7702_(pos) instanceof SiegeEngineBlockEntity be)
            be.setMark(si.mark);
    }

    /** Sets a mark-1 engine of the tier at {@code pos}. */
    public static boolean placeAt(Level level, BlockPos pos, CatapultTier tier, Direction facing, boolean noDrop) {
        return placeAt(level, pos, tier, 1, facing, noDrop);
    }

    /**
     * Sets an engine of the tier and mark at {@code pos}, facing {@code facing} (turned to the
     * horizontal); {@code noDrop} engines leave no item when they go. False when the spot is not
     * replaceable or the tier has no block.
     */
    public static boolean placeAt(Level level, BlockPos pos, CatapultTier tier, int mark, Direction facing,
                                  boolean noDrop) {
        if (!KenshiBlocks.SIEGE_ENGINES.containsKey(tier) || !level.m_8055_(pos).m_247087_()) return false;
        Direction f = facing.m_122434_().m_122479_() ? facing : Direction.SOUTH;
        BlockState st = KenshiBlocks.siegeEngine(tier).m_49966_().m_61124_(FACING, f);
        if (!level.m_7731_(pos, st, 3)) return false;
        placeFrame(level, pos, st);
        if (!(level.m_7702_(pos) instanceof SiegeEngineBlockEntity be)) return false;
        be.setMark(mark);
        be.setNoDrop(noDrop);
        return true;
    }

    /** Fills the free carriage cells with low frame blocks. */
    private static void placeFrame(Level level, BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof SiegeEngineBlock b)) return;
        int[][] cells = b.cells(state);
        if (cells.length < 2) return;
        Direction f = state.m_61143_(FACING);
        MultiblockFrameBlock frame = KenshiBlocks.SIEGE_ENGINE_FRAME.get();
        for (int i = 1; i < cells.length; i++) {
            int[] c = cells[i];
            BlockPos p = com.alvidor.block.MountFrame.cell(pos, f, c[0], c[1], c[2]);
            // Cells that are taken stay as they are; the engine stands without them.
            if (!level.m_8055_(p).m_247087_()) continue;
            level.m_7731_(p, frame.m_49966_().m_61124_(MultiblockFrameBlock.SHAPE, MultiblockFrameBlock.Shape.LOW), 3);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real removal counts; a facing change keeps the engine.
        if (level instanceof ServerLevel sl && !state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof SiegeEngineBlockEntity be) {
                // The crew gets off before the block goes.
                be.onBroken(sl);
                if (!be.noDrop()) {
                    Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                            pos.m_123343_() + 0.5, new ItemStack(KenshiItems.siegeEngine(tier, be.mark())));
                }
            }
            MultiblockFrameBlock.clear(level, pos, cells(state), state.m_61143_(FACING));
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // An empty-handed player who is not riding takes the gunner's seat.
        if (hand != InteractionHand.MAIN_HAND || !player.m_21120_(hand).m_41619_() || player.m_20159_())
            return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof SiegeEngineBlockEntity be && be.isAlive() && be.seat(player))
            return InteractionResult.CONSUME;
        player.m_5661_(Component.m_237115_("alvidor.turret.occupied"), true);
        return InteractionResult.FAIL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block entity renderer draws the engine.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SiegeEngineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Engines tick on the server only.
        if (level.m_5776_()) return null;
        return m_152132_(type, KenshiBlockEntities.SIEGE_ENGINE.get(),
                (l, p, s, be) -> SiegeEngineBlockEntity.serverTick(l, p, s, be));
    }
}
