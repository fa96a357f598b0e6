package com.alvidor.block.machine;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block half of an owner-placed worker machine; its {@link AbstractMachineBlockEntity} holds
 * the owner, the worker claim and the output buffer. Placing stamps the placer as owner; using it
 * opens the buffer; breaking it drops what the buffer holds. Machines on beacon land join the
 * owner's {@link MachineRegistry} (see TerritoryEvents).
 */
public abstract class AbstractMachineBlock extends BaseEntityBlock {

    protected AbstractMachineBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Stamps the placer as the owner. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Server only, and only with a placer; worldgen machines keep no owner.
        if (!level.m_5776_() && placer != null && level.m_7702_(pos) instanceof AbstractMachineBlockEntity be) {
            be.setOwner(placer.m_20148_());
        }
    }

    /** Opens the machine's buffer. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof AbstractMachineBlockEntity be) player.m_5893_(be);
        return InteractionResult.CONSUME;
    }

    /** Drops the buffer when the machine goes (not on a mere state change). */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!level.m_5776_() && !state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof AbstractMachineBlockEntity be) {
            Containers.m_19002_(level, pos, be);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }
}
