/*
 * Replaces the whole FireBlock tick with logic that only ages or removes the fire block at its own
 * position and never touches neighbouring blocks. The tick is always rescheduled first, then the
 * method returns early on a game rule check, a m_60710_ check, or a fire source below. Otherwise
 * the fire's age either rises or the block is removed.
 */
package com.alvidor.mixin.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Заменяет тик огня: огонь стареет и гаснет (в том числе от дождя), но не распространяется
 * на соседние блоки. Над источником огня горит вечно, на 15-м возрасте гаснет.
 */
@Mixin(FireBlock.class)
public abstract class FireNoBurnMixin {

    /**
     * Used only in the removal chance, together with level.m_46471_().
     */
    @Shadow protected abstract boolean m_53428_(Level level, BlockPos pos);

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void alvidor$burnOnly(BlockState state, ServerLevel level, BlockPos pos,
            RandomSource random, CallbackInfo ci) {
        // Cancelling first means none of the vanilla tick body runs for any fire block.
        ci.cancel();

        // Rescheduled before any return, with a delay of 30 to 39 ticks, so even fire that is
        // removed below has queued its next tick.
        level.m_186460_(pos, (Block) (Object) this, 30 + random.m_188503_(10));
        // With game rule f_46131_ off, the fire stays exactly as it is apart from the rescheduled
        // tick.
        if (!level.m_46469_().m_46207_(GameRules.f_46131_)) return;

        // When m_60710_ fails for this state, the block is removed at once.
        if (!state.m_60710_(level, pos)) {
            level.m_7471_(pos, false);
            return;
        }

        // A block below whose isFireSource returns true for UP keeps the fire unchanged, so its
        // age never grows there.
        if (level.m_8055_(pos.m_7495_()).isFireSource(level, pos, Direction.UP)) {
            return;
        }

        int age = state.m_61143_(FireBlock.f_53408_);
        // Below age 15, the block is removed only if m_46471_ and m_53428_ are both true and the
        // random roll succeeds; at age 10 the chance is 0.2 + 10 × 0.03 = 0.5.
        if (age < 15 && (!level.m_46471_() || !m_53428_(level, pos)
                || !(random.m_188501_() < 0.2F + age * 0.03F))) {
            // Age rises by 0 or 1 and is capped at 15; flag value 4 is passed to m_7731_.
            level.m_7731_(pos, state.m_61124_(FireBlock.f_53408_, Math.min(15, age + random.m_188503_(2))), 4);
            return;
        }

        // Reached at age 15 unconditionally, or below 15 after a successful removal roll.
        level.m_7471_(pos, false);
    }
}
