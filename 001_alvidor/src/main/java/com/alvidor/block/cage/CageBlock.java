/*
 * Implements a two-block-tall cage that holds one prisoner, either a carried KenshiMobBase or a
 * carried ServerPlayer. Only the lower half gets a CageBlockEntity and a ticker, so each handler
 * that can be reached from either half first maps the position down to the lower half and works
 * with that entity. Using the block tries its cases in a fixed order: lock or unlock with a key,
 * the lockpick notice, imprisoning a carried mob, imprisoning a carried player, then release.
 * Placing the lower half writes the upper half, and removing either half clears its partner, while
 * only the lower half yields the cage item.
 */
package com.alvidor.block.cage;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.carry.CarrySystem;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.KenshiLockpickItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Prison cage — a 2-tall block. The lower half hosts the {@link CageBlockEntity}
 * that does the actual caging logic; the upper half is a passive mirror.
 *
 * <p>The outline shape is four corner pillars; the collision shape is a hollow
 * box of thin walls. The upper half adds a lid on top of both.
 */
public class CageBlock extends BaseEntityBlock {

    /**
     * Tells the two halves apart; the constructor defaults it to LOWER, and only m_6402_ writes
     * UPPER, on the block above.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    // Full block with the inner 13×13 column carved out: thin walls on all four sides.
    private static final VoxelShape WALLS = Shapes.m_83113_(
            Shapes.m_83144_(),
            Block.m_49796_(1.5, 0, 1.5, 14.5, 16, 14.5),
            BooleanOp.f_82685_);

    /**
     * The walls plus a 2-pixel slab across the whole top face, from y 14 to 16, so the upper half
     * is closed from above.
     */
    private static final VoxelShape WALLS_TOP = Shapes.m_83110_(
            WALLS, Block.m_49796_(0, 14, 0, 16, 16, 16));

