package com.alvidor.ruin;

import com.alvidor.city.CityData;
import com.alvidor.production.KMaterial;
import com.alvidor.territory.ForeignGround;
import com.alvidor.territory.RepairCost;
import com.alvidor.territory.Territories;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The placeholder left where a building block was ruined: never rendered, no
 * collision, and its outline only appears to a player holding the building
 * material (or on a client with {@link #clientShowAll} set).
 *
 * <p>Right-clicking it with the building material restores the original block
 * for the material cost (creative pays nothing), but only where the player is
 * allowed to modify the territory.
 */
public class PhantomBlock extends BaseEntityBlock {

    public PhantomBlock(BlockBehaviour.Properties props) { super(props); }

    /** Client-side switch: when set, every phantom shows its outline to the local player. */
    public static volatile boolean clientShowAll = false;

    /** The one ruin material — a stack of this repairs a ruined building. */
    public static Item material() { return KMaterial.BUILDING_MATERIALS.item(); }

    /** Whether the phantom's outline is shown in this context. */
    public static boolean shown(CollisionContext ctx) {
        // The held-material check comes first. The show-all switch only counts for a player whose
        // level is client-side, so it never widens the outline on the server.
        if (ctx.m_7142_(material())) return true;
        return clientShowAll && ctx instanceof EntityCollisionContext ec
                && ec.m_193113_() instanceof net.minecraft.world.entity.player.Player p
                && p.m_9236_().m_5776_();
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new PhantomBlockEntity(pos, state); }

    // Tell the city a phantom is gone when this block is replaced by something else.
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Swapping one phantom for another is not a removal, so the city count only drops when the
        // new state is some other block. Only server levels where territories apply keep this
        // count.
        if (!newState.m_60713_(this) && level instanceof ServerLevel sl && Territories.territoriesApply(sl)) {
            CityData.get(sl).phantomDelta(pos, -1);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

    /** A full-block outline only when {@link #shown}; otherwise nothing to target. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An empty outline leaves nothing to aim at, so the block can't be clicked or mined
        // without the material in hand.
        return shown(ctx) ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /**
     * It never collides, whatever the context.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    /**
     * Every other shape is empty too, so nothing treats it as solid.
     */
    @Override public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83040_(); }
    @Override public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.m_83040_(); }

    @Override public boolean m_7420_(BlockState s, BlockGetter l, BlockPos p) { return true; }
    @Override public float m_7749_(BlockState s, BlockGetter l, BlockPos p) { return 1f; } // no shading
    @Override public boolean m_5946_(BlockState state, Fluid fluid) { return false; }       // fluids can't replace it

    /** Only a player allowed to build here may place a block over a phantom. */
    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) {
        net.minecraft.world.entity.player.Player p = ctx.m_43723_();
        if (p == null) return false; // non-player placement stays blocked
        if (p.m_7500_()) return true; // creative always may
        // On the server the territory rules decide. On a client the foreign-ground check is used
        // instead.
        return ctx.m_43725_() instanceof ServerLevel sl
                ? Territories.canModify(sl, p, ctx.m_8083_())
                : !ForeignGround.isForeign(p); // client-side stand-in for the territory check
    }

    /** Mobs path straight through it. */
    @Override public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return true; }

    /** Explosions neither drop nor remove it. */
    @Override public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return false; }
    /**
     * Left empty on purpose: a blast leaves the block and its entity in place, so the ruin stays
     * repairable.
     */
    @Override public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {}

    /** Breaks instantly for creative players and for players who may modify here; otherwise unbreakable. */
    @Override
    public float m_5880_(BlockState state, net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
        // Zero progress per tick means mining never finishes.
        if (player.m_7500_()) return 1f;
        boolean mine = level instanceof ServerLevel sl
                ? Territories.canModify(sl, player, pos) : !ForeignGround.isForeign(player);
        return mine ? 1f : 0f;
    }

    /** Right-click with the building material repairs the ruin in place. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Returning PASS lets other interactions run when the hand holds something else.
        if (!held.m_150930_(material())) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS; // client: optimistic swing, server decides

        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // CONSUME marks a completed repair. FAIL ends the interaction without falling through.
        return repairByPlayer(sp, pos, held) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Validate, then restore the original block and take the material.
     * Returns whether a repair happened.
     */
    static boolean repairByPlayer(ServerPlayer sp, BlockPos pos, ItemStack held) {
        ServerLevel level = sp.m_284548_();

        // The checks run in a fixed order: permission, then record, then cost, then occupancy.
        // Nothing is spent until the restore has succeeded.
        if (!Territories.canModify(level, sp, pos)) {
            sp.m_5661_(Component.m_237115_("alvidor.msg.ruin.not_yours"), true);
            return false;
        }

        BlockState original = Ruin.originalAt(level, pos);
        // This fails without a message to the player.
        if (original == null) return false; // nothing recorded to restore

        // The cost depends on the original block. With a cost of zero the stack is never shrunk.
        int need = sp.m_7500_() ? 0 : RepairCost.of(original); // creative = free
        // Only the held stack counts, not the rest of the inventory.
        if (held.m_41613_() < need) {
            sp.m_5661_(Component.m_237110_("alvidor.msg.ruin.need_material", need), true);
            return false;
        }

        if (Ruin.occupied(level, pos)) {
            sp.m_5661_(Component.m_237115_("alvidor.msg.ruin.occupied"), true);
            return false;
        }

        // A failed restore returns before any material is taken.
        if (!Ruin.restore(level, pos)) return false;

        if (need > 0) held.m_41774_(need);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }
}
