/*
 * Places and runs the block behind each power machine, with one instance per PowerType that sets
 * its footprint, mount style, kind and collision. Placement chooses a facing from the mount style
 * and gives up unless every footprint cell fits. On the server, onPlace then spawns frame cells
 * along the same horizontal facing. The state carries FACING and POWERED; setPowered keeps POWERED
 * and the frame's LIT cell in step. A right-click either feeds fuel into a generator's block
 * entity or sends a power-info packet. Removal drops the buffered fuel and clears the frames, and
 * wall or ceiling mounts turn to air once their support is gone.
 */
package com.alvidor.block.power;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MountFrame;
import com.alvidor.block.MultiblockFrameBlock;
import com.alvidor.block.MultiblockMaster;
import com.alvidor.network.PowerInfoPacket;
import com.alvidor.util.LoadedChunks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One block class backing all power machines. Each is a
 * {@link MultiblockMaster} that spawns {@link MultiblockFrameBlock} cells
 * per its {@link PowerType}'s geometry.
 */
public class PowerBlock extends BaseEntityBlock implements MultiblockMaster {
    /**
     * May hold a vertical value, since ceiling mounts store DOWN; geometry code always passes it
     * through horizontal() first.
     */
    public static final DirectionProperty FACING = DirectionalBlock.f_52588_;
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    // Collision shapes per type (px on the facing-south model).
    private static final VoxelShape S_MACHINE = Block.m_49796_(0, 0, 0, 16, 14, 16);   // gen / bank
    private static final VoxelShape S_TOWER   = Block.m_49796_(0, 0, 0, 16, 16, 16);    // wind tower
    /**
     * Floor-standing lights use this pole shape, and wall and ceiling lights use S_SMALL.
     */
    private static final VoxelShape S_POST    = Block.m_49796_(5, 0, 5, 11, 16, 11);    // thin floor pole
    private static final VoxelShape S_SMALL   = Block.m_49796_(3, 3, 3, 13, 13, 13);    // wall-mounted light

    /**
     * Fixed per block instance; it picks the cells, mount, kind, lit cell and every shape choice
     * below.
     */
    public final PowerType type;

    /** Block update flags: send to clients, skip neighbour shape updates. */
    private static final int QUIET = 18;

