/*
 * Builds a two-cell bed from one block class: the placed cell becomes the FOOT and a HEAD cell is
 * added one step along the facing, so both halves share their facing and differ only in PART.
 * Breaking or replacing either half removes the other, while loot comes only from the foot, so one
 * bed yields one item. On the server, using either half first tries to lay down a body the player
 * carries, and otherwise tries to put the player to sleep at the head; both paths turn away bodies
 * without mechanical parts. The static restingOn check lets other code tell whether an entity lies
 * on either half.
 */
package com.alvidor.block;

import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The repair bed — a two-part bed for mechanical bodies. A carried body with mechanical
 * parts is laid down on it; a player with mechanical parts can sleep in it.
 */
public class RepairBedBlock extends HorizontalDirectionalBlock {

    /**
     * FOOT marks the cell the item was placed on; HEAD marks the cell one step along the facing.
     */
    public static final EnumProperty<BedPart> PART = BlockStateProperties.f_61391_;

    // Low mat, not bed-high.
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 4, 16);

    /**
     * New states start as a north-facing FOOT; getStateForPlacement replaces only the facing, so
     * every placed block is a foot.
     */
    public RepairBedBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH).m_61124_(PART, BedPart.FOOT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setValue on FACING or PART would be rejected
        // for this block.
        builder.m_61104_(f_54117_, PART);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The same 4/16-high mat (0.25 block) serves both halves and every facing, so this shape
        // never depends on the state.
        return SHAPE;
    }

    /** True when @p e is lying anywhere on a repair bed (either segment). */
    public static boolean restingOn(LivingEntity e) {
        // The entity's own cell and the cell below are both checked, so a match is found whether
        // its position falls in the bed cell or just above it; either half matches because both
        // are this class.
        return e.m_9236_().m_8055_(e.m_20183_()).m_60734_() instanceof RepairBedBlock
                || e.m_9236_().m_8055_(e.m_20183_().m_7495_()).m_60734_() instanceof RepairBedBlock;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; all carrying, moving and sleeping happens on the
        // server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // A body carried by the player gets laid down on the bed's head.
        KenshiMobBase carried = CarrySystem.carried(player);
        // A carried body takes priority: while the player carries one, the sleep branch below is
        // never reached, even for a mechanical player.
        if (carried != null) {
            if (!FirstAid.hasMechanicalParts(carried)) {
                player.m_5661_(Component.m_237115_("alvidor.msg.repairbed.not_robot"), true);
                return InteractionResult.CONSUME;
            }
            // Carrying ends only after the mechanical check passes, so a rejected body stays
            // carried.
            CarrySystem.clear(carried);
            // The head lies one step along the facing from the foot, as setPlacedBy puts it, so a
            // click on the foot resolves to pos.relative(facing) and a click on the head uses pos
            // as it is.
            BlockPos head = state.m_61143_(PART) == BedPart.HEAD
                    ? pos : pos.m_121945_(state.m_61143_(f_54117_));
            // The body is centred on the head cell at y + 0.35, 0.1 above the mat's top; e.g. a
            // head at (10, 64, -3) puts it at (10.5, 64.35, -2.5).
            carried.m_6021_(head.m_123341_() + 0.5, head.m_123342_() + 0.35, head.m_123343_() + 0.5);
            // Only the head position is recorded on the body, whichever half was clicked.
            carried.medRestBed = head;
            player.m_5661_(Component.m_237110_("alvidor.msg.bed.laid", carried.m_7755_()), true);
            return InteractionResult.CONSUME;
        }
        // A player who is already asleep falls through to CONSUME with no message.
        if (player instanceof ServerPlayer sp && !sp.m_5803_()) {
            if (!FirstAid.hasMechanicalParts(sp)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.repairbed.not_robot"), true);
                return InteractionResult.CONSUME;
            }
            // The state carries no occupied flag, so BedSlots alone decides whether someone
            // already sleeps here.
            if (BedSlots.occupied(level, pos, sp)) {
                // Same rule as vanilla beds: one sleeper per bed.
                sp.m_5661_(Component.m_237115_("block.minecraft.bed.occupied"), true);
                return InteractionResult.CONSUME;
            }
            // When BedSlots finds no head, sleep starts at the clicked cell instead.
            BlockPos headPos = BedSlots.head(level, pos);
            sp.m_5802_(headPos != null ? headPos : pos);
            sp.m_5661_(Component.m_237115_("alvidor.msg.repairbed.resting"), true);
        }
        return InteractionResult.CONSUME;
    }

    /** A repair bed always counts as a bed. */
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable Entity sleeper) {
        return true;
    }

    /**
     * Left empty because the state holds only FACING and PART, so there is no occupied flag to
     * write.
     */
    public void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {}

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The head goes one step in the player's looking direction; if that cell cannot be
        // replaced, returning null cancels the placement so no lone half appears.
        Direction dir = ctx.m_8125_();
        BlockPos headPos = ctx.m_8083_().m_121945_(dir);
        return ctx.m_43725_().m_8055_(headPos).m_60629_(ctx)
                ? this.m_49966_().m_61124_(f_54117_, dir) : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the server adds the head, with flag 3 (neighbour updates plus client sync); the
        // head cell is written without being checked a second time.
        if (!level.f_46443_) {
            level.m_7731_(pos.m_121945_(state.m_61143_(f_54117_)),
                    state.m_61124_(PART, BedPart.HEAD), 3);
        }
    }

    /** Survives regardless of the block below. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking the head by hand destroys the foot as well, because only the foot has loot;
        // items drop unless the player is in creative, so a survival player breaking either half
        // gets exactly one item.
        if (!level.f_46443_ && state.m_61143_(PART) == BedPart.HEAD) {
            BlockPos foot = pos.m_121945_(state.m_61143_(f_54117_).m_122424_());
            BlockState footState = level.m_8055_(foot);
            if (footState.m_60734_() instanceof RepairBedBlock
                    && footState.m_61143_(PART) == BedPart.FOOT) {
                level.m_46953_(foot, !player.m_7500_(), player);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skipped when the new state is still this block, so a change of FACING or PART alone
        // never tears the bed apart.
        if (!level.f_46443_ && !newState.m_60713_(this)) {
            // The partner lies along the facing from the foot and against the facing from the
            // head.
            BlockPos other = pos.m_121945_(state.m_61143_(PART) == BedPart.FOOT
                    ? state.m_61143_(f_54117_) : state.m_61143_(f_54117_).m_122424_());
            BlockState otherState = level.m_8055_(other);
            // Acts only while the partner is still this block with the other PART; when that
            // partner's own removal runs, the first cell is already gone, so it does nothing more.
            if (otherState.m_60713_(this) && otherState.m_61143_(PART) != state.m_61143_(PART)) {
                if (state.m_61143_(PART) == BedPart.HEAD && newState.m_60795_()) {
                    // Only the foot drops the item, so a head broken to air breaks the foot with
                    // drops; a head replaced by another block (a wreck's phantom) drops nothing.
                    level.m_46953_(other, true, null);
                } else {
                    // Flag 35 is 3 plus the suppress-drops flag, so the partner vanishes without
                    // loot; e.g. breaking the foot yields its item through getDrops and the head
                    // disappears quietly.
                    level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    /**
     * Pistons destroy each half rather than move it, and onRemove then clears the partner.
     */
    public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.DESTROY; }

    /** One item per bed, not two. */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The head returns an empty list even when destroyed with drops, which is why a head
        // broken to air routes its loot through the foot.
        return state.m_61143_(PART) == BedPart.FOOT
                ? List.of(new ItemStack(KenshiItems.REPAIR_BED.get()))
                : List.of();
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING turns; PART is kept, so a rotated bed still has its head in front of its
        // foot.
        return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror maps the current facing to.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }
}
