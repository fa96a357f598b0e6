package com.alvidor.mob.overmind;

import com.alvidor.AlviDor;
import com.alvidor.mob.MobSystem;
import com.alvidor.mob.WorldSnapshot;

import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Система уровня со своим циклом: {@link #run} зовётся не чаще раза в {@code cycleTicks}, а после
 * сбоя разум на этом уровне выключается до перезапуска.
 */
abstract class LevelOvermind<D extends LevelOvermind.State> implements MobSystem {

    /**
     * Память цикла для одного уровня.
     */
    abstract static class State {
        long nextAt;
        boolean failed;
    }

    /**
     * The map is keyed weakly by level, so a level's state goes away once nothing else refers to
     * that level.
     */
    private final WeakHashMap<Level, D> directors = new WeakHashMap<>();
    private final int cycleTicks;

    LevelOvermind(int cycleTicks) {
        this.cycleTicks = cycleTicks;
    }

    /**
     * Память новому уровню.
     */
    abstract D newState();

    /**
     * Один проход разума.
     */
    abstract void run(ServerLevel level, D state, WorldSnapshot snapshot, long now);

    /**
     * Вызывается каждый тик; собственный ритм задаёт {@code cycleTicks}.
     */
    @Override public final int everyTicks() {
        return 1;
    }

    @Override public final void prepare(WorldSnapshot s) {
    }

    @Override public final void think(WorldSnapshot s, int from, int to, int phase, int every) {
    }

    @Override public final void apply(ServerLevel level, WorldSnapshot s, int phase, int every) {
        // While the switch is off, no state is created and the cycle clock does not move.
        if (!BattleOvermind.ON) return;
        D d = directors.computeIfAbsent(level, l -> newState());
        long now = level.m_46467_();
        // Nothing here clears failed, so after one failure this level stays skipped.
        if (now < d.nextAt || d.failed) return;
        // The next run is counted from the current tick, not the previous deadline, so missed
        // cycles are not caught up. It is set before run so a failing pass still respects the
        // period.
        d.nextAt = now + cycleTicks;
        try {
            run(level, d, s, now);
        } catch (RuntimeException e) {
            d.failed = true;
            AlviDor.LOGGER.error("[overmind] сбой: {}, на этом уровне выключен до перезапуска",
                    name(), e);
        }
    }

    /**
     * Память уровня, если она уже заведена, иначе {@code null}.
     */
    final D state(ServerLevel level) {
        // Unlike apply, this lookup never creates state.
        return directors.get(level);
    }
}
