package com.alvidor.entity;

import com.alvidor.talk.TalkHooks;

/**
 * Боевые триггеры реплик: вызывают TalkHooks при входе в бой, во время боя и при
 * потере крови.
 */
public final class MobSpeechTriggers {
    private MobSpeechTriggers() {}

    /** Реплика при обнажении оружия или во время боя; при потере крови — реплика боли. */
    public static void combat(KenshiMobBase mob, boolean wasDraw, boolean shouldDraw,
            boolean hasTarget, boolean isLowBlood, float blood, float prevBlood) {
        // Drawing a weapon takes precedence over the per-tick combat line on the tick it happens.
        if (!wasDraw && shouldDraw) TalkHooks.combatTick(mob, true);
        else if (hasTarget) TalkHooks.combatTick(mob, false);
        // hurt: кровь упала больше чем на 0.5 с прошлого кадра
        if (blood < prevBlood - 0.5f && mob.m_21225_() != null) {
            float max = mob.getLimbs().getMaxBlood();
            // Passes the blood fraction before the drop, for example 40 of 80 gives 0.5. A max of
            // zero or less gives 1 instead of dividing by zero.
            TalkHooks.onHurt(mob, mob.m_21225_(), max <= 0 ? 1f : prevBlood / max);
        }
    }
}