    /**
     * Four 3×3 corner posts running the full block height; m_5940_ returns this shape (or
     * FRAME_TOP), while m_5939_ returns the wall shapes.
     */
    private static final VoxelShape FRAME = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 3, 16, 3),
            Block.m_49796_(13, 0, 0, 16, 16, 3),
            Block.m_49796_(0, 0, 13, 3, 16, 16),
            Block.m_49796_(13, 0, 13, 16, 16, 16)
    );

    /**
     * The same corner posts with the 2-pixel lid; only the upper half uses this shape.
     */
    private static final VoxelShape FRAME_TOP = Shapes.m_83110_(
            FRAME, Block.m_49796_(0, 14, 0, 16, 16, 16));

    public CageBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Registers HALF so that every cage block state records which half it is.
        b.m_61104_(HALF);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The upper half gets the lidded frame and the lower half gets the plain corner posts.
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? FRAME_TOP : FRAME;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A full cube minus the interior column from 1.5 to 14.5 leaves walls 1.5 pixels thick;
        // the upper half adds the lid.
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? WALLS_TOP : WALLS;
    }

    /**
     * Overridden because BaseEntityBlock would otherwise not draw the block model.
     */
    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    // ── Block entity only on the lower half ──────────────────────
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half stores the prisoner and lock state, which is why every handler
        // redirects an upper-half position to pos.m_7495_().
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new CageBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when level.f_46443_ is set or for the upper half, which matches
        // m_142194_; m_152132_ then gives the ticker only when the requested type is the CAGE
        // entity type.
        if (level.f_46443_ || state.m_61143_(HALF) != DoubleBlockHalf.LOWER) return null;
        return m_152132_(type, KenshiBlockEntities.CAGE.get(),
                (l, p, s, be) -> be.serverTick());
    }

    // ── Interaction ──────────────────────────────────────────────
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Returns early when f_46443_ is set, so every state change below runs only on the other
        // side.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // A click on the upper half acts on the entity one block down.
        BlockPos lowerPos = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // PASS when the lower position holds no cage entity, for example under a stray upper half.
        if (!(level.m_7702_(lowerPos) instanceof CageBlockEntity be)) return InteractionResult.PASS;

        ItemStack held = player.m_21120_(hand);

        // ── Cage lock via a Kenshi key ───────────────────────────────────────
        if (held.m_41720_() instanceof KenshiKeyItem) {
            // A key is always handled here and never falls through. On a locked cage, tryUnlock
            // decides whether this key fits; on an unlocked cage, lockWith binds the cage to the
            // held key. The unlock sound uses pitch 1.3 and the lock sound 1.5, so the two sound
            // different.
            if (be.isLocked()) {
                if (be.tryUnlock(held)) {
                    player.m_5661_(
                            Component.m_237115_("alvidor.msg.cage.unlocked"), true);
                    level.m_5594_(null, lowerPos, SoundEvents.f_11748_,
                            SoundSource.BLOCKS, 1f, 1.3f);
                } else {
                    player.m_5661_(
                            Component.m_237115_("alvidor.msg.lock.wrong_key"), true);
                }
            } else {
                be.lockWith(held);
                player.m_5661_(
                        Component.m_237115_("alvidor.msg.cage.locked"), true);
                level.m_5594_(null, lowerPos, SoundEvents.f_11748_,
                        SoundSource.BLOCKS, 1f, 1.5f);
            }
            return InteractionResult.CONSUME;
        }

        // A lockpick on an unlocked cage only tells the player it isn't locked.
        if (held.m_41720_() instanceof KenshiLockpickItem && !be.isLocked()) {
            // A lockpick on a locked cage is not handled here. It falls through to the carry and
            // release cases, where a locked cage with a prisoner answers with need_key.
            player.m_5661_(
                    Component.m_237115_("alvidor.msg.cage.not_locked"), true);
            return InteractionResult.CONSUME;
        }

        // 1) Carrying a body? Drop them into the cage.
        KenshiMobBase carried = CarrySystem.carried(player);
        // The carried mob is checked before a carried player, so when both are set the mob goes
        // in.
        if (carried != null) {
            // Occupancy is checked before the carry is cleared, so a full cage leaves the mob with
            // the player.
            if (be.isOccupied()) {
                player.m_5661_(
                        Component.m_237115_("alvidor.msg.cage.occupied"), true);
                return InteractionResult.CONSUME;
            }
            // The carry link is cleared before imprison is tried; if imprison returns false, the
            // player gets the same occupied message.
            CarrySystem.clear(carried);
            if (!be.imprison(carried)) {
                player.m_5661_(
                        Component.m_237115_("alvidor.msg.cage.occupied"), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(
                    Component.m_237110_("alvidor.msg.cage.imprisoned", carried.m_7755_()), true);
            level.m_5594_(null, lowerPos, SoundEvents.f_12055_, SoundSource.BLOCKS, 1f, 0.8f);
            return InteractionResult.CONSUME;
        }

        // 2) Carrying a player? Drop them into the cage.
        if (player instanceof ServerPlayer serverPlayer) {
            // A captive player is looked up only for a ServerPlayer carrier, and this branch
            // follows the mob branch's order: check, clear the carry, then imprison.
            ServerPlayer captive = CarrySystem.carriedByPlayer(serverPlayer);
            if (captive != null) {
                if (be.isOccupied()) {
                    player.m_5661_(
                            Component.m_237115_("alvidor.msg.cage.occupied"), true);
                    return InteractionResult.CONSUME;
                }
                CarrySystem.dropCarriedPlayer(serverPlayer);   // release the carry link
                if (!be.imprison(captive)) {
                    player.m_5661_(
                            Component.m_237115_("alvidor.msg.cage.occupied"), true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(
                        Component.m_237110_("alvidor.msg.cage.imprisoned",
                                captive.m_7755_()), true);
                level.m_5594_(null, lowerPos, SoundEvents.f_12055_, SoundSource.BLOCKS, 1f, 0.8f);
                return InteractionResult.CONSUME;
            }
        }

        // 3) Otherwise — release prisoner if any.
        LivingEntity pris = be.prisoner();
        // With nothing carried, using the cage opens it.
        if (pris != null) {
            // A locked cage can't be opened by hand; only the key branch above can unlock it.
            if (be.isLocked()) {
                player.m_5661_(
                        Component.m_237115_("alvidor.msg.cage.need_key"), true);
                return InteractionResult.CONSUME;
            }
            be.release(player);
            player.m_5661_(
                    Component.m_237115_("alvidor.msg.cage.released"), true);
            level.m_5594_(null, lowerPos, SoundEvents.f_12056_, SoundSource.BLOCKS, 1f, 0.9f);
        }
        // Returns CONSUME even when nothing happened, so a click on an empty cage never falls
        // through to item use.
        return InteractionResult.CONSUME;
    }

    /**
     * Punching repeats the release branch of use, with the same redirect to the lower half and the
     * same lock check, but it sends no chat message.
     */
    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (level.f_46443_) return;
        BlockPos lowerPos = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        if (!(level.m_7702_(lowerPos) instanceof CageBlockEntity be)) return;
        // Locked cage can't be opened by punching — needs the key.
        if (be.isLocked()) return;
        if (be.prisoner() != null) {
            be.release(player);
            level.m_5594_(null, lowerPos, SoundEvents.f_12056_, SoundSource.BLOCKS, 1f, 0.9f);
        }
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Placement is refused, by returning null, unless the block above is inside the world and
        // could be replaced in this placement context. This leaves room for the upper half.
        return ctx.m_8083_().m_123342_() < ctx.m_43725_().m_151558_() - 1
                && ctx.m_43725_().m_8055_(ctx.m_8083_().m_7494_()).m_60629_(ctx) ?
                this.m_49966_() : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Writes the upper half one block up with flag 3, which is update neighbours | update
        // clients: the same bits as the 35 below without drop suppression. For example, a cage
        // placed at y 64 fills y 64 and y 65. m_5573_ has already refused placement when that
        // block could not be replaced.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // --- AlviDor crime hook: breaking the cage ---
        // The "prisoner inside" flag is resolved from the lower half before anything is removed.
        if (level instanceof ServerLevel server
                && player instanceof ServerPlayer sp
                && !sp.m_7500_()) {
            // The prisoner state is read from the lower half even when the upper half was clicked,
            // but the crime report gets the clicked position pos.
            BlockPos lp = state.m_61143_(HALF) == DoubleBlockHalf.UPPER
                    ? pos.m_7495_() : pos;
            boolean occupied = level.m_7702_(lp) instanceof CageBlockEntity cbe
                    && cbe.prisoner() != null;
            CrimeHandler.reportCageBreak(server, sp, pos, occupied);
        }
        // Standard "destroying one half removes the other" logic.
        if (!level.f_46443_ && state.m_61143_(HALF) == DoubleBlockHalf.UPPER &&
                level.m_8055_(pos.m_7495_()).m_60713_(this)) {
            // Breaking the upper half destroys the lower half through m_46953_, with drops on
            // unless player.m_7500_() is true, because only the lower half yields the cage item in
            // m_49635_.
            level.m_46953_(pos.m_7495_(), !player.m_7500_(), player);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // When one half is removed by any means, remove the other too —
        // otherwise we end up with orphaned halves in the world.
        if (!level.f_46443_ && !newState.m_60713_(this)) {
            // From the lower half the partner is one block up; from the upper half it is one block
            // down.
            BlockPos otherPos = state.m_61143_(HALF) == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_();
            BlockState otherState = level.m_8055_(otherPos);
            // The neighbour must be this block with the opposite half, so a neighbouring cage
            // whose half matches this one is left alone.
            if (otherState.m_60713_(this)
                    && otherState.m_61143_(HALF) != state.m_61143_(HALF)) {
                // 35 = update neighbours | update clients | suppress drops.
                level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 35);
            }
        }
        // The superclass removes the block entity when the block changes.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Each cage yields one item: the lower half returns it and the upper half returns nothing,
        // whichever half the player broke.
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            return List.of(new ItemStack(KenshiItems.CAGE.get()));
        }
        return List.of();
    }
}