    public PowerBlock(PowerType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.SOUTH)
                .m_61124_(POWERED, false));
    }

    /** Horizontal component of a facing (placement may hand us a vertical one). */
    public static Direction horizontal(Direction facing) {
        // UP and DOWN both become SOUTH, so a ceiling light with FACING=DOWN lays out and checks
        // its cells as if it faced south.
        return facing.m_122434_().m_122479_() ? facing : Direction.SOUTH;
    }

    @Override
    public int[][] cells(BlockState state) {
        return type.cells;
    }

    @Override
    public Direction cellFacing(BlockState state) {
        return horizontal(state.m_61143_(FACING));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, POWERED);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Floor mounts face the player; wall mounts hug the clicked side;
        // ceiling mounts need the underside of a block.
        Direction facing = switch (type.mount) {
            // The player's horizontal look direction. Wall mounts need a horizontal clicked face,
            // and ceiling mounts need a click on a block's underside; any other click gives null.
            case FLOOR -> ctx.m_8125_();
            case WALL -> ctx.m_43719_().m_122434_().m_122479_() ? ctx.m_43719_() : null;
            case CEILING -> ctx.m_43719_() == Direction.DOWN ? Direction.DOWN : null;
        };
        // A null state cancels placement.
        if (facing == null) return null;
        // The whole footprint is tested before the master is placed, with the same horizontal
        // facing that onPlace uses later.
        if (!MultiblockFrameBlock.fits(ctx, ctx.m_8083_(), type.cells, horizontal(facing))) return null;
        return m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the server spawns frames; the client copy just keeps the master state.
        if (level.m_5776_()) return;
        // The small wind generator and every light get a pole frame, other wind machines get a
        // tower frame, and generators and batteries get full frames.
        MultiblockFrameBlock.Shape shape = switch (type.kind) {
            case WIND -> type == PowerType.WIND_GENERATOR_SMALL
                    ? MultiblockFrameBlock.Shape.POLE : MultiblockFrameBlock.Shape.TOWER;
            case LIGHT -> MultiblockFrameBlock.Shape.POLE;
            default -> MultiblockFrameBlock.Shape.FULL;
        };
        MultiblockFrameBlock.place(level, pos, type.cells,
                horizontal(state.m_61143_(FACING)), KenshiBlocks.MULTIBLOCK_FRAME.get(), shape, -1);
    }

    /** Drive the POWERED flag (light lit / gen spinning). Server-side callers. */
    public static void setPowered(Level level, BlockPos pos, BlockState state, boolean powered) {
        // States of any other block are ignored, so a stale caller cannot write POWERED onto a
        // foreign block.
        if (!(state.m_60734_() instanceof PowerBlock pb)) return;
        // The write happens only on a real change, which avoids a block update every tick.
        if (state.m_61143_(POWERED) != powered) {
            level.m_7731_(pos, state.m_61124_(POWERED, powered), QUIET);
        }
        // Light multiblocks: the frame's LIT cell glows as well.
        if (pb.type.litCell > 0) {
            int[] c = pb.type.cells[pb.type.litCell];
            // The cell offset is rotated by the horizontal facing, exactly as placement rotated
            // it, so this finds the frame that was spawned.
            BlockPos frame = MountFrame.cell(pos, horizontal(state.m_61143_(FACING)), c[0], c[1], c[2]);
            if (!LoadedChunks.block(level, frame)) return;
            BlockState fs = level.m_8055_(frame);
            // The frame may have been broken or replaced, so LIT is touched only while a frame
            // block still stands there and its value differs.
            if (fs.m_60734_() instanceof MultiblockFrameBlock
                    && fs.m_61143_(MultiblockFrameBlock.LIT) != powered) {
                level.m_7731_(frame, fs.m_61124_(MultiblockFrameBlock.LIT, powered), QUIET);
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.m_7702_(pos) instanceof PowerBlockEntity be)) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        // The main-hand call also takes off-hand fuel, since a consumed main-hand use ends the click.
        if (hand == InteractionHand.MAIN_HAND && !PowerBlockEntity.isFuel(held)) held = player.m_21120_(InteractionHand.OFF_HAND);
        // Only generators take fuel; every other kind drops through to the info path.
        if (type.kind == PowerType.Kind.GENERATOR && PowerBlockEntity.isFuel(held)) {
            // The client only reports success; the server does the insert and syncs the result.
            if (level.m_5776_()) return InteractionResult.SUCCESS;
            // Creative players insert from a copy and keep their stack.
            int took = be.insertFuel(player.m_150110_().f_35937_ ? held.m_41777_() : held);
            // Shown on the action bar. For example, with 8 in the slot, burn 0.4 and 5 held,
            // insertFuel takes 2 because TANK caps the slot at 10, and the message shows 2, 10
            // (floor of 10.4) and 10.
            player.m_5661_(took > 0
                    ? Component.m_237110_("alvidor.power.fuel_added",
                    took, (int) Math.floor(be.fuel()), PowerBlockEntity.TANK)
                    : Component.m_237110_("alvidor.power.fuel_full", PowerBlockEntity.TANK), true);
            if (took > 0) {
                level.m_5594_(null, pos, SoundEvents.f_11778_, SoundSource.BLOCKS, 0.8f, 0.9f);
            }
            // Consumed even when the tank was full, so the click does not go on to use the item.
            return InteractionResult.CONSUME;
        }
        // Off-hand calls that carry no fuel pass, so the info packet goes out once per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            PowerInfoPacket.send(sp, be, true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skipped when only the state changes, as a POWERED flip does; without this, every
        // setPowered call would drop fuel and tear down the frames.
        if (!level.m_5776_() && !state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof PowerBlockEntity be && !be.fuelStack().m_41619_()) {
                // A copy of the slot stack drops at the block centre.
                Containers.m_18992_(level, pos.m_123341_() + 0.5,
                        pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, be.fuelStack().m_41777_());
            }
            // Uses the same horizontal facing as placement, so the cleared cells match the ones
            // that were spawned.
            MultiblockFrameBlock.clear(level, pos, type.cells, horizontal(state.m_61143_(FACING)));
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Floor mounts never lose support here.
        if (type.mount == PowerType.Mount.FLOOR) return true;
        Direction facing = state.m_61143_(FACING);
        // The support is the block behind the facing. A wall light facing north checks the block
        // to its south; a ceiling light (DOWN) checks the block above.
        BlockPos support = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(support).m_60783_(level, support, facing);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Turning to air when support is lost removes the block, and the state change runs
        // onRemove, which drops the fuel and clears the frames.
        if (!m_7898_(state, level, pos)) return Blocks.f_50016_.m_49966_();
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (type.kind) {
            // The whole wind kind shares one full-height box, whatever its frame shape.
            case WIND -> S_TOWER;
            case LIGHT -> type.mount == PowerType.Mount.FLOOR ? S_POST : S_SMALL;
            case GENERATOR, BATTERY -> S_MACHINE;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block model is skipped, so the block entity renderer draws the machine.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PowerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client-only: generators and wind turbines drive their ambient sound.
        if (level.m_5776_() && (this.type.kind == PowerType.Kind.GENERATOR || this.type.kind == PowerType.Kind.WIND)) {
            // The ticker exists only on the client, for generators and wind machines, and drives
            // their ambient sound.
            return m_152132_(type, KenshiBlockEntities.POWER.get(),
                    (l, p, s, be) -> PowerBlockEntity.clientTick(l, p, s, be));
        }
        // Lights, batteries and every server-side copy get no ticker from this block.
        return null;
    }
}
