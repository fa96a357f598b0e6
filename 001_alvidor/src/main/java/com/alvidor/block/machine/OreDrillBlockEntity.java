package com.alvidor.block.machine;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Producing half of the ore drill: 30% of cycles yield nothing, the rest one of four weighted
 * drops, rarer ones last.
 */
public class OreDrillBlockEntity extends AbstractMachineBlockEntity {

    /** ~20 s at 20 t/s. */
    private static final int CYCLE_TICKS = 400;

    public OreDrillBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.ORE_DRILL.get(), pos, state);
    }

    /**
     * At Labouring 100, the 400-tick base drops to 100 ticks, about 5 s.
     */
    @Override protected int cycleTicks() { return CYCLE_TICKS; }

    @Override
    protected ItemStack rollOutput(RandomSource random) {
        float r = random.m_188501_();
        // One draw picks the band: 30% nothing, 35% the first drop, 22% the second, 9% the third
        // and 4% the last. A second draw sets the count.
        if (r < 0.30f) return ItemStack.f_41583_;   // nothing this cycle
        if (r < 0.65f) return new ItemStack(Items.f_42413_, 1 + random.m_188503_(2)); // 1–2
        if (r < 0.87f) return new ItemStack(Items.f_151050_, 1);
        if (r < 0.96f) return new ItemStack(Items.f_151051_, 1);
        return new ItemStack(Items.f_151053_, 1);
    }
}
