package com.alvidor.block.machine;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** The quarry's output — the first drop is near-constant, the three last ones rare. One ~20 s cycle per batch. */
public class QuarryBlockEntity extends AbstractMachineBlockEntity {

    private static final int CYCLE_TICKS = 400; // ~20 s per cycle at 20 t/s

    public QuarryBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.QUARRY.get(), pos, state);
    }

    @Override protected int cycleTicks() { return CYCLE_TICKS; }

    @Override
    protected ItemStack rollOutput(RandomSource random) {
        float r = random.m_188501_();
        // One draw picks the band: 70% the first drop at 1–3, 20% the second at 1–2, and 10% a
        // rare drop.
        if (r < 0.70f) return new ItemStack(Items.f_42594_, 1 + random.m_188503_(3)); // 1–3
        if (r < 0.90f) return new ItemStack(Items.f_41832_, 1 + random.m_188503_(2)); // 1–2
        // A separate draw splits the rare 10% evenly, about 3.3% each. Every quarry cycle yields
        // something.
        return new ItemStack(switch (random.m_188503_(3)) {                            // a rare drop, one of three
            case 0 -> Items.f_42170_;
            case 1 -> Items.f_42064_;
            default -> Items.f_41958_;
        });
    }
}
