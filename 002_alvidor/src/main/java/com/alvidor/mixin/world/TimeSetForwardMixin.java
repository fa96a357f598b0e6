package com.alvidor.mixin.world;

import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * {@code /time set} двигает время только вперёд: значение 0..23999 понимается как время суток —
 * этот момент сегодня, а если он уже прошёл, то завтра. Прочие значения ставятся как есть.
 */
@Mixin(TimeCommand.class)
public abstract class TimeSetForwardMixin {

    /**
     * The redirect replaces the setDayTime call in setTime with m_8615_ and the forward-adjusted
     * value.
     */
    @Redirect(method = "setTime",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;setDayTime(J)V"))
    private static void alvidor$forward(ServerLevel level, long time) {
        level.m_8615_(forward(level.m_46468_(), time));
    }

    private static long forward(long now, long time) {
        if (time < 0 || time >= 24000) return time; // вне суток — без изменений
        // Example: now 30000, time 1000 gives 24000 + 1000 = 25000, which is earlier than now, so
        // the result is 49000. floorDiv keeps a negative now on its own day.
        long at = Math.floorDiv(now, 24000L) * 24000L + time;
        // A target equal to now counts as not yet passed and is kept.
        return at < now ? at + 24000L : at;
    }
}
