/*
 * Defines the peeler block, whose right-click either hands a carried body over to its
 * PeelerBlockEntity or frees the current captive. The block entity does all the timed work,
 * through a ticker that only exists on the server. A player carrying a body places it if the
 * peeler is free. A player carrying nothing releases whoever is held.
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
 * The peeler: a carried body placed on it is held there while its armour
 * breaks and its limbs yield a harvest. Right-click while carrying someone
 * to place them; right-click empty-handed to release the captive.
 */
public class PeelerBlock extends BaseEntityBlock {

    /**
     * Outline made of a 3-pixel-high base plate and two full-height posts at opposite corners (1–4
     * and 12–15 on both X and Z).
     */
    private static final VoxelShape BASE = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, 3, 16),
            Block.m_49796_(1, 3, 1, 4, 16, 4),       // two corner posts
            Block.m_49796_(12, 3, 12, 15, 16, 15));

    public PeelerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return BASE;
    }

    /**
     * ENTITYBLOCK_ANIMATED skips the normal block model, so the peeler's look comes from a block
     * entity renderer, not a model.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PeelerBlockEntity(pos, state);
    }

    /**
     * Returns no ticker on the client, so serverTick never runs there. The helper only hands out
     * the ticker when the type passed in is the PEELER block entity type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.f_46443_) return null;
        return m_152132_(type, KenshiBlockEntities.PEELER.get(),
                (l, pos, st, be) -> be.serverTick());
    }

    /**
     * On the client it answers SUCCESS at once so the hand swings, and all state changes happen in
     * the server branch below.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // A missing or wrong block entity yields PASS, letting other interactions handle the
        // click.
        if (!(level.m_7702_(pos) instanceof PeelerBlockEntity be)) return InteractionResult.PASS;
        KenshiMobBase body = CarrySystem.carried(player);
        // Carrying someone takes priority: the click then only tries to place and never releases.
        if (body != null) {
            // An occupied peeler refuses a second body; CONSUME still ends the click so nothing
            // else reacts.
            if (be.victim() != null) {
                player.m_5661_(Component.m_237115_("alvidor.msg.peeler.occupied"), true);
                return InteractionResult.CONSUME;
            }
            // The carry link is cleared before insert teleports the body, so the player stops
            // holding it at the moment it is pinned.
            CarrySystem.clear(body);
            be.insert(body);
            // The true flag shows the message on the action bar rather than in chat; the message
            // takes the body's display name as its argument.
            player.m_5661_(Component.m_237110_(
                    "alvidor.msg.peeler.imprisoned", new Object[]{body.m_7755_()}), true);
            level.m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 1f, 0.7f);
            return InteractionResult.CONSUME;
        }
        // Not carrying: release happens only if a live captive exists and it is not the clicking
        // player themself.
        LivingEntity victim = be.victim();
        if (victim != null && victim != player) {
            be.extract(player);
            player.m_5661_(Component.m_237115_("alvidor.msg.peeler.released"), true);
        }
        // CONSUME is returned even when nothing was released, so an empty click on the peeler
        // still ends there.
        return InteractionResult.CONSUME;
    }

    /**
     * Always drops exactly one peeler item, ignoring tool, enchantments and the loot context.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return List.of(new ItemStack(KenshiItems.PEELER.get()));
    }
}
