package com.alvidor.block;

import com.alvidor.AlviDor;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;
import com.alvidor.territory.Territories;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * MedBed -- a two-part (FOOT + HEAD) bed that players rest on and carried bodies can be laid on.
 * Resting in a bed inside a settlement the player can't modify costs Kats per in-game day.
 */
public class MedBedBlock extends HorizontalDirectionalBlock {

    /**
     * This is the same part property that RepairBedBlock uses.
     */
    public static final EnumProperty<BedPart> PART = BlockStateProperties.f_61391_;
    /** Low bed frame, 4/16 of a block high. */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 4, 16);

    /** Rest multiplier for this bed. */
    public static final float REST_MULT = 7F;

    /** Kats per in-game day charged to a player resting on a bed inside a settlement they
     *  can't modify. */
    public static final int PRICE_PER_DAY = 10;
    /** Persistent game-time (ticks) up to which the player's bed stay is paid. */
    private static final String PAID_TAG = "kenshiBedPaidUntil";

    public MedBedBlock(BlockBehaviour.Properties props) {
        super(props);
        // Placement then fixes the facing, and the HEAD half is created by the placed-by handler.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(PART, BedPart.FOOT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(f_54117_, PART);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /** True if the entity is in a MedBed block or standing on one. */
    public static boolean restingOn(LivingEntity e) {
        // The frame is only 4/16 high, so a resting entity's position may fall in the bed block or
        // in the block above it. Both are checked.
        return e.m_9236_().m_8055_(e.m_20183_()).m_60734_() instanceof MedBedBlock
                || e.m_9236_().m_8055_(e.m_20183_().m_7495_()).m_60734_() instanceof MedBedBlock;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // All bed logic runs on the server; the client only reports success.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Carrying a body? Laying it on the bed takes priority over starting your own rest.
        KenshiMobBase body = CarrySystem.carried(player);
        if (body != null) {
            // The body is released from the carry before it is moved, so it is not pulled back to
            // the carrier.
            CarrySystem.clear(body);
            // Set the body down just over the frame (0.35), centred on the clicked block.
            body.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.35, pos.m_123343_() + 0.5);
            player.m_5661_(Component.m_237110_("alvidor.msg.bed.laid", body.m_7755_()), true);
            return InteractionResult.CONSUME;
        }
        // A player already asleep gets no second rest start and no charge.
        if (!(player instanceof ServerPlayer sp) || sp.m_5803_()) return InteractionResult.CONSUME;
        // Charge the day before the player is let in; a player who can't pay may not start resting.
        if (mustPay(sp, pos) && !chargeDay(sp)) {
            sp.m_5661_(Component.m_237110_("alvidor.msg.bed.cant_pay", PRICE_PER_DAY), true);
            return InteractionResult.CONSUME;
        }
        if (BedSlots.occupied(level, pos, sp)) {
            sp.m_5661_(Component.m_237115_("block.minecraft.bed.occupied"), true);
            return InteractionResult.CONSUME;
        }
        // Sleep at the HEAD block when one is found, so the player doesn't end up half a bed away
        // after tapping the foot.
        BlockPos sleepAt = BedSlots.head(level, pos);
        sp.m_5802_(sleepAt != null ? sleepAt : pos);
        sp.m_5661_(Component.m_237115_("alvidor.msg.bed.resting"), true);
        return InteractionResult.CONSUME;
    }

    /** Both halves report as a bed. */
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable Entity sleeper) {
        return true;
    }

    /** No occupied property on this block, so nothing to update. */
    public void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {
    }

    /** A bed is paid if it lies inside a settlement. */
    public static boolean isPaidBed(ServerLevel level, BlockPos pos) {
        // This depends only on the position, not on the player. findFreeBed uses it to skip every
        // settlement bed.
        return AlviDor.insideSettlement(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
    }

    /** Player pays to rest in settlement beds, unless the settlement lets them modify it. */
    private static boolean mustPay(ServerPlayer sp, BlockPos pos) {
        // Creative and spectator players never pay.
        if (sp.m_7500_() || sp.m_5833_()) return false;
        if (!isPaidBed(sp.m_284548_(), pos)) return false;
        return !Territories.canModify(sp.m_284548_(), sp, pos);
    }

    /**
     * Charges one day's rent unless the player is already paid through.
     * @return true if the player may rest here (already paid through, or charge succeeded)
     */
    private static boolean chargeDay(ServerPlayer sp) {
        long now = sp.m_9236_().m_46467_();
        long paidUntil = sp.getPersistentData().m_128454_(PAID_TAG);
        // The window is a rolling 24000 game ticks counted from the payment, not from dawn. For
        // example, paying at tick 5000 covers up to tick 28999, and tick 29000 charges again. A
        // player with no tag reads 0, so the first rest always charges.
        if (paidUntil > now) return true;
        if (!EconomyHelper.tryRemoveKats(sp, PRICE_PER_DAY)) return false; // broke -> no rest
        sp.getPersistentData().m_128356_(PAID_TAG, now + 24000L); // one in-game day
        sp.m_5661_(Component.m_237110_("alvidor.msg.bed.paid", PRICE_PER_DAY), true);
        return true;
    }

    /**
     * Called while a player is asleep on a bed: may they keep resting? Free where no rent is due;
     * otherwise each new in-game day costs, and if the purse is dry the rest ends.
     */
    public static boolean keepResting(ServerPlayer sp) {
        BlockPos pos = sp.m_20183_();
        // Uses the player's current block, not the bed that was clicked.
        if (!mustPay(sp, pos)) return true;
        if (chargeDay(sp)) return true;
        sp.m_5661_(Component.m_237115_("alvidor.msg.bed.out_of_cats"), true);
        return false;
    }

    /** Nearest free, unpaid bed foot within {@code radius} blocks horizontally and 4 blocks
     *  vertically of {@code center}. Returns a foot position, or null. */
    @Nullable
    public static BlockPos findFreeBed(ServerLevel level, BlockPos center, int radius) {
        // The scan covers (2r+1)² × 9 positions; radius 8 gives 17 × 17 × 9 = 2601. It returns the
        // first qualifying foot in iteration order.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-radius, -4, -radius),
                                             center.m_7918_(radius, 4, radius))) {
            BlockState st = level.m_8055_(p);
            if (!(st.m_60734_() instanceof MedBedBlock) || st.m_61143_(PART) != BedPart.FOOT) continue;
            if (isPaidBed(level, p)) continue;
            // A bed counts as taken if any living entity is within 0.6 horizontally and 1.2
            // vertically of the foot block.
            boolean occupied = !level.m_6443_(LivingEntity.class,
                    new AABB(p).m_82377_(0.6, 1.2, 0.6), LivingEntity::m_6084_).isEmpty();
            // The iterator reuses one mutable position, so the result is copied before it is
            // returned.
            if (!occupied) return p.m_7949_();
        }
        return null;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The head goes one block ahead in the player's facing. Returning null cancels placement
        // when that spot can't be replaced.
        Direction dir = ctx.m_8125_();
        BlockPos headPos = ctx.m_8083_().m_121945_(dir);
        return ctx.m_43725_().m_8055_(headPos).m_60629_(ctx) ? m_49966_().m_61124_(f_54117_, dir) : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The head half is set only on the server, with update flag 3.
        if (!level.f_46443_) {
            level.m_7731_(pos.m_121945_(state.m_61143_(f_54117_)),
                    state.m_61124_(PART, BedPart.HEAD), 3);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true; // multi-block: the halves are glued by the removal handlers below, not by support checks
    }

    /** Breaking the HEAD also breaks the FOOT, which carries the drop. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_ && state.m_61143_(PART) == BedPart.HEAD) {
            BlockPos foot = pos.m_121945_(state.m_61143_(f_54117_).m_122424_());
            BlockState fs = level.m_8055_(foot);
            if (fs.m_60734_() instanceof MedBedBlock && fs.m_61143_(PART) == BedPart.FOOT) {
                // Creative players get no drop.
                level.m_46953_(foot, !player.m_7500_(), player); // drops ONE item (foot)
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    /** Losing a half for any reason removes its partner as well, without drops. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A replacement by this same block, such as a state change, keeps the partner.
        if (!level.f_46443_ && !newState.m_60713_(this)) {
            BlockPos other = pos.m_121945_(state.m_61143_(PART) == BedPart.FOOT
                    ? state.m_61143_(f_54117_)
                    : state.m_61143_(f_54117_).m_122424_());
            BlockState os = level.m_8055_(other);
            // The part must differ, so a neighbouring bed's matching half is never removed.
            if (os.m_60713_(this) && os.m_61143_(PART) != state.m_61143_(PART)) {
                level.m_7731_(other, Blocks.f_50016_.m_49966_(), 3 | 32); // flag 32: suppress drops
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.DESTROY; // pushing would split the halves
    }

    /** One bed item from the foot half only. */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Only the foot drops an item, so a whole bed yields exactly one.
        return state.m_61143_(PART) == BedPart.FOOT
                ? List.of(new ItemStack(KenshiItems.MED_BED.get()))
                : List.of();
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring reduces to a rotation of the facing, and PART is left unchanged.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }
}
