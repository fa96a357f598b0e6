package com.alvidor.block.cage;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.KenshiLockpickItem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * One prisoner-rig block family (cage / spiked cage / cannibal cage / prisoner
 * pole / prisoner stocks), chosen by {@link #kind}.
 *
 * <p><b>Two-block.</b> Every rig is two blocks tall ({@link #HALF}). The LOWER half
 * carries the block entity and renders the animated model; the UPPER half is
 * invisible. Clicking either half works on the LOWER block's entity.
 */
public class CageBlock extends BaseEntityBlock {

    public enum Kind {
        CAGE("cage_prisoner"),
        SPIKED("cage_spiked"),
        CANNIBAL("cage_cannibal"),
        /** Open prisoner pole — no walls. */
        POLE("prisoner_pole"),
        /** Open prisoner stocks — no walls. */
        STOCKS("prisoner_stocks");

        public final String rig;
        Kind(String rig) { this.rig = rig; }
        /** Closed cages have walls; poles and stocks are open. */
        public boolean walled() { return this == CAGE || this == SPIKED || this == CANNIBAL; }
    }

    /** Lower half = block entity + visible model; upper half = invisible shell. */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    // ===== shapes — POLE/STOCKS are open rigs, the cages are walled pens closed on top =====
    private static final VoxelShape WALLS = Shapes.m_83113_(
            Shapes.m_83144_(), Block.m_49796_(1.5, 0, 1.5, 14.5, 16, 14.5), BooleanOp.f_82685_);
    private static final VoxelShape WALLS_TOP = Shapes.m_83110_(WALLS,
            Block.m_49796_(0, 14, 0, 16, 16, 16)); // the walled pen closes the top course
    private static final VoxelShape FRAME = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 3, 16, 3), Block.m_49796_(13, 0, 0, 16, 16, 3),
            Block.m_49796_(0, 0, 13, 3, 16, 16), Block.m_49796_(13, 0, 13, 16, 16, 16));
    private static final VoxelShape FRAME_TOP = Shapes.m_83110_(FRAME,
            Block.m_49796_(0, 14, 0, 16, 16, 16)); // the frame posts carry a cross-top
    // POLE: a slim full-height mast.
    private static final VoxelShape POLE_SHAPE = Block.m_49796_(6, 0, 6, 10, 16, 10);
    // STOCKS: two side posts.
    private static final VoxelShape STOCKS_SHAPE = Shapes.m_83110_(
            Block.m_49796_(0, 0, 7, 2, 16, 9),    // near post
            Block.m_49796_(14, 0, 7, 16, 16, 9)); // far post
    /**
     * The upper stocks half adds a board spanning x 0–16, z 7–9, from the floor up to 12/16,
     * between the two posts.
     */
    private static final VoxelShape STOCKS_TOP = Shapes.m_83110_(STOCKS_SHAPE,
            Block.m_49796_(0, 0, 7, 16, 12, 9));  // the board joining the posts

    public final Kind kind;

    /**
     * Defaults to CAGE when no kind is given.
     */
    public CageBlock(Properties props) { this(Kind.CAGE, props); }

    public CageBlock(Kind kind, Properties props) {
        super(props);
        this.kind = kind;
        // Default state is LOWER, so the state returned for placement is always the lower half;
        // the upper half is only created in m_6402_.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HALF);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        boolean up = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        return switch (kind) {
            case POLE -> POLE_SHAPE;             // the same mast on either half
            case STOCKS -> up ? STOCKS_TOP : STOCKS_SHAPE;
            // CAGE, SPIKED and CANNIBAL share the frame outline; their collision uses the wall
            // shapes instead.
            default -> up ? FRAME_TOP : FRAME;
        };
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (!kind.walled()) return m_5940_(state, level, pos, ctx); // open rigs collide with their outline
        return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? WALLS_TOP : WALLS;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, which is why every interaction resolves to the
        // lower position.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new CageBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for the upper half, so serverTick runs once per rig.
        if (level.f_46443_ || state.m_61143_(HALF) != DoubleBlockHalf.LOWER) return null;
        return m_152132_(type, KenshiBlockEntities.CAGE.get(),
                (l, pos, st, be) -> be.serverTick());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; all state changes happen on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Work on the LOWER (BE-bearing) block regardless of which half was clicked.
        BlockPos lower = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // PASS when the lower position holds no cage entity, for example a half left without its
        // partner.
        if (!(level.m_7702_(lower) instanceof CageBlockEntity be)) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        // A key toggles the lock: on an unlocked rig it locks with that key, on a locked one it
        // tries to unlock. Either way the click ends here and never reaches imprison or release.
        if (held.m_41720_() instanceof KenshiKeyItem) {
            if (be.isLocked()) {
                if (be.tryUnlock(held)) {
                    player.m_5661_(Component.m_237115_("alvidor.msg.cage.unlocked"), true);
                    level.m_5594_(null, lower, SoundEvents.f_11748_, SoundSource.BLOCKS, 1f, 1.3f);
                } else {
                    player.m_5661_(Component.m_237115_("alvidor.msg.lock.wrong_key"), true);
                }
            } else {
                be.lockWith(held);
                player.m_5661_(Component.m_237115_("alvidor.msg.cage.locked"), true);
                level.m_5594_(null, lower, SoundEvents.f_11748_, SoundSource.BLOCKS, 1f, 1.5f);
            }
            return InteractionResult.CONSUME;
        }
        if (held.m_41720_() instanceof KenshiLockpickItem) {
            if (!be.isLocked()) {
                player.m_5661_(Component.m_237115_("alvidor.msg.cage.not_locked"), true);
                return InteractionResult.CONSUME;
            }
            // a locked cage falls through to the normal handling below
        }
        KenshiMobBase body = com.alvidor.carry.CarrySystem.carried(player);
        if (body != null) {
            // Occupancy is checked before the carry is cleared, so a rejected attempt leaves the
            // body still carried. The lock is not checked on this path.
            if (be.isOccupied()) {
                player.m_5661_(Component.m_237115_("alvidor.msg.cage.occupied"), true);
                return InteractionResult.CONSUME;
            }
            com.alvidor.carry.CarrySystem.clear(body);
            if (!be.imprison(body, player)) {
                player.m_5661_(Component.m_237115_("alvidor.msg.cage.occupied"), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237110_("alvidor.msg.cage.imprisoned", body.m_7755_()), true);
            level.m_5594_(null, lower, SoundEvents.f_12055_, SoundSource.BLOCKS, 1f, 0.8f);
            return InteractionResult.CONSUME;
        }
        // A player carrying another player: drop the carried player into the cage.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            net.minecraft.server.level.ServerPlayer captive = com.alvidor.carry.CarrySystem.carriedByPlayer(sp);
            if (captive != null) {
                if (be.isOccupied()) {
                    player.m_5661_(Component.m_237115_("alvidor.msg.cage.occupied"), true);
                    return InteractionResult.CONSUME;
                }
                com.alvidor.carry.CarrySystem.dropCarriedPlayer(sp);
                if (!be.imprison(captive, player)) {
                    player.m_5661_(Component.m_237115_("alvidor.msg.cage.occupied"), true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(Component.m_237110_("alvidor.msg.cage.imprisoned", captive.m_7755_()), true);
                level.m_5594_(null, lower, SoundEvents.f_12055_, SoundSource.BLOCKS, 1f, 0.8f);
                return InteractionResult.CONSUME;
            }
        }
        // The captor of the prisoner gets the captivity dialog instead of releasing.
        LivingEntity pris = be.prisoner();
        // The captor check comes before the lock check, so the captor gets the dialog even on a
        // locked rig.
        if (pris != null && player instanceof net.minecraft.server.level.ServerPlayer holder
                && com.alvidor.captivity.Captivity.holds(holder, pris.m_20148_())) {
            com.alvidor.captivity.CaptivityPacket.send(holder, pris.m_20148_(), true);
            return InteractionResult.CONSUME;
        }
        // Release an occupant — only if the lock is off, and unless an escape offer handles it.
        if (pris != null) {
            if (be.isLocked()) {
                player.m_5661_(Component.m_237115_("alvidor.msg.cage.need_key"), true);
                return InteractionResult.CONSUME;
            }
            // If the escape offer takes the interaction, nothing is released here.
            if (player instanceof net.minecraft.server.level.ServerPlayer savior
                    && com.alvidor.captivity.SlaveEscape.offer(savior, be, pris)) {
                return InteractionResult.CONSUME;
            }
            be.release(player);
            player.m_5661_(Component.m_237115_("alvidor.msg.cage.released"), true);
            level.m_5594_(null, lower, SoundEvents.f_12056_, SoundSource.BLOCKS, 1f, 0.9f);
        }
        // CONSUME even on an empty rig, so the click does nothing else.
        return InteractionResult.CONSUME;
    }

    /**
     * Left-clicking an unlocked, occupied rig releases the prisoner, unless an
     * escape offer handles it.
     */
    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        // Left-click is silent: a locked or empty rig gives no message.
        if (level.f_46443_) return;
        BlockPos lower = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        if (!(level.m_7702_(lower) instanceof CageBlockEntity be)) return;
        if (be.isLocked()) return;
        if (be.prisoner() == null) return;
        if (player instanceof net.minecraft.server.level.ServerPlayer savior
                && com.alvidor.captivity.SlaveEscape.offer(savior, be, be.prisoner())) return;
        be.release(player);
        level.m_5594_(null, lower, SoundEvents.f_12056_, SoundSource.BLOCKS, 1f, 0.9f);
    }

    // ===== two-block placement =====

    @Override @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        // Placement is refused (null) unless the block above is inside the world and can be
        // replaced in this context, so the upper half always has room.
        return pos.m_123342_() < ctx.m_43725_().m_151558_() - 1
                && ctx.m_43725_().m_8055_(pos.m_7494_()).m_60629_(ctx) ? this.m_49966_() : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    // ===== paired half lifecycle =====

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // A survival player breaking a rig is reported as a crime, noting whether it held a prisoner.
        if (level instanceof ServerLevel sl && player instanceof net.minecraft.server.level.ServerPlayer sp
                && !sp.m_7500_()) {
            BlockPos lower = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
            boolean occupied = (level.m_7702_(lower)
                    instanceof CageBlockEntity cbe) && cbe.prisoner() != null;
            // The crime report gets the clicked position, which may be the upper half; only the
            // occupied check uses the lower one.
            com.alvidor.crime.CrimeHandler.reportCageBreak(sl, sp, pos, occupied);
        }
        // Breaking the upper half destroys the lower half explicitly, because only the lower half
        // drops the item. A creative player gets no drop.
        if (!level.f_46443_ && state.m_61143_(HALF) == DoubleBlockHalf.UPPER
                && level.m_8055_(pos.m_7495_()).m_60713_(this)) {
            level.m_46953_(pos.m_7495_(), !player.m_7500_(), player);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only runs when the block is really replaced by something else, not on a state change
        // within this block.
        if (!level.f_46443_ && !newState.m_60713_(this)) {
            BlockPos other = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
            BlockState os = level.m_8055_(other);
            // The partner is touched only if it is this block with the opposite half, so a stray
            // same-half neighbour is left alone.
            if (os.m_60713_(this) && os.m_61143_(HALF) != state.m_61143_(HALF)) {
                if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
                    level.m_46961_(other, true); // the lower half drops with its upper
                } else {
                    // When the lower half goes, the upper is simply cleared to air; it has no drop
                    // of its own anyway.
                    level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    /**
     * Exactly one item per rig: the lower half returns it, the upper half returns an empty list.
     */
    @Override
    public java.util.List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // One item per rig — only the lower half drops it.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? java.util.List.of(new ItemStack(this)) : java.util.List.of();
    }
}
