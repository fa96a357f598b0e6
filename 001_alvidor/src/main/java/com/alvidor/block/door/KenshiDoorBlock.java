/*
 * Implements a two-cell sliding door in which the lower cell owns the block entity and holds the
 * OPEN value that is read back, while the upper cell is given the same OPEN and slide values.
 * Player use, NPC locking and mob toggling each first resolve the clicked cell to the lower cell.
 * From there a toggle goes through toggleDoor, which flips OPEN on both cells, updates the block
 * entity, plays a sound and broadcasts through DoorInteractions. Placement writes the upper cell
 * right after the lower one, while breaking and drops are handed to DoorBreaking. Pathfinding lets
 * mobs through open doors, and through closed ones over land only when they are unlocked or carry
 * the NPC lock.
 */
package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.item.KenshiItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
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
 * A 1x2 sliding door. The LOWER cell is the master: it holds the block entity and renders the sliding panel
 * for the whole doorway; the UPPER cell is invisible.
 */
public class KenshiDoorBlock extends BaseEntityBlock implements SlidingDoor {
    /** Side of the cell the panel sits on; on placement it faces back at the player. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * LOWER marks the master cell; every lookup of the block entity goes through the LOWER
     * position.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    /**
     * Kept on both cells, but use() and toggleDoor read it only from the lower cell.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    /**
     * Returned by doorTexture for whatever draws the panel.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "block/kenshi_door");

    /** Thin panel slab thickness (block units), laid along FACING. */
    private static final float THICKNESS = 3F / 16F;
    /**
     * THICKNESS * 16 is 3, so the north slab spans z 0 to 3 pixels, the south slab z 13 to 16, the
     * east slab x 13 to 16 and the west slab x 0 to 3.
     */
    private static final VoxelShape SHAPE_NORTH = Block.m_49796_(0, 0, 0, 16, 16, THICKNESS * 16F);
    private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(0, 0, 16 - THICKNESS * 16F, 16, 16, 16);
    private static final VoxelShape SHAPE_EAST = Block.m_49796_(16 - THICKNESS * 16F, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_WEST = Block.m_49796_(0, 0, 0, THICKNESS * 16F, 16, 16);

    /** Lock id marking a door as locked for NPCs only. */
    public static final UUID NPC_LOCK = new UUID(22043298156725067L, 82761038907465L);

    /**
     * The default state is north-facing, lower half, closed and slid UP.
     */
    public KenshiDoorBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(HALF, DoubleBlockHalf.LOWER).m_61124_(OPEN, false)
                .m_61124_(DoorSlide.SLIDE, DoorSlide.UP));
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        // SLIDE has to be registered here as well, since setting a property a state does not
        // define throws, and both the constructor and applySlide set it.
        builder.m_61104_(FACING, HALF, OPEN, DoorSlide.SLIDE);
    }

    @Override
    public int doorWidth() { return 1; } // single door leaf
    @Override
    public int doorHeight() { return 2; } // master cell plus the one above
    @Override
    public ResourceLocation doorTexture() { return TEXTURE; }
    @Override
    public boolean isMaster(BlockState state) { return state.m_61143_(HALF) == DoubleBlockHalf.LOWER; }

    @Override
    public void applySlide(Level level, BlockPos pos, DoorSlide slide) {
        // Returns without change when pos is not this door. Otherwise it writes the slide to both
        // cells, skipping any cell that no longer holds this block.
        BlockPos lower = toLower(level, pos);
        if (lower == null) return;
        for (BlockPos part : new BlockPos[] { lower, lower.m_7494_() }) {
            BlockState st = level.m_8055_(part);
            if (st.m_60713_(this)) {
                level.m_7731_(part, st.m_61124_(DoorSlide.SLIDE, slide), 3);
            }
        }
    }

    /**
     * Any facing other than north, south or east falls through to the west slab.
     */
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
        return panelShape(state);
    }

    /**
     * The outline shape stays the panel, so an open door can still be aimed at and clicked even
     * though nothing collides with it.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // no collision while open
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : panelShape(state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // only the master cell renders, through its block entity
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Takes the opposite of the player's horizontal facing, so a player looking north places a
        // south-facing door with its panel on the south side of the cell. SLIDE keeps its default
        // UP.
        return this.m_49966_()
                .m_61124_(FACING, ctx.m_8125_().m_122424_()) // player facing -> door faces back at them
                .m_61124_(HALF, DoubleBlockHalf.LOWER).m_61124_(OPEN, false);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // only the master cell (the rendered panel) gets an entity; the upper cell is purely collision/occupancy
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new KenshiDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // A ticker exists only on the client and only for the lower cell; the helper returns null
        // when the requested type is not the door entity type.
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER && level.f_46443_) {
            return m_152132_(type, KenshiBlockEntities.KENSHI_DOOR.get(),
                    (lvl, pos, st, be) -> be.clientTick());
        }
        return null;
    }

    // --- door behavior, shared machinery in DoorInteractions ---
    @Override
    public BlockPos masterPos(Level level, BlockPos pos, BlockState state) {
        // Steps down from an upper cell without checking that the cell below is still this door.
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // The clicked cell may be the upper one, so each supplier re-reads OPEN from the lower
        // cell when it runs instead of using the clicked state. It returns PASS when the lower
        // cell has no door entity.
        BlockPos lower = masterPos(level, pos, state);
        if (!(level.m_7702_(lower) instanceof KenshiDoorBlockEntity be)) return InteractionResult.PASS;
        return DoorInteractions.use(level, lower, player, hand, be, Component.m_237115_("alvidor.door.door"),
                () -> level.m_8055_(lower).m_61143_(OPEN),
                () -> be.targetOpen = !level.m_8055_(lower).m_61143_(OPEN),
                () -> toggleDoor(level, lower, level.m_8055_(lower), be));
    }

    /** Locks or unlocks the door for NPCs. Locking first closes an open door and keeps an existing lock;
     *  unlocking only removes the NPC lock.
     */
    @Override
    public void npcSetLocked(Level level, BlockPos pos, boolean locked) {
        BlockPos lower = toLower(level, pos);
        if (lower == null) return;
        if (!(level.m_7702_(lower) instanceof KenshiDoorBlockEntity be)) return;
        if (locked) {
            // An open door is closed through the mob path first; an existing lock, whatever its
            // id, is then left as it is.
            if (be.isOpen()) mobToggle(level, lower, false);
            if (be.isLocked()) return;
            be.lockKeyId = NPC_LOCK;
        } else {
            // A lock with any other id stays, so this never clears a key lock.
            if (!NPC_LOCK.equals(be.lockKeyId)) return;
            be.lockKeyId = null;
        }
        // Marks the entity for saving and pushes the new lock to clients.
        be.m_6596_();
        DoorInteractions.broadcast(level, lower, be);
    }

    /** Opens or closes the door for a mob. A locked door only toggles if DoorInteractions.mobMayPassLock
     *  lets the actor through.
     */
    @Override
    public void mobToggle(Level level, BlockPos pos, boolean open, @Nullable LivingEntity actor) {
        BlockPos lower = toLower(level, pos);
        if (lower == null) return;
        if (!(level.m_7702_(lower) instanceof KenshiDoorBlockEntity be)) return;
        // already in the requested state = silent no-op
        if (be.isOpen() == open) return;
        // The lock is only consulted once a state change is actually needed; the actor may be
        // null.
        if (be.isLocked() && !DoorInteractions.mobMayPassLock(level, pos, be.lockKeyId(), actor)) return;
        toggleDoor(level, lower, level.m_8055_(lower), be);
    }

    private void toggleDoor(Level level, BlockPos lower, BlockState lowerState, KenshiDoorBlockEntity be) {
        // The new value comes from the block state, not the entity. For example, OPEN false gives
        // nowOpen true, so the entity is set open, both cells get OPEN true and the open sound
        // plays.
        boolean nowOpen = !lowerState.m_61143_(OPEN);
        be.setOpen(nowOpen);
        BlockState updated = lowerState.m_61124_(OPEN, nowOpen);
        level.m_7731_(lower, updated, 3);
        BlockPos upper = lower.m_7494_();
        BlockState us = level.m_8055_(upper);
        // The upper cell is only written while it still holds this block, so a missing top half is
        // not recreated.
        if (us.m_60713_(this)) level.m_7731_(upper, us.m_61124_(OPEN, nowOpen), 3);
        // Played at volume 1.0 and pitch 0.9 at the lower cell.
        level.m_5594_(null, lower, nowOpen ? SoundEvents.f_12012_ : SoundEvents.f_12011_, SoundSource.BLOCKS, 1.0F,
                0.9F);
        DoorInteractions.broadcast(level, lower, be);
    }

    @Nullable
    private BlockPos toLower(Level level, BlockPos pos) {
        // Returns null when pos is not this door, and every caller then does nothing. An upper
        // cell maps to the cell below without checking it.
        BlockState st = level.m_8055_(pos);
        if (!st.m_60713_(this)) return null;
        return st.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper cell copies the lower state (facing, open, slide) with HALF switched to UPPER;
        // placement validity already required the space above to be air or this door.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
        // An upper cell always passes this check; only the lower cell looks at the space above it.
        if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) return true;
        // lower cell needs free space above it for the upper half
        return world.m_8055_(pos.m_7494_()).m_60795_() || world.m_8055_(pos.m_7494_()).m_60713_(this);
    }

    @Override
    public void forEachPart(BlockPos master, BlockState masterState, java.util.function.Consumer<BlockPos> fn) {
        // Lower cell first, then upper, for callers that act on every cell of the door.
        fn.accept(master); // lower cell
        fn.accept(master.m_7494_()); // upper cell
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // DoorBreaking runs before the base behaviour, receiving this block both as the block and
        // as the door.
        DoorBreaking.playerWillDestroy(this, this, level, pos, state, player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // DoorBreaking sees the old and new states before the base removal runs.
        DoorBreaking.onRemove(this, this, level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * The door item stack is passed with the state to DoorBreaking.drops, which returns the final
     * list.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // drops the door item
        return DoorBreaking.drops(this, state, new ItemStack(KenshiItems.KENSHI_DOOR.get()));
    }

    // open doors are passable; closed ones only over land, and only if unlocked or NPC-locked
    @Override
    public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
        // An open door is passable for every computation type, not only land.
        if (state.m_61143_(OPEN)) return true;
        if (type != PathComputationType.LAND) return false;
        // closed: passable only if unlocked or NPC-locked
        BlockPos lower = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
        // A closed door with no entity at its lower cell blocks the path; a lock with any id other
        // than NPC_LOCK blocks it as well.
        return world.m_7702_(lower) instanceof KenshiDoorBlockEntity be
                && (!be.isLocked() || NPC_LOCK.equals(be.lockKeyId()));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons destroy the door instead of moving it, so they never push one cell away from the
        // other.
        return PushReaction.DESTROY;
    }

    @Override
    public BlockState m_6843_(BlockState state, net.minecraft.world.level.block.Rotation rot) {
        // Only FACING turns; HALF, OPEN and SLIDE are unaffected.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, net.minecraft.world.level.block.Mirror mirror) {
        // The mirror is applied as the rotation it implies for the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    // open doors count as walkable for pathfinding
    @Override
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos,
            @org.jetbrains.annotations.Nullable Mob mob) {
        // Reports open or closed wooden-door path types by OPEN alone; whether a closed door may
        // be crossed is decided by the pathfinding check above.
        return state.m_61143_(OPEN) ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
    }
}
