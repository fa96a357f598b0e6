package com.alvidor.block;

import com.alvidor.item.KenshiItems;
import com.alvidor.territory.Territories;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The med bed: a two-block cot players and patients rest on.  Inside a settlement, players who may not modify the
 * territory pay a daily rate to rest on it.
 */
public class MedBedBlock extends HorizontalDirectionalBlock {

	/** which half of the two-block cot this block is (HEAD or FOOT). */
	public static final EnumProperty<BedPart> PART = BlockStateProperties.f_61391_;

	/** just the mattress (4/16 tall), not a full-height cube. */
	private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 4, 16);

	/** healing multiplier while resting. */
	public static final float REST_MULT = 14.0f;

	/** KATs charged per day in a settlement. */
	public static final int PRICE_PER_DAY = 10;

	/** persistent-data tag: game time until which the current day's rate is already paid. */
	private static final String PAID_TAG = "kenshiBedPaidUntil";

	public MedBedBlock(BlockBehaviour.Properties props) {
		super(props);
		m_49959_(f_49792_.m_61090_()
				.m_61124_(f_54117_, Direction.NORTH)
				.m_61124_(PART, BedPart.FOOT));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, PART);
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return SHAPE;
	}

	/** Places both halves, FOOT at {@code foot}, HEAD one block north of it. */
	public static void place(Level level, BlockPos foot) {
		MedBedBlock block = KenshiBlocks.MED_BED.get();
		for(BedPart part : BedPart.values()) {
			// FOOT and HEAD both face NORTH with HEAD north of FOOT, matching how placement and
			// removal pair halves through the facing.
			level.m_7731_(part == BedPart.FOOT ? foot : foot.m_122012_(),
					block.m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(PART, part), 3);
		}
	}

	/** true when the entity stands in or directly above a med bed. */
	public static boolean restingOn(LivingEntity e) {
		// Checks the entity's own cell and the one below. The mattress is 4/16 tall, so an entity
		// on it may stand in the bed's cell or the one above.
		return e.m_9236_().m_8055_(e.m_20183_()).m_60734_() instanceof MedBedBlock
				|| e.m_9236_().m_8055_(e.m_20183_().m_7495_()).m_60734_() instanceof MedBedBlock;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		// Client side only reports success. Payment, occupancy and sleeping are decided on the
		// server.
		if(level.f_46443_)return InteractionResult.SUCCESS;
		// a player carrying someone lays them on the bed instead of resting himself
		if(com.alvidor.carry.CarrySystem.layOnBed(player, pos))return InteractionResult.CONSUME;
		if(!(player instanceof ServerPlayer sp) || sp.m_5803_())return InteractionResult.CONSUME;
		// Payment comes before the occupancy check, so a player can be charged and then find the
		// bed taken. The paid-until tag still covers the window, so retrying does not charge
		// again.
		if(mustPay(sp, pos) && !chargeDay(sp)){
			sp.m_5661_(net.minecraft.network.chat.Component.m_237110_("alvidor.msg.bed.cant_pay", PRICE_PER_DAY), true);
			return InteractionResult.CONSUME;
		}
		if(BedSlots.occupied(level, pos, sp)){
			sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("block.minecraft.bed.occupied"), true);
			return InteractionResult.CONSUME;
		}
		// Falls back to the clicked cell when BedSlots finds no head position.
		BlockPos sleepAt = BedSlots.head(level, pos);
		sp.m_5802_(sleepAt != null ? sleepAt : pos);
		sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("alvidor.msg.bed.resting"), true);
		return InteractionResult.CONSUME;
	}

	// lets Forge's sleeping logic treat this block as a bed; occupancy is tracked by BedSlots instead
	@Override
	public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable Entity sleeper) {
		return true;
	}

	@Override
	public void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {
	}

	/** true when this bed sits inside a settlement. */
	public static boolean isPaidBed(ServerLevel level, BlockPos pos) {
		// Only x and z are passed, so height plays no part in the settlement test.
		return com.alvidor.AlviDor.insideSettlement(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
	}

	/** must this sleeper pay to rest at {@code pos}?  only survival players, only on paid beds, and only where they may
	 *  not modify the territory. */
	private static boolean mustPay(ServerPlayer sp, BlockPos pos) {
		if(sp.m_7500_() || sp.m_5833_())return false;
		if(!isPaidBed(sp.m_284548_(), pos))return false;
		return !Territories.canModify(sp.m_284548_(), sp, pos);
	}

	/** charges one day's rate unless the current day is already paid.
	 *  @return false when the payment could not be made. */
	private static boolean chargeDay(ServerPlayer sp){
		// This is current game time, not a day boundary. Paying at tick 30000 covers until tick
		// 54000.
		long today = sp.m_9236_().m_46467_();
		// The test is strict: at exactly the paid-until tick, another day is charged.
		if(sp.getPersistentData().m_128454_(PAID_TAG) > today)return true;
		if(!com.alvidor.item.EconomyHelper.tryRemoveKats(sp, PRICE_PER_DAY))return false;
		// Stored on the player rather than the bed, so one payment covers every paid bed for the
		// window.
		sp.getPersistentData().m_128356_(PAID_TAG, today + 24000L);
		sp.m_5661_(net.minecraft.network.chat.Component.m_237110_("alvidor.msg.bed.paid", PRICE_PER_DAY), true);
		return true;
	}

	/** checked while sleeping: a sleeper who owes the daily rate but cannot pay it is turned out. */
	public static boolean keepResting(ServerPlayer sp){
		// Uses the sleeper's current position, not the bed's, for the settlement and territory
		// test.
		if(!mustPay(sp, sp.m_20183_()))return true;
		if(chargeDay(sp))return true;
		sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("alvidor.msg.bed.out_of_cats"), true);
		return false;
	}

	/** finds an unoccupied FOOT half of a med bed outside settlements, within {@code r} blocks horizontally and 4
	 *  vertically of {@code center}. */
	@Nullable
	public static BlockPos findFreeBed(ServerLevel level, BlockPos center, int r){
		// Scans a (2r+1) x 9 x (2r+1) box. r = 8 means 17 * 9 * 17 = 2601 cells per call.
		for(BlockPos p : BlockPos.m_121940_(center.m_7918_(-r, -4, -r), center.m_7918_(r, 4, r))){
			BlockState st = level.m_8055_(p);
			if(!(st.m_60734_() instanceof MedBedBlock) || st.m_61143_(PART) != BedPart.FOOT)continue;
			// paid settlement beds are never handed out
			if(isPaidBed(level, p))continue;
			// Any matching living entity near the foot counts as an occupant, including the one
			// searching if it stands there.
			boolean occupied = !level.m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(p).m_82377_(0.6, 1.2, 0.6),
					LivingEntity::m_6084_).isEmpty();
			// Returns m_7949_() of p rather than p itself, because this iteration hands out one
			// reused position.
			if(!occupied)return p.m_7949_();
		}
		return null;
	}

	@Override
	@Nullable
	public BlockState m_5573_(BlockPlaceContext ctx) {
		Direction dir = ctx.m_8125_();   // the player's facing; the head goes one block further that way
		BlockPos headPos = ctx.m_8083_().m_121945_(dir);
		// Returns null, cancelling placement, when the head cell ahead cannot be replaced.
		return ctx.m_43725_().m_8055_(headPos).m_60629_(ctx)
				? m_49966_().m_61124_(f_54117_, dir) : null;
	}

	@Override
	public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.m_6402_(level, pos, state, placer, stack);
		if(!level.f_46443_){
			// The head goes one step along the facing, so a FOOT's facing always points at its
			// HEAD.
			level.m_7731_(pos.m_121945_(state.m_61143_(f_54117_)), state.m_61124_(PART, BedPart.HEAD), 3);
		}
	}

	@Override
	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		return true;   // needs no support
	}

	@Override
	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
		// Breaking the head breaks the foot too, with drops only outside creative. Since only the
		// foot drops, survival players still get the item back.
		if(!level.f_46443_ && state.m_61143_(PART) == BedPart.HEAD){
			BlockPos foot = pos.m_121945_(state.m_61143_(f_54117_).m_122424_());
			BlockState fs = level.m_8055_(foot);
			if(fs.m_60734_() instanceof MedBedBlock && fs.m_61143_(PART) == BedPart.FOOT){
				level.m_46953_(foot, !player.m_7500_(), player);
			}
		}
		super.m_5707_(level, pos, state, player);
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		// Runs only when the block really becomes something else, not on a state change of the
		// same block. The part check stops it clearing an adjacent half of a different bed.
		if(!level.f_46443_ && !newState.m_60713_(this)){
			BlockPos other = pos.m_121945_(state.m_61143_(PART) == BedPart.FOOT
					? state.m_61143_(f_54117_) : state.m_61143_(f_54117_).m_122424_());
			BlockState os = level.m_8055_(other);
			if(os.m_60713_(this) && os.m_61143_(PART) != state.m_61143_(PART)){
				// only the foot drops the item, so a head broken to air breaks the foot with drops;
				// a head replaced by another block (a wreck's phantom) drops nothing
				if(state.m_61143_(PART) == BedPart.HEAD && newState.m_60795_())
					level.m_46953_(other, true, null);
				else level.m_7731_(other, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 35);
			}
		}
		super.m_6810_(state, level, pos, newState, moving);
	}

	// pistons break the bed instead of pushing it
	public PushReaction getPistonPushReaction(BlockState state) {
		return PushReaction.DESTROY;
	}

	@Override
	public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
		// only the foot half drops the bed item
		return state.m_61143_(PART) == BedPart.FOOT ? List.of(new ItemStack(KenshiItems.MED_BED.get())) : List.of();
	}

	@Override
	public BlockState m_6843_(BlockState state, Rotation rot) {
		return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
	}

	@Override
	public BlockState m_6943_(BlockState state, Mirror mirror) {
		// Mirroring is done by turning the mirror into a rotation of the facing.
		return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
	}

}
