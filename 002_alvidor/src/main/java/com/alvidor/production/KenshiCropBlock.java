package com.alvidor.production;

import com.alvidor.item.KenshiItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;

/** A crop block whose age range and growth conditions come from its KCrop. */
public class KenshiCropBlock extends CropBlock {
    // The super constructor builds the state definition before `crop` is assigned,
    // so the crop under construction is passed through this thread-local.
    private static final ThreadLocal<KCrop> PENDING = new ThreadLocal<>();
    public final KCrop crop;

    /**
     * The finally clears PENDING even if construction throws, so a later block built on this
     * thread never picks up a stale crop.
     */
    public static KenshiCropBlock create(KCrop crop, BlockBehaviour.Properties props) {
        PENDING.set(crop);
        try { return new KenshiCropBlock(crop, props); } finally { PENDING.remove(); }
    }
    private KenshiCropBlock(KCrop crop, BlockBehaviour.Properties props) {
        super(props);
        this.crop = crop;
    }

    /**
     * The constructor is private and create() is its only caller, so PENDING is always set while
     * the super constructor runs these overrides.
     */
    private KCrop kind() { return crop != null ? crop : PENDING.get(); }

    @Override public IntegerProperty m_7959_() { return kind().age; }
    @Override public int m_7419_() { return kind().maxAge(); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(kind().age); // per-crop age property instead of vanilla's 0-7
    }

    @Override protected ItemLike m_6404_() { return KenshiItems.SEEDS.get(crop).get(); }
    @Override protected int m_7125_(Level level) { return 1; } // bone meal advances one stage

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Multiplying before dividing keeps small ages from rounding to 0: with max age 3 and age
        // 1 this gives 2 + 14 / 3 = 6.
        int h = 2 + 14 * m_52305_(state) / m_7419_();        // grow upward as they age, 2..16
        return Block.m_49796_(0, 0, 0, 16, h, 16);
    }

    /** Vanilla growth roll, gated by an extra chance from the crop's fertility at this spot. */
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // These are the same early exits as the vanilla roll: the area around pos must be loaded
        // and the light reading at least 9.
        if (!level.isAreaLoaded(pos, 1) || level.m_45524_(pos, 0) < 9) return;
        int age = m_52305_(state);
        if (age >= m_7419_()) return;

        BlockState soil = level.m_8055_(pos.m_7495_());
        // Soil without a moisture property is not checked here and can still grow.
        if (soil.m_61138_(FarmBlock.f_53243_) && soil.m_61143_(FarmBlock.f_53243_) == 0) return; // dry farmland doesn't grow
        float speed = CropBlock.m_52272_(this, level, pos);
        // Scaling by maxAge / 7 lets crops with more stages roll more often per stage. For
        // example, fertility 1.0 with max age 3 gives a chance of about 0.43, and any chance of 1
        // or more always passes.
        float chance = crop.fertility(level, pos) * m_7419_() / 7f;
        // Both rolls must pass. The second is 1 in (int)(25 / speed) + 1, so speed 5 gives 1 in 6.
        boolean grow = random.m_188501_() < chance && random.m_188503_((int) (25 / speed) + 1) == 0;
        // The Forge hook can veto or force growth; grow is only its default.
        if (ForgeHooks.onCropsGrowPre(level, pos, state, grow)) {
            level.m_7731_(pos, m_52289_(age + 1), 2);
            ForgeHooks.onCropsGrowPost(level, pos, state);
        }
    }

    /** Empty hand: report growth percentage and growing conditions. */
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held item passes, so bone meal and other items keep their normal use on the crop.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        if (!level.m_5776_()) player.m_5661_(Component.m_237110_("alvidor.crop.status",
                m_52305_(state) * 100 / m_7419_(), crop.describe(level, pos)), true);
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
