/*
 * Builds a 2×2 sliding barn door from four blockstates that share FACING, OPEN and SLIDE, with
 * PART marking each quarter; only the bottom-left master tile gets a KenshiBarnDoorBlockEntity.
 * Any tile is mapped back to the master through masterPos, using the column direction from
 * DoorSlide.colDir, and toggleDoor, applySlide and forEachPart all walk the same four cells
 * outward from that master. Player clicks go to DoorInteractions.use with this block's client
 * prediction and server toggle, and mobToggle lets mobs open the door unless
 * DoorInteractions.mobMayPassLock refuses. Breaking, removal and drops are handed to DoorBreaking.
 */
package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.item.KenshiItems;
import com.alvidor.sound.KenshiSounds;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Barn Door — a 2×2 thin sliding panel. Only the bottom-left master tile carries the block
 * entity that renders and tracks the door.
 */
public class KenshiBarnDoorBlock extends BaseEntityBlock implements SlidingDoor {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Which quarter of the 2×2 this tile is; masterPos, m_7357_ and the render, ticker and
     * block-entity hooks all key off it.
     */
    public static final EnumProperty<DoorPart> PART = EnumProperty.m_61587_("part", DoorPart.class);
    /**
     * toggleDoor writes this on all four tiles, so each tile's collision and pathfinding can read
     * it locally without looking up the master.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "block/kenshi_barn_door");

    // 3/16-block-thick panel against the facing side of each cell.
    private static final float T = 3.0f / 16.0f;
    /**
     * Each shape is a 3-pixel panel flush against the side named by FACING; for example, NORTH
     * spans z 0 to 3 and SOUTH spans z 13 to 16 out of 16.
     */
    private static final VoxelShape SHAPE_NORTH = Block.m_49796_(0, 0, 0, 16, 16, 3.0);
    private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SHAPE_EAST  = Block.m_49796_(13, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_WEST  = Block.m_49796_(0, 0, 0, 3.0, 16, 16);

    public KenshiBarnDoorBlock(BlockBehaviour.Properties props) {
        super(props);
        // The item overrides FACING, OPEN and PART on placement, so SLIDE keeps this RIGHT default
        // until applySlide changes it.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(PART, DoorPart.BOTTOM_LEFT)
                .m_61124_(OPEN, false)
                .m_61124_(DoorSlide.SLIDE, DoorSlide.RIGHT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All four properties must be registered here, because setting an unregistered property on
        // a state, as the constructor does, throws.
        builder.m_61104_(FACING, PART, OPEN, DoorSlide.SLIDE);
    }

    /**
     * These 2×2 dimensions match the four cells that forEachPart, toggleDoor and applySlide visit.
     */
    @Override public int doorWidth() { return 2; }
    @Override public int doorHeight() { return 2; }
    @Override public ResourceLocation doorTexture() { return TEXTURE; }
    @Override public boolean isMaster(BlockState state) { return state.m_61143_(PART) == DoorPart.BOTTOM_LEFT; }

    @Override
    public void applySlide(Level level, BlockPos pos, DoorSlide slide) {
        // The master is resolved from the given tile's own state, so this works from any quarter.
        BlockPos master = masterPos(level, pos, level.m_8055_(pos));
        if (master == null) return;
        BlockState ms = level.m_8055_(master);
        // Stops if the master cell now holds some other block, such as after part of the door was
        // broken.
        if (!ms.m_60713_(this)) return;
        Direction sd = getSlideDir(ms.m_61143_(FACING));
        for (BlockPos p : new BlockPos[]{master, master.m_121945_(sd), master.m_7494_(), master.m_7494_().m_121945_(sd)}) {
            BlockState ps = level.m_8055_(p);
            // Cells that are no longer this block are skipped, since setting SLIDE on another
            // block's state would throw; flag 3 notifies neighbours and sends the change to
            // clients.
            if (ps.m_60713_(this)) level.m_7731_(p, ps.m_61124_(DoorSlide.SLIDE, slide), 3);
        }
    }

    private VoxelShape panelShape(BlockState state) {
        return switch (state.m_61143_(FACING)) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            default -> SHAPE_WEST;
        };
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // The selection shape stays the panel even when open, so the door can still be targeted to
        // close it.
        return panelShape(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // The collision shape is empty while OPEN, so entities walk through an open tile.
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : panelShape(state);
    }

    // ─── Block entity / render ──────────────────────────────────────────────

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Only the master tile carries the BER; the other three are invisible.
        return state.m_61143_(PART) == DoorPart.BOTTOM_LEFT ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Non-master tiles get no block entity, so any lookup of door state must go through the
        // master position.
        return state.m_61143_(PART) == DoorPart.BOTTOM_LEFT ? new KenshiBarnDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client-side master ticks, running clientTick for the animation; the server has
        // no ticker and changes state only through toggleDoor.
        if (state.m_61143_(PART) == DoorPart.BOTTOM_LEFT && level.f_46443_) {
            return m_152132_(type, KenshiBlockEntities.KENSHI_BARN_DOOR.get(), (tickLevel, tickPos, tickState, be) -> be.clientTick());
        }
        return null;
    }

    // ─── Interaction ─────────────────────────────────────────────────────────

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Resolving the master first lets a click on any quarter operate the whole door.
        BlockPos masterPos = masterPos(level, pos, state);
        if (masterPos == null) return InteractionResult.PASS;
        // With no barn-door block entity at the master, the click passes through untouched.
        if (level.m_7702_(masterPos) instanceof KenshiBarnDoorBlockEntity be) {
            // The client prediction sets the block entity's targetOpen to the opposite of the
            // master's current OPEN so the animation starts before the server packet arrives; the
            // server toggle re-reads the master state when it runs.
            return DoorInteractions.use(level, masterPos, player, hand, be,
                    Component.m_237115_("alvidor.door.gate"),
                    // Read the door's current blockstate, not the block entity's target.
                    () -> level.m_8055_(masterPos).m_61143_(OPEN),
                    () -> be.targetOpen = !level.m_8055_(masterPos).m_61143_(OPEN),
                    () -> toggleDoor(level, masterPos, level.m_8055_(masterPos), be));
        }
        return InteractionResult.PASS;
    }

