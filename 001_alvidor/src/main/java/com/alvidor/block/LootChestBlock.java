package com.alvidor.block;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.lock.ChestLink;
import com.alvidor.lock.LockRegistry;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A loot chest backed by a {@link LootChestBlockEntity}. Only its owner and the owner's faction may open it,
 *  unless its lock is broken; its contents drop when it is broken. */
public class LootChestBlock extends BaseEntityBlock {
    public LootChestBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * BaseEntityBlock renders nothing by default, and MODEL makes the block model draw.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The owner is set only on the server and only when a player places the chest. A chest
        // placed any other way stays unowned, and canAccess treats an unowned chest as open to
        // all.
        if (!level.m_5776_() && placer instanceof Player p && level.m_7702_(pos) instanceof LootChestBlockEntity be) {
            be.setOwner(p.m_20148_());
        }
    }

    /** Whether {@code player} may open this chest: creative players, the owner, or a player with the same
     *  {@link PlayerFactionData#leaderOf} leader as the owner. Unowned chests are open to all. */
    public static boolean canAccess(Level level, LootChestBlockEntity be, Player player) {
        if (player.m_7500_()) {
            return true; // creative bypasses
        }
        UUID owner = be.getOwner();
        if (owner == null || owner.equals(player.m_20148_())) {
            return true;
        }
        if (level instanceof ServerLevel sl) {
            PlayerFactionData fd = PlayerFactionData.get(sl);
            // Players count as the same faction when both resolve to the same leader. On a client
            // level this check is skipped and access is refused.
            return fd.leaderOf(owner).equals(fd.leaderOf(player.m_20148_()));
        }
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS; // client: report success; the server opens the menu
        }
        if (level.m_7702_(pos) instanceof LootChestBlockEntity be) {
            if (canAccess(level, be, player)) {
                player.m_5893_(be);
                return InteractionResult.CONSUME;
            }
            // Someone else's chest still opens once its lock is broken.
            if (level instanceof ServerLevel sl) {
                // Locks are keyed by the ChestLink canonical position, so the lookup uses that
                // position instead of pos.
                LockRegistry.Lock lock = LockRegistry.get(sl).at(ChestLink.canonical(sl, pos));
                if (lock != null && lock.broken) {
                    player.m_5893_(be);
                    return InteractionResult.CONSUME;
                }
            }
            // A refusal still returns CONSUME, so the click goes no further.
            player.m_5661_(Component.m_237115_("alvidor.msg.chest.not_yours")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // This runs only when a different block replaces the chest, so a state change of the same
        // block keeps the contents. The contents drop before super runs, while the block entity
        // still exists.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof LootChestBlockEntity be) {
            Containers.m_19002_(level, pos, be); // drop the contents
            level.m_46717_(pos, this);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LootChestBlockEntity(pos, state);
    }
}
