/*
 * Builds a door panel of width x height blocks, in which each cell records its column and row
 * offset from the master cell in COL and ROW. masterFromState uses those offsets to map any cell
 * back to the master, and forEachPart walks from the master to every cell, so each use, lock and
 * mob request acts on the whole panel. toggleDoor flips OPEN on the master's block entity and on
 * every cell that is still this block, then plays a sound and broadcasts the block entity. Open
 * cells drop their collision but keep their outline, and pathfinding reads the master's lock state
 * through masterFromState.
 */
package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Multi-block sliding door of configurable width and height.
 *
 * Only the master part (col 0, row 0) has a block entity and renders the whole
 * panel; the other parts go INVISIBLE and only provide collision and interaction.
 */
public class KenshiWideDoorBlock extends BaseEntityBlock implements SlidingDoor {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    /** 0..3 column / row within the panel; (0,0) is the master cell. */
    public static final IntegerProperty COL = IntegerProperty.m_61631_("col", 0, 3);
    public static final IntegerProperty ROW = IntegerProperty.m_61631_("row", 0, 3);

    /**
     * Cell counts along the column direction and upward; forEachPart and the placing item loop
     * over exactly these, while COL and ROW only admit 0 to 3.
     */
    private final int width;
    private final int height;
    private final ResourceLocation texture;