    /** Direction from the master to the door's second column (+X at North). */
    public static Direction getSlideDir(Direction facing) {
        return DoorSlide.colDir(facing);
    }

    private void toggleDoor(Level level, BlockPos masterPos, BlockState masterState, KenshiBarnDoorBlockEntity be) {
        // The new state comes from the master's blockstate, not the block entity, and is copied to
        // the entity first so the later broadcast carries it.
        boolean nowOpen = !masterState.m_61143_(OPEN);
        be.setOpen(nowOpen);

        Direction facing = masterState.m_61143_(FACING);
        Direction slide = getSlideDir(facing);
        // For a master at (0,64,0) facing NORTH the column direction is EAST, giving (0,64,0),
        // (1,64,0), (0,65,0) and (1,65,0).
        BlockPos[] parts = {
                masterPos, masterPos.m_121945_(slide),
                masterPos.m_7494_(), masterPos.m_7494_().m_121945_(slide)
        };
        for (BlockPos p : parts) {
            BlockState ps = level.m_8055_(p);
            // Missing or replaced cells are skipped, because setting OPEN on another block's state
            // would throw.
            if (ps.m_60713_(this)) {
                level.m_7731_(p, ps.m_61124_(OPEN, nowOpen), 3);
            }
        }
        level.m_5594_(null, masterPos,
                nowOpen ? KenshiSounds.DOOR_MECH_OPEN.get() : KenshiSounds.DOOR_MECH_CLOSE.get(),
                SoundSource.BLOCKS, 1.0f, 0.75f);
        // Clients tracking the chunk receive the new open and locked flags.
        DoorInteractions.broadcast(level, masterPos, be);
    }

