package com.alvidor.production;

import com.alvidor.block.KenshiBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decor props for streets and yards (crates, barrels, pipes, tanks, junk, barriers): one
 * directional block per {@link Type}, drawn from its rig by the prop renderer.
 */
public class PropBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /** The prop kinds; the id is both the registry name and the rig name. */
    public enum Type {
        CRATES("prop_crates", 14),
        BARRELS("prop_barrels", 15),
        PIPES("prop_pipes", 10),
        WATER_TANK("prop_water_tank", 16),
        JUNK_PILE("prop_junk_pile", 8),
        CONCRETE_BARRIER("prop_concrete_barrier", 12);

        private final String id;
        /** Collision height in pixels. */
        private final int height;

        Type(String id, int height) {
            this.id = id;
            this.height = height;
        }

        public String id() {
            return id;
        }
    }

    public final Type type;
    private final VoxelShape shape;

    public PropBlock(Type type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        this.shape = Block.m_49796_(1, 0, 1, 15, type.height, 15);
        // The default facing is south.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The prop turns its front to the player who places it.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block entity renderer draws the rig.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    /** Holds nothing; it only gives the renderer a place to draw the rig. */
    public static class Entity extends BlockEntity {
        public Entity(BlockPos pos, BlockState state) {
            super(KenshiBlockEntities.PROP.get(), pos, state);
        }

        @Override
        public AABB getRenderBoundingBox() {
            // Rigs may overhang their cell a little.
            return new AABB(m_58899_()).m_82400_(1.0);
        }
    }
}
