/*
 * Makes a block that holds one carried mob captive and lets a player free it. The block creates a
 * PeelerBlockEntity, which stores the captive and does the timed limb cutting, and installs a
 * ticker that drives that entity's serverTick on the server. Using the block while carrying a mob
 * hands the mob over from CarrySystem to the entity, unless the block is already occupied. Using
 * it without a carried mob releases the current captive next to the player. Breaking the block
 * drops one peeler item.
 */
package com.alvidor.block.peeler;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Execution Peeler: a carried body is strapped into it and its limbs are stripped away over time.
 * The collision shape is the base plate plus two corner posts.
 */
public class PeelerBlock extends BaseEntityBlock {

    /**
     * Coordinates are in sixteenths of a block: a full-width plate 3 high, plus two 3x3 posts from
     * y 3 to the top, at opposite corners (1..4 and 12..15 on both x and z). The same shape is
     * returned for every state.
     */
    private static final VoxelShape BASE = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, 3, 16),
            Block.m_49796_(1, 3, 1, 4, 16, 4),
            Block.m_49796_(12, 3, 12, 15, 16, 15));

    public PeelerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return BASE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PeelerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned for the client-side level, so strip cycles and captive holding run
        // only once, on the server.
        if (level.f_46443_) return null;
        // The helper yields a ticker only when the requested type is PEELER, which is what the
        // cast to PeelerBlockEntity relies on.
        return m_152132_(type, KenshiBlockEntities.PEELER.get(),
                (lvl, pos, st, be) -> ((PeelerBlockEntity) be).serverTick());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client the use counts as handled straight away; every state change below happens
        // on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // PASS when there is no block entity here or it is another kind, so the use falls through
        // to other handling.
        if (!(level.m_7702_(pos) instanceof PeelerBlockEntity be)) return InteractionResult.PASS;

        // right-clicking with a carried body straps it in
        KenshiMobBase carried = CarrySystem.carried(player);
        if (carried != null) {
            // One captive at a time: the mob stays carried, and CONSUME ends the use with only the
            // occupied message.
            if (be.victim() != null) {
                player.m_5661_(Component.m_237115_("alvidor.msg.peeler.occupied"), true);
                return InteractionResult.CONSUME;
            }
            // The carry link is cleared before insert moves the mob onto the block, so the mob is
            // not held by both the carrier and the peeler.
            CarrySystem.clear(carried);
            be.insert(carried);
            player.m_5661_(Component.m_237110_("alvidor.msg.peeler.imprisoned", carried.m_7755_()), true);
            level.m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 1f, 0.7f);
            return InteractionResult.CONSUME;
        }

        // without a carried body, anyone held in it other than the player is released
        LivingEntity victim = be.victim();
        // The player check means a player who is the one held cannot free themselves.
        if (victim != null && victim != player) {
            be.extract(player);
            player.m_5661_(Component.m_237115_("alvidor.msg.peeler.released"), true);
        }
        // CONSUME is returned even when nothing was inserted or released.
        return InteractionResult.CONSUME;
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The loot parameters are ignored: breaking always yields exactly one peeler item,
        // whatever tool is used.
        return List.of(new ItemStack(KenshiItems.PEELER.get()));
    }
}