    /** Opens or closes the whole door for a mob, unless a lock it may not pass is set. */
    @Override
    public void mobToggle(Level level, BlockPos pos, boolean open, @Nullable LivingEntity actor) {
        BlockState st = level.m_8055_(pos);
        // A stale position that no longer holds this door is ignored.
        if (!st.m_60713_(this)) return;
        BlockPos master = masterPos(level, pos, st);
        // Returns when the master lacks its block entity or the door is already in the requested
        // state, so repeated requests do not replay the sound or rebroadcast.
        if (!(level.m_7702_(master) instanceof KenshiBarnDoorBlockEntity be) || be.isOpen() == open) return;
        // The lock check uses the tile the mob asked about, which sits in the same territory as
        // the master.
        if (be.isLocked() && !DoorInteractions.mobMayPassLock(level, pos, be.lockKeyId(), actor)) return;
        toggleDoor(level, master, level.m_8055_(master), be);
    }

    /** The door's master tile (bottom-left), from any of its four parts. */
    @Override
    @Nullable
    public BlockPos masterPos(Level level, BlockPos pos, BlockState state) {
        // Example: facing NORTH gives a column direction of EAST, so TOP_RIGHT at (1,65,0) steps
        // down to (1,64,0) and then west to the master at (0,64,0).
        Direction facing = state.m_61143_(FACING);
        Direction slide = getSlideDir(facing);
        return switch (state.m_61143_(PART)) {
            case BOTTOM_LEFT -> pos;
            case BOTTOM_RIGHT -> pos.m_121945_(slide.m_122424_());
            case TOP_LEFT -> pos.m_7495_();
            case TOP_RIGHT -> pos.m_7495_().m_121945_(slide.m_122424_());
        };
    }

    /** Visit all four parts of the door. */
    @Override
    public void forEachPart(BlockPos master, BlockState masterState, Consumer<BlockPos> fn) {
        Direction slide = getSlideDir(masterState.m_61143_(FACING));
        // The order is master, its right neighbour, the cell above the master, then the cell above
        // that neighbour.
        fn.accept(master);
        fn.accept(master.m_121945_(slide));
        fn.accept(master.m_7494_());
        fn.accept(master.m_7494_().m_121945_(slide));
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // DoorBreaking runs before the superclass handling so it sees the door while its tiles are
        // still in place.
        DoorBreaking.playerWillDestroy(this, this, level, pos, state, player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs before super, which for a block entity block removes the entity when the block
        // changes, so DoorBreaking can still reach the master's entity.
        DoorBreaking.onRemove(this, this, level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // One barn door item is the candidate drop; DoorBreaking decides, from the state, whether
        // it is returned.
        return DoorBreaking.drops(this, state, new ItemStack(KenshiItems.KENSHI_BARN_DOOR.get()));
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
        // An open tile is passable for every kind of path computation.
        if (state.m_61143_(OPEN)) return true;
        if (type != PathComputationType.LAND) return false;
        Direction facing = state.m_61143_(FACING);
        Direction slide = getSlideDir(facing);
        // This repeats masterPos because only a BlockGetter is available here, and masterPos takes
        // a Level.
        BlockPos master = switch (state.m_61143_(PART)) {
            case BOTTOM_LEFT -> pos;
            case BOTTOM_RIGHT -> pos.m_121945_(slide.m_122424_());
            case TOP_LEFT -> pos.m_7495_();
            case TOP_RIGHT -> pos.m_7495_().m_121945_(slide.m_122424_());
        };
        // A closed door is passable on land only if the master entity exists and is unlocked, so a
        // locked door blocks the route.
        return world.m_7702_(master) instanceof KenshiBarnDoorBlockEntity be && !be.isLocked();
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.DESTROY; }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) { return true; }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) { }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING turns, and because the column direction derives from FACING, each PART keeps
        // the same place relative to the master after rotation.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** NPCs see the open barn door as an open door and the closed one as a closed wooden door. */
    @Override
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @Nullable Mob mob) {
        // Only OPEN is read, so a locked closed door looks like a normal closed wooden door here,
        // while m_7357_ handles the lock.
        return state.m_61143_(OPEN) ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
    }
}
