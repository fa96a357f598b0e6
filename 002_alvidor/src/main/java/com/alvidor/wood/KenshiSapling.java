/*
 * Sapling block whose grower always targets the configured feature "alvidor:tree_" + id for its
 * kind. Dustwood and ashwood saplings accept more ground than the default: any state in tag
 * f_13029_ or of block f_49994_. Every other case is left to the superclass.
 */
package com.alvidor.wood;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.AbstractTreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class KenshiSapling extends SaplingBlock {
    private final KWood wood;

    public KenshiSapling(KWood wood, BlockBehaviour.Properties props) {
        // The grower is built before the field is set, so it takes the kind as an argument instead
        // of reading this.wood.
        super(new Grower(wood), props);
        this.wood = wood;
    }

    /**
     * Only DUSTWOOD and ASHWOOD get the extra ground; IRONWOOD and COPPERWOOD rely only on the
     * superclass test.
     */
    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        if ((wood == KWood.DUSTWOOD || wood == KWood.ASHWOOD)
                && (state.m_204336_(BlockTags.f_13029_) || state.m_60713_(Blocks.f_49994_))) {
            return true;
        }
        return super.m_6266_(state, level, pos);
    }

    /**
     * Always returns the same key, "alvidor:tree_" + id (for example
     * "alvidor:tree_ironwood"), whatever the random source or the big flag. A feature with
     * that name must exist.
     */
    static final class Grower extends AbstractTreeGrower {
        /**
         * Built once per grower, so each sapling reuses one key.
         */
        private final ResourceKey<ConfiguredFeature<?, ?>> key;
        Grower(KWood wood) {
            this.key = ResourceKey.m_135785_(Registries.f_256911_,
                    new ResourceLocation("alvidor", "tree_" + wood.id));
        }
        @Override
        protected @Nullable ResourceKey<ConfiguredFeature<?, ?>> m_213888_(RandomSource r, boolean big) {
            return key;
        }
    }
}
