/*
 * Builds a sliding door out of width × height block parts that all share one facing. Each part's
 * state stores its COL and ROW, so any part can work out where the master part (col 0, row 0) is.
 * Only the master has a block entity, is drawn and ticks on the client; the other parts only carry
 * shape and state. Player use, AI toggles and NPC locking all find the master first. toggleDoor
 * then updates the block entity, writes OPEN onto every part that still holds this block, and
 * broadcasts the change.
 */
package com.alvidor.block.door;

import com.alvidor.block.KenshiBlockEntities;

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

public class KenshiWideDoorBlock extends BaseEntityBlock implements SlidingDoor {
	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
	public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

	/**
	 * COL and ROW only hold 0 to 3, so a door wider or taller than four parts cannot be described
	 * by its part states.
	 */
	public static final IntegerProperty COL = IntegerProperty.m_61631_("col", 0, 3);
	public static final IntegerProperty ROW = IntegerProperty.m_61631_("row", 0, 3);

	/**
	 * Panel thickness is 3/16 of a block, so each shape below is 3 pixels thick; for example, the
	 * north panel spans z 0 to 3 and the south panel spans z 13 to 16.
	 */
	private static final float T = 3f / 16f;
	private static final VoxelShape SHAPE_NORTH = Block.m_49796_(0, 0, 0, 16, 16, T * 16);
	private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(0, 0, (1 - T) * 16, 16, 16, 16);
	private static final VoxelShape SHAPE_EAST = Block.m_49796_((1 - T) * 16, 0, 0, 16, 16, 16);
	private static final VoxelShape SHAPE_WEST = Block.m_49796_(0, 0, 0, T * 16, 16, 16);

	/**
	 * Size in parts along the column direction and upward; forEachPart uses it to list every part
	 * position.
	 */
	private final int width;
	private final int height;
	private final ResourceLocation texture;

