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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * RepairBed -- a two-part bed like {@link MedBedBlock}, but only for bodies with mechanical parts
 * ({@link FirstAid#hasMechanicalParts}); others are turned away. Carried bodies are laid on the
 * head half and bound to it via {@link KenshiMobBase#medRestBed}. No rent is charged.
 */
public class RepairBedBlock extends HorizontalDirectionalBlock {

    public static final EnumProperty<BedPart> PART = BlockStateProperties.f_61391_;
    /** Low bed frame, 4/16 of a block high. */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 4, 16);

    public RepairBedBlock(BlockBehaviour.Properties props) {
        super(props);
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

    /** True if the entity is in a RepairBed block or standing on one. */
    public static boolean restingOn(LivingEntity e) {
        return e.m_9236_().m_8055_(e.m_20183_()).m_60734_() instanceof RepairBedBlock
                || e.m_9236_().m_8055_(e.m_20183_().m_7495_()).m_60734_() instanceof RepairBedBlock;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // All bed logic runs on the server; the client only reports success.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Carrying a body? It takes priority, but only mechanical bodies can be laid here.
        KenshiMobBase body = CarrySystem.carried(player);
        if (body != null) {
            // This is checked before the carry is released, so a refused body stays carried.
            if (!FirstAid.hasMechanicalParts(body)) {
                player.m_5661_(Component.m_237115_("alvidor.msg.repairbed.not_robot"), true);
                return InteractionResult.CONSUME;
            }
            CarrySystem.clear(body);
            // Set the body down just over the frame (0.35), centred on the head half.
            BlockPos head = state.m_61143_(PART) == BedPart.HEAD ? pos : pos.m_121945_(state.m_61143_(f_54117_));
            body.m_6021_(head.m_123341_() + 0.5, head.m_123342_() + 0.35, head.m_123343_() + 0.5);
            body.medRestBed = head;
            player.m_5661_(Component.m_237110_("alvidor.msg.bed.laid", body.m_7755_()), true);
            return InteractionResult.CONSUME;
        }
        // A player already asleep gets no second rest start.
        if (!(player instanceof ServerPlayer sp) || sp.m_5803_()) return InteractionResult.CONSUME;
        // The player must have mechanical parts to rest here. There is no rent check.
        if (!FirstAid.hasMechanicalParts(sp)) {
            sp.m_5661_(Component.m_237115_("alvidor.msg.repairbed.not_robot"), true);
            return InteractionResult.CONSUME;
        }
        if (BedSlots.occupied(level, pos, sp)) {
            sp.m_5661_(Component.m_237115_("block.minecraft.bed.occupied"), true);
            return InteractionResult.CONSUME;
        }
        // See MedBedBlock: sleep at the HEAD block when one is found, or the
        // player ends up half a bed away on foot-taps.
        BlockPos sleepAt = BedSlots.head(level, pos);
        sp.m_5802_(sleepAt != null ? sleepAt : pos);
        sp.m_5661_(Component.m_237115_("alvidor.msg.repairbed.resting"), true);
        return InteractionResult.CONSUME;
    }

    /** Both halves report as a bed. */
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable Entity sleeper) {
        return true;
    }

    /** No occupied property on this block, so nothing to update. */
    public void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction dir = ctx.m_8125_();
        BlockPos headPos = ctx.m_8083_().m_121945_(dir);
        // The head goes one block ahead in the player's facing. Returning null cancels placement
        // when that spot can't be replaced.
        return ctx.m_43725_().m_8055_(headPos).m_60629_(ctx) ? m_49966_().m_61124_(f_54117_, dir) : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The head half is set only on the server, with update flag 3.
        if (!level.f_46443_) {
            level.m_7731_(pos.m_121945_(state.m_61143_(f_54117_)), state.m_61124_(PART, BedPart.HEAD), 3);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true; // multi-block: glued by the removal handlers below
    }

    /** Breaking the HEAD also breaks the FOOT, which carries the drop. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_ && state.m_61143_(PART) == BedPart.HEAD) {
            BlockPos foot = pos.m_121945_(state.m_61143_(f_54117_).m_122424_());
            BlockState fs = level.m_8055_(foot);
            if (fs.m_60734_() instanceof RepairBedBlock && fs.m_61143_(PART) == BedPart.FOOT) {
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
                // Flag 32 suppresses drops, as in MedBedBlock.
                level.m_7731_(other, Blocks.f_50016_.m_49966_(), 3 | 32);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.DESTROY; // pushing would split the halves
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Only the foot drops an item, so a whole bed yields exactly one.
        return state.m_61143_(PART) == BedPart.FOOT
                ? List.of(new ItemStack(KenshiItems.REPAIR_BED.get()))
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