    /**
     * @param width  columns across the door
     * @param height rows up the door
     * @param panel  texture id under "block/" used to render this door
     */
    public KenshiWideDoorBlock(int width, int height, String panel, BlockBehaviour.Properties props) {
        super(props);
        this.width = width;
        this.height = height;
        // For example, panel "gate" resolves to alvidor:block/gate.
        this.texture = new ResourceLocation("alvidor", "block/" + panel);
        // The default state is a closed master cell facing north that slides right; placement
        // overrides FACING, COL and ROW per cell.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(OPEN, false)
                .m_61124_(COL, 0)
                .m_61124_(ROW, 0)
                .m_61124_(DoorSlide.SLIDE, DoorSlide.RIGHT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set later with m_61124_ must be registered here, or that call fails for
        // an unknown property.
        builder.m_61104_(FACING, OPEN, COL, ROW, DoorSlide.SLIDE);
    }

    /* ------------------------------------------------------------------ */
    /*  Geometry                                                            */
    /* ------------------------------------------------------------------ */

    private static final float T = 3 / 16f;
    /**
     * T * 16 is 3, so each shape is a full-height slab 3 pixels thick against the face named by
     * FACING, for example z from 0 to 3 for NORTH.
     */
    private static final VoxelShape SHAPE_NORTH = Block.m_49796_(0, 0, 0, 16, 16, T * 16);
    private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(0, 0, 16 - T * 16, 16, 16, 16);
    private static final VoxelShape SHAPE_EAST  = Block.m_49796_(16 - T * 16, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_WEST  = Block.m_49796_(0, 0, 0, T * 16, 16, 16);

    @Override
    public int doorWidth() {
        return this.width;
    }

    @Override
    public int doorHeight() {
        return this.height;
    }

    @Override
    public ResourceLocation doorTexture() {
        return this.texture;
    }

    @Override
    public boolean isMaster(BlockState state) {
        // Only the cell at offset (0,0) counts, which the block entity, ticker and render shape
        // all depend on.
        return state.m_61143_(COL) == 0 && state.m_61143_(ROW) == 0;
    }

    @Override
    public void applySlide(Level level, BlockPos pos, DoorSlide slide) {
        BlockState st = level.m_8055_(pos);
        // A position that no longer holds this door is ignored.
        if (!st.m_60713_(this)) return;
        // The slide is set from the master so that every part gets the same value, whichever part
        // was hit. FACING comes from the given part, since the master may be gone.
        BlockPos master = this.masterPos(level, pos, st);
        this.forEachPart(master, st.m_61143_(FACING), part -> {
            BlockState ps = level.m_8055_(part);
            if (ps.m_60713_(this)) {
                // Flag 3 updates neighbours and sends the new state to clients.
                level.m_7731_(part, ps.m_61124_(DoorSlide.SLIDE, slide), 3);
            }
        });
    }

    private VoxelShape panelShape(BlockState state) {
        return switch (state.m_61143_(FACING)) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            // Every facing other than the three named ones gets the west slab.
            default -> SHAPE_WEST;
        };
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // The outline keeps the panel shape regardless of open state.
        return this.panelShape(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // An open panel has no collision at all, so entities pass through every cell while the
        // outline shape stays.
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : this.panelShape(state);
    }

    /* ------------------------------------------------------------------ */
    /*  Rendering — master animates, parts are invisible                    */
    /* ------------------------------------------------------------------ */

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Non-master cells draw nothing; the master's animated block entity renderer draws the
        // full panel.
        return this.isMaster(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Filler cells carry no block entity, so all door state such as open and lock lives on the
        // master.
        return this.isMaster(state) ? new KenshiWideDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the master on the client side ticks, driving the panel animation; the server and
        // the filler cells get no ticker.
        if (this.isMaster(state) && level.f_46443_) {
            return m_152132_(type, KenshiBlockEntities.KENSHI_WIDE_DOOR.get(),
                    (l, p, s, be) -> be.clientTick());
        }
        return null;
    }

    /* ------------------------------------------------------------------ */
    /*  Interaction — resolves to the master so the whole panel moves       */
    /* ------------------------------------------------------------------ */

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Any clicked cell resolves to the master, so the whole panel responds the same way.
        BlockPos masterPos = this.masterPos(level, pos, state);
        // If the master cell is gone or holds no door block entity, the click passes through to
        // other handling.
        if (!(level.m_7702_(masterPos) instanceof KenshiWideDoorBlockEntity be)) {
            return InteractionResult.PASS;
        }
        // The suppliers give DoorInteractions the master's current OPEN value, a way to set the
        // block entity's target to the opposite state, and the toggle itself.
        return DoorInteractions.use(level, masterPos, player, hand, be,
                Component.m_237115_("alvidor.door.door"),
                () -> level.m_8055_(masterPos).m_61143_(OPEN),
                () -> be.targetOpen = !level.m_8055_(masterPos).m_61143_(OPEN),
                () -> this.toggleDoor(level, masterPos, level.m_8055_(masterPos), be));
    }

    /** Locking for NPCs also shuts an open door. */
    @Override
    public void npcSetLocked(Level level, BlockPos pos, boolean locked) {
        BlockState st = level.m_8055_(pos);
        // Non-door positions are ignored, as is a panel whose master has no block entity.
        if (!st.m_60713_(this)) return;
        BlockPos master = this.masterPos(level, pos, st);
        if (!(level.m_7702_(master) instanceof KenshiWideDoorBlockEntity be)) return;
        if (locked) {
            // Locking first closes an open panel, through the mob toggle with no actor.
            if (be.isOpen()) this.mobToggle(level, master, false);
            // An existing lock, whether NPC or key, is left as it is.
            if (be.isLocked()) return;
            be.lockKeyId = KenshiDoorBlock.NPC_LOCK;
        } else if (KenshiDoorBlock.NPC_LOCK.equals(be.lockKeyId)) {
            be.lockKeyId = null;
        } else {
            return;
        }
        // The block entity is marked changed so the lock is saved, then broadcast to clients.
        be.m_6596_();
        DoorInteractions.broadcast(level, master, be);
    }

    /** Opens or closes the whole panel for a mob, unless a lock it may not pass is set. */
    @Override
    public void mobToggle(Level level, BlockPos pos, boolean open, @Nullable LivingEntity actor) {
        BlockState st = level.m_8055_(pos);
        if (!st.m_60713_(this)) return;
        BlockPos master = this.masterPos(level, pos, st);
        if (!(level.m_7702_(master) instanceof KenshiWideDoorBlockEntity be)) return;
        // Asking for the state the door already has does nothing, so repeated mob requests never
        // flip it back.
        if (be.isOpen() == open) return;
        // A locked door only opens or closes when DoorInteractions lets this actor past the lock
        // id.
        if (be.isLocked() && !DoorInteractions.mobMayPassLock(level, pos, be.lockKeyId(), actor)) return;
        // The master's state is read fresh, since the clicked cell may not be the master.
        this.toggleDoor(level, master, level.m_8055_(master), be);
    }

    @Override
    public BlockPos masterPos(Level level, BlockPos pos, BlockState state) {
        return masterFromState(pos, state);
    }

    /** Pure-geometry variant usable without a Level (pathfinding). */
    public static BlockPos masterFromState(BlockPos pos, BlockState state) {
        // A cell at COL 2, ROW 1 steps 2 cells against the column direction and 1 down, which is
        // the inverse of forEachPart's above(r).relative(col, c).
        Direction col = DoorSlide.colDir(state.m_61143_(FACING));
        return pos.m_5484_(col.m_122424_(), state.m_61143_(COL))
                .m_6625_(state.m_61143_(ROW));
    }

    @Override
    public void forEachPart(BlockPos master, BlockState masterState, Consumer<BlockPos> fn) {
        this.forEachPart(master, masterState.m_61143_(FACING), fn);
    }

    /** Visits width x height cells: columns along the facing's column direction, rows upward from the master. */
    public void forEachPart(BlockPos master, Direction facing, Consumer<BlockPos> fn) {
        Direction col = DoorSlide.colDir(facing);
        // Rows go upward from the master and columns go along colDir(facing); a 3 x 2 door visits
        // 6 positions, master first.
        for (int r = 0; r < this.height; r++) {
            for (int c = 0; c < this.width; c++) {
                fn.accept(master.m_6630_(r).m_5484_(col, c));
            }
        }
    }

    private void toggleDoor(Level level, BlockPos masterPos, BlockState masterState, KenshiWideDoorBlockEntity be) {
        // The new state comes from the master block state's OPEN, not from the block entity, and
        // is written to both so they agree.
        boolean nowOpen = !masterState.m_61143_(OPEN);
        be.setOpen(nowOpen);
        // Cells that no longer hold this block are skipped, so a partly broken panel still toggles
        // what remains.
        this.forEachPart(masterPos, masterState.m_61143_(FACING), part -> {
            BlockState ps = level.m_8055_(part);
            if (ps.m_60713_(this)) {
                level.m_7731_(part, ps.m_61124_(OPEN, nowOpen), 3);
            }
        });
        // A null player sends the sound to everyone nearby, including whoever opened the door;
        // volume is 1.0 and pitch 0.7.
        level.m_5594_(null, masterPos,
                nowOpen ? KenshiSounds.DOOR_MECH_OPEN.get() : KenshiSounds.DOOR_MECH_CLOSE.get(),
                SoundSource.BLOCKS, 1.0F, 0.7F);
        // The block entity is broadcast after the states change so clients see the new open state
        // and animate.
        DoorInteractions.broadcast(level, masterPos, be);
    }

    /* ------------------------------------------------------------------ */
    /*  Breaking                                                            */
    /* ------------------------------------------------------------------ */

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Multi-block breaking is handed to DoorBreaking before the base behaviour runs.
        DoorBreaking.playerWillDestroy(this, this, level, pos, state, player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // DoorBreaking receives the old and new state first, then the base removal runs.
        DoorBreaking.onRemove(this, this, level, pos, state, newState);
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // DoorBreaking decides the drops from this cell's state, given one item of this block.
        return DoorBreaking.drops(this, state, new ItemStack(this.m_5456_()));
    }

    /* ------------------------------------------------------------------ */
    /*  General block plumbing                                              */
    /* ------------------------------------------------------------------ */

    @Override
    public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
        // Any path type goes through an open door; a closed one only allows land paths.
        if (state.m_61143_(OPEN)) return true;
        if (type != PathComputationType.LAND) return false;
        BlockPos master = masterFromState(pos, state);
        // Only a BlockGetter is available here, so the master is found by geometry; a closed panel
        // is walkable only when unlocked or holding just the NPC lock, and never when the master
        // block entity is missing.
        return world.m_7702_(master) instanceof KenshiWideDoorBlockEntity be
                && (!be.isLocked() || KenshiDoorBlock.NPC_LOCK.equals(be.lockKeyId()));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons break a cell instead of moving it, since a moved cell would no longer line up
        // with its master.
        return PushReaction.DESTROY;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
        // The door needs no supporting block, so it never breaks from losing support.
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        // Parts ignore neighbour updates.
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING turns; COL and ROW stay, so each cell keeps its offset from the master.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror maps FACING to.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockPathTypes getBlockPathType(BlockState state,
            BlockGetter level, BlockPos pos, @org.jetbrains.annotations.Nullable Mob mob) {
        // A closed panel reports the same path type as a closed wooden door, and an open one
        // reports an open door.
        return state.m_61143_(OPEN)
                ? BlockPathTypes.DOOR_OPEN
                : BlockPathTypes.DOOR_WOOD_CLOSED;
    }
}
