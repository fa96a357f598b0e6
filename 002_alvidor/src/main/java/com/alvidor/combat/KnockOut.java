package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.skills.SkillXpHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/** Going down and waking from a knockout: nearby mobs stop targeting the character. */
public final class KnockOut {
    /**
     * The box grows by this amount in every direction around the entity's bounding box.
     */
    private static final double AGGRO_DROP_RADIUS = 32.0;

    private KnockOut() {}

    /** The character just went down. Anything that was chasing him stops. */
    public static void onDown(LivingEntity entity) {
        dropAggroOn(entity);
    }

    /** The character wakes up playing dead. */
    public static void onWake(LivingEntity entity, LimbHealthData limbs) {
        // Playing dead is set before aggro is dropped.
        limbs.setPlayingDead(true);
        SkillXpHandler.onKoRecovery(entity);
        dropAggroOn(entity);
    }

    private static void dropAggroOn(LivingEntity entity) {
        AABB area = entity.m_20191_().m_82400_(AGGRO_DROP_RADIUS);
        // Every mob in range that targets this entity drops its target.
        entity.m_9236_().m_6443_(Mob.class, area,
            m -> m.m_5448_() == entity).forEach(m -> m.m_6710_(null));
    }
}