	public KenshiWideDoorBlock(int width, int height, String textureId, BlockBehaviour.Properties props) {
		super(props);
		this.width = width;
		this.height = height;
		// The texture path is built as alvidor:block/<textureId>.
		this.texture = new ResourceLocation("alvidor", "block/" + textureId);

		// The default is a closed, north-facing master part that slides right; the placing item
		// sets facing, COL and ROW on each part.
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(FACING, Direction.NORTH)
			.m_61124_(OPEN, false)
			.m_61124_(COL, 0)
			.m_61124_(ROW, 0)
			.m_61124_(DoorSlide.SLIDE, DoorSlide.RIGHT));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
		b.m_61104_(FACING, OPEN, COL, ROW, DoorSlide.SLIDE);
	}

	@Override
	public int doorWidth() {
		return width;
	}

	@Override
	public int doorHeight() {
		return height;
	}

	@Override
	public ResourceLocation doorTexture() {
		return texture;
	}

	/** The part carrying the master block entity (col 0, row 0). */
	@Override
	public boolean isMaster(BlockState state) {
		return state.m_61143_(COL) == 0 && state.m_61143_(ROW) == 0;
	}

	/**
	 * FACING comes from the given part's state. Positions no longer holding this block are skipped, so
	 * a partly broken door is updated without placing anything.
	 */
	@Override
	public void applySlide(Level level, BlockPos pos, DoorSlide slide) {
		BlockState st = level.m_8055_(pos);
		if (!st.m_60713_(this)) {
			return;
		}
		// Parts are found from the master, so calling this on any part sets the slide on the whole
		// panel.
		BlockPos master = masterPos(level, pos, st);
		forEachPart(master, st.m_61143_(FACING), p -> {
			BlockState ps = level.m_8055_(p);
			if (ps.m_60713_(this)) {
				level.m_7731_(p, ps.m_61124_(DoorSlide.SLIDE, slide), 3);
			}
		});
	}

	private VoxelShape panelShape(BlockState state) {
		// Any facing other than north, south or east gets the west shape.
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

	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
		// This shape is empty while OPEN so entities pass through, while the method above keeps
		// the panel shape whether open or not.
		return state.m_61143_(OPEN) ? Shapes.m_83040_() : panelShape(state);
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		// Only the master is drawn, through its block entity; every other part is invisible.
		return isMaster(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// Only the master gets a block entity and every other part returns null, so block-entity
		// lookups must go through masterPos.
		return isMaster(state) ? new KenshiWideDoorBlockEntity(pos, state) : null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
			BlockEntityType<T> type) {
		// Ticks only on the master and only when level.f_46443_ is set; the ticker then calls
		// clientTick.
		if (isMaster(state) && level.f_46443_) {
			return m_152132_(type, KenshiBlockEntities.KENSHI_WIDE_DOOR.get(),
				(l, p, s, be) -> ((KenshiWideDoorBlockEntity) be).clientTick());
		}
		return null;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		// Clicking any part acts on the master; if the master position holds no door block entity,
		// for example after the master was broken, the click passes.
		BlockPos masterPos = masterPos(level, pos, state);
		if (level.m_7702_(masterPos) instanceof KenshiWideDoorBlockEntity be) {
			// The suppliers read OPEN from the master each time they run, so they see the state at
			// call time; the second one sets targetOpen to the opposite of the current OPEN.
			return DoorInteractions.use(level, masterPos, player, hand, be,
				Component.m_237115_("alvidor.door.door"),
				() -> level.m_8055_(masterPos).m_61143_(OPEN),
				() -> be.targetOpen = !level.m_8055_(masterPos).m_61143_(OPEN),
				() -> toggleDoor(level, masterPos, level.m_8055_(masterPos), be));
		}
		return InteractionResult.PASS;
	}

	@Override
	public void npcSetLocked(Level level, BlockPos pos, boolean locked) {
		BlockState st = level.m_8055_(pos);
		if (!st.m_60713_(this)) {
			return;
		}
		BlockPos master = masterPos(level, pos, st);
		if (!(level.m_7702_(master) instanceof KenshiWideDoorBlockEntity be)) {
			return;
		}
		// Locking closes an open door first and keeps any existing key, so only an unlocked door
		// receives the NPC lock.
		if (locked) {
			if (be.isOpen()) {
				mobToggle(level, master, false);
			}
			if (be.isLocked()) {
				return;
			}
			be.lockKeyId = KenshiDoorBlock.NPC_LOCK;
		} else if (KenshiDoorBlock.NPC_LOCK.equals(be.lockKeyId)) {
			// Unlocking clears only the NPC lock; a door locked with any other key is left alone
			// and nothing is broadcast.
			be.lockKeyId = null;
		} else {
			return;
		}
		// Reached only when lockKeyId changed, so the block entity is marked changed and the new
		// state is broadcast once.
		be.m_6596_();
		DoorInteractions.broadcast(level, master, be);
	}

	@Override
	public void mobToggle(Level level, BlockPos pos, boolean open, @Nullable LivingEntity actor) {
		BlockState st = level.m_8055_(pos);
		if (!st.m_60713_(this)) {
			return;
		}
		BlockPos master = masterPos(level, pos, st);
		if (!(level.m_7702_(master) instanceof KenshiWideDoorBlockEntity be)) {
			return;
		}
		// A request that matches the current state does nothing, so repeated AI calls do not flip
		// the door back.
		if (be.isOpen() == open) {
			return;
		}
		// A locked door moves only if DoorInteractions.mobMayPassLock allows this actor, which may
		// be null.
		if (be.isLocked() && !DoorInteractions.mobMayPassLock(level, pos, be.lockKeyId(), actor)) {
			return;
		}
		toggleDoor(level, master, level.m_8055_(master), be);
	}

	/** Master block pos (col 0, row 0) for the part at {@code pos} — derives the run axis from facing. */
	@Override
	public BlockPos masterPos(Level level, BlockPos pos, BlockState state) {
		return masterFromState(pos, state);
	}

	/**
	 * Needs no Level, so callers that only hold a BlockGetter, such as the pathfinding check, can
	 * use it. Example: a part with COL 2 and ROW 1 steps 2 against the column direction and 1 down
	 * to reach the master.
	 */
	public static BlockPos masterFromState(BlockPos pos, BlockState state) {
		Direction col = DoorSlide.colDir(state.m_61143_(FACING));
		return pos.m_5484_(col.m_122424_(), state.m_61143_(COL)).m_6625_(state.m_61143_(ROW));
	}

	/**
	 * Visits parts row by row from the master upward, and each row along the column direction.
	 * Example: width 3 and height 2 gives 6 positions, with c from 0 to 2 at heights 0 and 1.
	 */
	public void forEachPart(BlockPos master, Direction facing, Consumer<BlockPos> fn) {
		Direction col = DoorSlide.colDir(facing);
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				fn.accept(master.m_6630_(r).m_5484_(col, c));
			}
		}
	}

	private void toggleDoor(Level level, BlockPos masterPos, BlockState masterState, KenshiWideDoorBlockEntity be) {
		// The new value is the inverse of the master state's OPEN, not of the block entity's own
		// flag.
		boolean nowOpen = !masterState.m_61143_(OPEN);
		be.setOpen(nowOpen);

		// Parts that no longer hold this block are skipped, so a damaged door still toggles
		// without recreating its missing parts.
		forEachPart(masterPos, masterState.m_61143_(FACING), p -> {
			BlockState ps = level.m_8055_(p);
			if (ps.m_60713_(this)) {
				level.m_7731_(p, ps.m_61124_(OPEN, nowOpen), 3);
			}
		});
		// Picks one of two sounds by the new state, at volume 1 and pitch 0.7, with no player
		// excluded.
		level.m_5594_(null, masterPos,
			nowOpen ? SoundEvents.f_12012_ : SoundEvents.f_12011_,
			SoundSource.BLOCKS, 1f, 0.7f);

		DoorInteractions.broadcast(level, masterPos, be);
	}

	/**
	 * The interface form reads FACING from the master's state and hands off to the Direction
	 * overload.
	 */
	@Override
	public void forEachPart(BlockPos master, BlockState masterState, Consumer<BlockPos> fn) {
		forEachPart(master, masterState.m_61143_(FACING), fn);
	}

	@Override
	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
		// DoorBreaking receives this block in both argument slots and runs before the superclass
		// handling.
		DoorBreaking.playerWillDestroy(this, this, level, pos, state, player);
		super.m_5707_(level, pos, state, player);
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		// DoorBreaking sees the old and new states before the superclass finishes the removal.
		DoorBreaking.onRemove(this, this, level, pos, state, newState);
		super.m_6810_(state, level, pos, newState, moving);
	}

	@Override
	public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
		// DoorBreaking decides the drops from the part's state, given one item of this block as
		// the candidate drop.
		return DoorBreaking.drops(this, state, new ItemStack(this.m_5456_()));
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
		// An open door is passable for every path type. A closed one is passable only for land
		// paths, and only when the master block entity exists and is either unlocked or holds the
		// NPC lock.
		if (state.m_61143_(OPEN)) {
			return true;
		}
		if (type != PathComputationType.LAND) {
			return false;
		}
		BlockPos master = masterFromState(pos, state);
		return world.m_7702_(master) instanceof KenshiWideDoorBlockEntity be
			&& (!be.isLocked() || KenshiDoorBlock.NPC_LOCK.equals(be.lockKeyId()));
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		// Pistons destroy a part instead of moving it.
		return PushReaction.DESTROY;
	}

	@Override
	public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
		// Survival never depends on the surrounding blocks; placement checks are done by the item.
		return true;
	}

	@Override
	public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
			boolean isMoving) {
		// Neighbour updates are ignored.
	}

	@Override
	public BlockState m_6843_(BlockState state, Rotation rot) {
		// Rotation and mirroring change only FACING; COL and ROW keep their values.
		return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
	}

	@Override
	public BlockState m_6943_(BlockState state, Mirror mirror) {
		return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
	}

	@Override
	public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @Nullable Mob mob) {
		return state.m_61143_(OPEN) ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
	}
}
