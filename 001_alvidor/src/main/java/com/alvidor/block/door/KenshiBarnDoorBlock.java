/*
 * Defines a 2x2 sliding gate made of four tiles of the same block, told apart by PART, with the
 * bottom-left tile acting as master and holding the only block entity. Any operation on the whole
 * gate first finds the master through masterPos. It then visits the master, the tile one step
 * along the slide direction, and the two tiles directly above those. FACING, OPEN and SLIDE are
 * copied onto every tile's block state, while targetOpen, the lock and client ticking live in the
 * master's KenshiBarnDoorBlockEntity. Breaking, drops and right-click handling are passed to
 * DoorBreaking and DoorInteractions.
 */
package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.item.KenshiItems;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Kenshi barn sliding gate (2x2). Only the bottom-left master tile renders,
 * through its block entity; the other tiles are invisible.
 */
public class KenshiBarnDoorBlock extends BaseEntityBlock implements SlidingDoor {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Names which corner a tile is; masterPos, forEachPart and the item's placement all rely on
     * the same corner-to-offset mapping.
     */
    public static final EnumProperty<DoorPart> PART = EnumProperty.m_61587_("part", DoorPart.class);
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    private static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "block/kenshi_barn_door");

    // Panel occupies the FACING side of each tile.
    private static final float T = 3f / 16f;
    /**
     * Each slab is 3 pixels thick: NORTH spans z 0 to 3, SOUTH z 13 to 16, EAST x 13 to 16, WEST x
     * 0 to 3, always full width and height.
     */
    private static final VoxelShape SHAPE_NORTH = Block.m_49796_(0, 0, 0, 16, 16, 3);
    private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SHAPE_EAST  = Block.m_49796_(13, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_WEST  = Block.m_49796_(0, 0, 0, 3, 16, 16);

    public KenshiBarnDoorBlock(BlockBehaviour.Properties props) {
        super(props);
        // The defaults are a closed, north-facing master with SLIDE RIGHT; the item overrides
        // FACING, OPEN and PART but not SLIDE, so newly placed tiles keep RIGHT.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(PART, DoorPart.BOTTOM_LEFT)
            .m_61124_(OPEN, false)
            .m_61124_(DoorSlide.SLIDE, DoorSlide.RIGHT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // DoorSlide.SLIDE has to be registered here, or the constructor and applySlide could not
        // set it on this block's states.
        builder.m_61104_(new Property[]{FACING, PART, OPEN, DoorSlide.SLIDE});
    }

    /**
     * The fixed four-tile offsets used throughout this class assume these 2x2 sizes.
     */
    @Override public int doorWidth()  { return 2; }
    @Override public int doorHeight() { return 2; }
    @Override public ResourceLocation doorTexture() { return TEXTURE; }
    @Override public boolean isMaster(BlockState state) { return state.m_61143_(PART) == DoorPart.BOTTOM_LEFT; }

    @Override
    public void applySlide(Level level, BlockPos pos, DoorSlide slide) {
        // The master is resolved from the state at pos, and the master must still be this block
        // before SLIDE is rewritten.
        BlockPos m = masterPos(level, pos, level.m_8055_(pos));
        if (m == null) return;
        BlockState ms = level.m_8055_(m);
        if (!ms.m_60713_(this)) return;
        Direction sd = getSlideDir(ms.m_61143_(FACING));
        // Tiles that are no longer this block are skipped, so a partly broken gate only updates
        // its remaining tiles.
        for (BlockPos p : new BlockPos[]{m, m.m_121945_(sd), m.m_7494_(), m.m_7494_().m_121945_(sd)}) {
            BlockState ps = level.m_8055_(p);
            if (ps.m_60713_(this)) level.m_7731_(p, ps.m_61124_(DoorSlide.SLIDE, slide), 3);
        }
    }

    private VoxelShape panelShape(BlockState state) {
        return switch (state.m_61143_(FACING)) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case EAST  -> SHAPE_EAST;
            // Any FACING other than NORTH, SOUTH or EAST falls through to the west slab.
            default    -> SHAPE_WEST;
        };
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return panelShape(state);
    }

    @Override public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // While OPEN, this shape query returns Shapes.m_83040_() rather than the panel, so the
        // gate's two shape queries differ only when the gate is open.
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : panelShape(state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(PART) == DoorPart.BOTTOM_LEFT ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The other three tiles get no block entity, so every lookup of door state has to go to
        // the master position, as the use and pathfinding code do.
        return state.m_61143_(PART) == DoorPart.BOTTOM_LEFT ? new KenshiBarnDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the master and only when level.f_46443_ is set; every
        // other combination gets null.
        if (state.m_61143_(PART) == DoorPart.BOTTOM_LEFT && level.f_46443_) {
            return m_152132_(type, (BlockEntityType<KenshiBarnDoorBlockEntity>) KenshiBlockEntities.KENSHI_BARN_DOOR.get(),
                    (l, p, s, be) -> be.clientTick());
        }
        return null;
    }

    /** Right-clicking any panel tile is routed to the master tile's block entity. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos m = masterPos(level, pos, state);
        if (m == null) return InteractionResult.PASS;
        if (level.m_7702_(m) instanceof KenshiBarnDoorBlockEntity be) {
            // The lambdas read the master's state again when they run rather than capturing state,
            // so they see OPEN as it is at that moment; the second sets targetOpen to the opposite
            // of the current OPEN.
            return DoorInteractions.use(level, m, player, hand, be, Component.m_237115_("alvidor.door.gate"),
                    () -> level.m_8055_(m).m_61143_(OPEN),
                    () -> be.targetOpen = !level.m_8055_(m).m_61143_(OPEN),
                    () -> toggleDoor(level, m, level.m_8055_(m), be));
        }
        return InteractionResult.PASS;
    }

    /**
     * The slide direction is the horizontal step from the left column to the right column for the
     * given FACING.
     */
    public static Direction getSlideDir(Direction facing) {
        return DoorSlide.colDir(facing);
    }

    private void toggleDoor(Level level, BlockPos master, BlockState masterState, KenshiBarnDoorBlockEntity be) {
        // The master's OPEN is the reference: the new value is its inverse, and it is pushed to
        // the block entity before the tiles are rewritten.
        boolean nowOpen = !masterState.m_61143_(OPEN);
        be.setOpen(nowOpen);

        Direction facing = masterState.m_61143_(FACING);
        Direction slide = getSlideDir(facing);
        BlockPos[] parts = {master, master.m_121945_(slide), master.m_7494_(), master.m_7494_().m_121945_(slide)};
        for (BlockPos p : parts) {
            BlockState ps = level.m_8055_(p);
            // Only tiles that are still this block are rewritten, so missing tiles are not
            // recreated.
            if (ps.m_60713_(this)) {
                level.m_7731_(p, ps.m_61124_(OPEN, nowOpen), 3);
            }
        }
        // One sound is played at the master, chosen by the new OPEN value, at volume 1.0 and pitch
        // 0.75.
        level.m_5594_(null, master, nowOpen ? SoundEvents.f_12012_ : SoundEvents.f_12011_,
                SoundSource.BLOCKS, 1.0f, 0.75f);
        DoorInteractions.broadcast(level, master, be);
    }

    @Nullable
    @Override
    public BlockPos masterPos(Level level, BlockPos pos, BlockState state) {
        // Each case undoes the offset forEachPart uses for that corner. For example, TOP_RIGHT at
        // p steps one block back against the slide direction and one block down to reach
        // BOTTOM_LEFT.
        Direction facing = state.m_61143_(FACING);
        Direction slide = getSlideDir(facing);
        return switch (state.m_61143_(PART)) {
            case BOTTOM_LEFT -> pos;
            case BOTTOM_RIGHT -> pos.m_121945_(slide.m_122424_());
            case TOP_LEFT -> pos.m_7495_();
            case TOP_RIGHT -> pos.m_7495_().m_121945_(slide.m_122424_());
        };
    }

    @Override
    public void forEachPart(BlockPos master, BlockState masterState, Consumer<BlockPos> fn) {
        Direction facing = masterState.m_61143_(FACING);
        Direction slide = getSlideDir(facing);
        // The order is master, right of master, above master, then above right, which matches the
        // PART values BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT and TOP_RIGHT.
        fn.accept(master);
        fn.accept(master.m_121945_(slide));
        fn.accept(master.m_7494_());
        fn.accept(master.m_7494_().m_121945_(slide));
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // DoorBreaking runs before the superclass, while the rest of the gate is still in place.
        DoorBreaking.playerWillDestroy(this, this, level, pos, state, player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The door-wide removal handling runs before the superclass processes this tile's removal.
        DoorBreaking.onRemove(this, this, level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // What drops is decided by DoorBreaking.drops, which is given a single barn door item
        // stack.
        return DoorBreaking.drops(this, state, new ItemStack((ItemLike) KenshiItems.KENSHI_BARN_DOOR.get()));
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
        // An open gate is always passable; a closed one is only considered for LAND pathing.
        if (state.m_61143_(OPEN)) return true;
        if (type != PathComputationType.LAND) return false;
        Direction slide = getSlideDir(state.m_61143_(FACING));
        // This repeats masterPos inline because only a BlockGetter is available here, while
        // masterPos takes a Level.
        BlockPos m = switch (state.m_61143_(PART)) {
            case BOTTOM_LEFT -> pos;
            case BOTTOM_RIGHT -> pos.m_121945_(slide.m_122424_());
            case TOP_LEFT -> pos.m_7495_();
            case TOP_RIGHT -> pos.m_7495_().m_121945_(slide.m_122424_());
        };
        // A closed gate counts as passable only if the master's block entity exists and is not
        // locked.
        return world.m_7702_(m) instanceof KenshiBarnDoorBlockEntity be && !be.isLocked();
    }

    /**
     * A piston destroys any tile rather than moving it, so a gate is never split up by being
     * pushed.
     */
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.DESTROY; }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
        return true;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Rotation changes only FACING; PART and SLIDE stay the same, so the master stays
        // BOTTOM_LEFT.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation the mirror gives for the current FACING and
        // applied through the rotation path.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @org.jetbrains.annotations.Nullable Mob mob) {
        // Mobs see the gate as an open or closed wooden door depending on this tile's OPEN.
        return state.m_61143_(OPEN) ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
    }
}
