package com.alvidor.mob.combat;

import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Задержка реакции моба перед ударом: новичок мнется дольше мастера.
 */
public final class Reaction {
    private Reaction() {}

    /** Задержка новичка, тиков (~0,45 с). */
    static final int ROOKIE = 9;
    /** Задержка мастера, тиков (~0,15 с). */
    static final int MASTER = 3;
    /** Задержка неуклюжего моба, тиков. */
    static final float CLUMSY = 14f;

    /** Задержка реакции, тиков. */
    public static int ticks(LivingEntity attacker, KenshiSkill kind) {
        int level = EntitySkills.get(attacker, kind);
        // навык в долях от 100
        float skill = Mth.m_14036_(level / 100f, 0f, 1f);
        int ticks = Math.round(CombatSense.blend(CombatSense.sharpness(level),
                CLUMSY, Mth.m_14179_(skill, (float) ROOKIE, (float) MASTER)));
        return ticks;
    }

    /**
     * Задержка плюс случайная добавка 0..2 тика.
     */
    public static int jittered(LivingEntity attacker, KenshiSkill kind) {
        return ticks(attacker, kind) + attacker.m_217043_().m_188503_(3);
    }
}
