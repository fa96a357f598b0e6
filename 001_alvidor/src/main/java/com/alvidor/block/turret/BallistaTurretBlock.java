/*
 * Defines a mountable turret block whose state holds FACING, the direction away from its support,
 * and a 16-step ROTATION. Placement takes FACING from the clicked face and refuses to mount
 * against another turret. The block survives only while its support offers a sturdy face, and
 * otherwise turns itself into another block on any neighbour update. A BallistaTurretBlockEntity
 * is created per block, given the placer as owner on the server, and ticked through its static
 * serverTick on the server only. aimSegment turns a direction vector into a 0..15 yaw segment
 * measured in the plane of the mount.
 */
package com.alvidor.block.turret;

import com.alvidor.block.KenshiBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;

/** Ballista turret. It can stand on a floor, hang from a ceiling, or be mounted to any sturdy wall. */
public class BallistaTurretBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = DirectionalBlock.f_52588_;
    public static final IntegerProperty ROTATION = BlockStateProperties.f_61390_;

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The support sits one step against FACING. For example, FACING UP means the block below,
        // whose face toward the turret must be sturdy.
        Direction mount = state.m_61143_(FACING);
        BlockPos support = pos.m_121945_(mount.m_122424_());
        return level.m_8055_(support).m_60783_(level, support, mount);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // On any neighbour change, losing support replaces the turret with the default state of
        // Blocks.f_50016_.
        if (!m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    public BallistaTurretBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default is a floor mount (FACING UP) at ROTATION 0.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.UP).m_61124_(ROTATION, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, ROTATION);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The clicked face becomes the mount: clicking the top of a floor gives UP, and the
        // underside of a ceiling gives DOWN.
        Direction mount = ctx.m_43719_();
        BlockPos support = ctx.m_8083_().m_121945_(mount.m_122424_());
        // Returning null cancels placement when the block being mounted to is itself a turret.
        // Sturdiness is not tested here.
        if (ctx.m_43725_().m_8055_(support).m_60734_() instanceof BallistaTurretBlock) {
            return null;
        }
        return m_49966_().m_61124_(FACING, mount);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BallistaTurretBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The owner is set only on the server and only when there is a placer, so a turret placed
        // without one gets no owner here.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof BallistaTurretBlockEntity be && placer != null) {
            be.setOwner(placer.m_20148_());
        }
    }

    /** Turret-local yaw segment in the block model's 0..15 ROTATION_16 layout. */
    public static int aimSegment(Direction mount, double dx, double dy, double dz) {
        double ax;
        double ay;
        double az;
        double cx;
        double cy;
        double cz;
        // Each mount picks two axes in the turret's plane: a is the sine side and c is the cosine
        // side of atan2. The component along the mount direction is dropped. For a floor mount, dy
        // never affects the result.
        switch (mount) {
            case DOWN -> {
                ax = 1; ay = 0; az = 0;
                cx = 0; cy = 0; cz = -1;
            }
            case NORTH -> {
                ax = 1; ay = 0; az = 0;
                cx = 0; cy = 1; cz = 0;
            }
            case SOUTH -> {
                ax = 1; ay = 0; az = 0;
                cx = 0; cy = -1; cz = 0;
            }
            case WEST -> {
                ax = 0; ay = 1; az = 0;
                cx = 0; cy = 0; cz = 1;
            }
            case EAST -> {
                ax = 0; ay = -1; az = 0;
                cx = 0; cy = 0; cz = 1;
            }
            default -> {
                ax = 1; ay = 0; az = 0;
                cx = 0; cy = 0; cz = 1;
            }
        }
        // Example for a floor mount: a target along +x gives atan2(1, 0) = 90 degrees, which is
        // segment 4, and a target along +z gives 0 degrees, segment 0. Under DOWN, c is -z, so a
        // target along +z gives 180 degrees, segment 8.
        float angle = (float) (Mth.m_14136_(dx * ax + dy * ay + dz * az, dx * cx + dy * cy + dz * cz) * (180.0 / Math.PI));
        return RotationSegment.m_246374_(angle);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client side.
        if (level.m_5776_()) return null;
        return m_152132_(type, KenshiBlockEntities.BALLISTA_TURRET.get(),
                (l, p, s, be) -> BallistaTurretBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING is rotated, and the stored ROTATION segment is left as it was.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
