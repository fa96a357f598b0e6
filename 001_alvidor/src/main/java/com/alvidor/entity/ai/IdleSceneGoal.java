package com.alvidor.entity.ai;

import com.alvidor.client.anim.IdleVariants;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Spontaneous idle scene: the mob looks around / sits / thinks on its own when nothing is happening
 * (no target, dialog, alarm, warning or arrest, not asleep, not riding, standing still).
 * Rarity comes from a cooldown (MIN_–MAX_COOLDOWN ticks), not from a per-tick chance.
 * While the scene plays, the position is held.
 */
public class IdleSceneGoal extends Goal {

    /** min/max разрыв между беспричинными сценками, в тиках (30–90 с @20TPS). */
    private static final int MIN_COOLDOWN = 600;
    /**
     * Example: the gap lies between 600 and 1800 ticks, which is 30 to 90 seconds at 20 ticks per
     * second.
     */
    private static final int MAX_COOLDOWN = 1800;

    private final KenshiMobBase mob;
    /** -1 → самостоятельный idle (по cooldown); ≥0 → forced вариант (debug/тест). */
    private final int forced;
    private boolean forcedUsed;
    private int cooldown = MIN_COOLDOWN;   // initial — first rare scene also after ~half a minute
    private int ticksLeft;

    /** Самостоятельный idle. */
    public IdleSceneGoal(KenshiMobBase mob) { this(mob, -1); }

    /** С готовым вариантом index — сработает ОДИН раз (для теста/демо). */
    public IdleSceneGoal(KenshiMobBase mob, int forcedIndex) {
        this.mob = mob;
        this.forced = forcedIndex;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel)) return false;
        if (mob.isDown() || mob.isCrawling())      return false;
        if (mob.m_5448_() != null)                 return false;   // сцена — не посреди замеса
        if (mob.isInDialog() || mob.isEngaged() || mob.isAlarmed()) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0)       return false;
        if (mob.isAsleep() || mob.m_5803_() || mob.m_20159_())      return false;
        if (mob.m_20184_().m_165925_() > 1.0e-3)   return false;   // покой

        // A forced variant skips the cooldown and starts only once. After that this goal never
        // starts again.
        if (forced >= 0) return !forcedUsed;                       // forced — один раз
        // The counter only moves on calls where every idle condition above holds, so a busy mob
        // does not count down.
        if (--cooldown > 0) return false;
        // The next gap is rolled before checking for variants, so with none available the mob
        // still waits a full gap.
        cooldown = MIN_COOLDOWN + mob.m_217043_().m_188503_(MAX_COOLDOWN - MIN_COOLDOWN);
        return IdleVariants.count() > 0;
    }

    @Override
    public boolean m_8045_() {
        return ticksLeft > 0 && mob.m_5448_() == null && !mob.isDown() && !mob.isAlarmed();
    }

    @Override
    public void m_8056_() {
        int idx = forced >= 0 ? forced : IdleVariants.roll(mob.m_217043_());
        // With a negative roll nothing is set and ticksLeft stays 0, so the continue check ends
        // the goal at once.
        if (idx < 0) return;
        if (forced >= 0) forcedUsed = true;
        this.ticksLeft = IdleVariants.ticks(idx);
        mob.setIdleScene(idx);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        --ticksLeft;
        // Holding every tick stops the mob from gliding on toward an earlier move target during
        // the scene.
        mob.locomotion.hold();   // в сцене стоим, не скользим к старой цели
    }

    @Override
    public void m_8041_() {
        ticksLeft = 0;
        mob.setIdleScene(-1);
    }
}
