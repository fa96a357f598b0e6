package com.alvidor.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible support block filling the non-origin cells of a multiblock owned by a
 * {@link MultiblockMaster}.
 */
public class MultiblockFrameBlock extends Block {

    /** Cell collision silhouette. */
    public enum Shape implements StringRepresentable {
        /**
         * Lower-case constant names are the serialized values of the shape property.
         */
        FULL, TOWER, POLE, LOW; // full cube / inset column / thin column / low slab
        public String m_7912_() { return name().toLowerCase(); }
    }

    /** Lit flag of a frame cell; at most one cell is lit by {@link #place}. */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");
    /**
     * Default state (set in the constructor) is unlit and FULL.
     */
    public static final EnumProperty<Shape> SHAPE = EnumProperty.m_61587_("shape", Shape.class);

    // Collision silhouettes.
    private static final VoxelShape S_FULL = Block.m_49796_(0, 0, 0, 16, 16, 16);
    /**
     * Inset column: 10×10 pixels, full height.
     */
    private static final VoxelShape S_TOWER = Block.m_49796_(3, 0, 3, 13, 16, 13);
    /**
     * Thin 2×2 pixel pole, full height.
     */
    private static final VoxelShape S_POLE = Block.m_49796_(7, 0, 7, 9, 16, 9);
    /**
     * Low slab, 6 pixels high.
     */
    private static final VoxelShape S_LOW = Block.m_49796_(0, 0, 0, 16, 6, 16);

    /** Re-entrancy guard: when the master clears the frame, the frame must not break the master. */
    private static boolean clearingByMaster = false;

    public MultiblockFrameBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(LIT, false).m_61124_(SHAPE, Shape.FULL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT, SHAPE);
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    public VoxelShape m_5940_(BlockState state, net.minecraft.world.level.BlockGetter level,
                              BlockPos pos, CollisionContext ctx) {
        // Any value without its own case falls through to the full cube.
        return switch (state.m_61143_(SHAPE)) {
            case TOWER -> S_TOWER;
            case POLE -> S_POLE;
            case LOW -> S_LOW;
            default -> S_FULL;
        };
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        // Skipped on the client, when the new state is still this block (such as a LIT or SHAPE
        // change), and while clear() is removing cells, so a master teardown does not loop back
        // and break itself.
        if (level.m_5776_() || state.m_60713_(newState.m_60734_()) || clearingByMaster) return;
        // Frame cell destroyed from outside: break the owning master as well.
        BlockPos master = findMaster(level, pos);
        // Breaks the master with drops; its own removal is expected to clear the remaining cells.
        if (master != null) level.m_46961_(master, true);
    }

    /** Locate the master block (searching the standard origin window) owning @p cell. */
    @Nullable
    public static BlockPos findMaster(Level level, BlockPos cell) {
        // Searches every origin up to 2 blocks away horizontally and up to 8 blocks below the
        // cell: 5×9×5 = 225 state reads. A master farther away than this is never found, so
        // footprints must stay inside this window.
        for (BlockPos origin : BlockPos.m_121940_(cell.m_7918_(-2, -8, -2), cell.m_7918_(2, 0, 2))) {
            BlockState st = level.m_8055_(origin);
            if (st.m_60734_() instanceof MultiblockMaster master) {
                Direction facing = master.cellFacing(st);
                for (int[] c : master.cells(st)) {
                    // Only a master whose laid-out cells actually include this position counts, so
                    // an unrelated master nearby is not matched.
                    if (MountFrame.cell(origin, facing, c[0], c[1], c[2]).equals(cell)) return origin.m_7949_();
                }
            }
        }
        // Null for an orphaned frame cell.
        return null;
    }

    // ====================================================================
    // Shared placement helpers
    // ====================================================================

    /** True if every non-origin cell is replaceable and unblocked by entities. */
    public static boolean fits(BlockPlaceContext ctx, BlockPos origin, int[][] cells, Direction facing) {
        // A full stone cube is the probe shape: any entity overlapping the cell fails the check.
        BlockState stone = Blocks.f_50069_.m_49966_();
        // Starts at 1 because index 0 is the master's own cell.
        for (int i = 1; i < cells.length; i++) {
            int[] c = cells[i];
            BlockPos cell = MountFrame.cell(origin, facing, c[0], c[1], c[2]);
            if (!ctx.m_43725_().m_8055_(cell).m_60629_(ctx)) return false;
            if (!ctx.m_43725_().m_45752_(stone, cell, CollisionContext.m_82749_())) return false;
        }
        return true;
    }

    /**
     * Place frame cells with a single silhouette. Only the cell at index {@code litCell}
     * is lit.
     */
    public static void place(Level level, BlockPos origin, int[][] cells, Direction facing,
                             MultiblockFrameBlock frame, Shape shape, int litCell) {
        // litCell 0 or out of range lights no cell, since the loop never reaches it.
        for (int i = 1; i < cells.length; i++) {
            int[] c = cells[i];
            level.m_7731_(MountFrame.cell(origin, facing, c[0], c[1], c[2]),
                    frame.m_49966_().m_61124_(LIT, i == litCell).m_61124_(SHAPE, shape), 3);
        }
    }

    /**
     * Place unlit frame cells: cells on layer 0 are FULL, every cell above is a TOWER.
     */
    public static void placeLayered(Level level, BlockPos origin, int[][] cells, Direction facing,
                                    MultiblockFrameBlock frame) {
        // c[1] is the local layer: 0 gives FULL, anything above gives TOWER.
        for (int i = 1; i < cells.length; i++) {
            int[] c = cells[i];
            level.m_7731_(MountFrame.cell(origin, facing, c[0], c[1], c[2]),
                    frame.m_49966_().m_61124_(LIT, false)
                            .m_61124_(SHAPE, c[1] == 0 ? Shape.FULL : Shape.TOWER), 3);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Right-clicking a frame forwards the use to its master.
        BlockPos master = findMaster(level, pos);
        if (master == null) return InteractionResult.PASS;
        // The hit keeps its location and face but targets the master's position, so the master
        // handles the use as if it had been clicked directly.
        return level.m_8055_(master).m_60664_(level, player, hand,
                new BlockHitResult(hit.m_82450_(), hit.m_82434_(), master, false));
    }

    /** Remove every frame cell again without breaking the master. */
    public static void clear(Level level, BlockPos origin, int[][] cells, Direction facing) {
        // Set before removal starts so the frames' removal hook does not break the master.
        clearingByMaster = true;
        try {
            for (int i = 1; i < cells.length; i++) {
                int[] c = cells[i];
                BlockPos p = MountFrame.cell(origin, facing, c[0], c[1], c[2]);
                // Cells already replaced by other blocks are left as they are.
                if (level.m_8055_(p).m_60734_() instanceof MultiblockFrameBlock) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        } finally {
            // Reset in finally so a failure during removal cannot leave removal hooks disabled.
            clearingByMaster = false;
        }
    }
}
