/*
 * Chooses which part animator drives a living entity on the client. onClientInit registers a
 * PlayerPartAnimator and creates the shared race and mob animators. animatorFor then resolves a
 * player through PlayerModelRaceRegistry, a KenshiMobBase through its race profile, and any other
 * entity through its type in ENTITY_ANIMATORS. Before onClientInit runs, profile lookups return
 * null.
 */
package com.alvidor.client.animation;

import com.alvidor.client.animation.entity.KenshiMobPartAnimator;
import com.alvidor.client.animation.entity.KenshiRacePartAnimator;
import com.alvidor.client.animation.entity.LivingEntityPartAnimator;
import com.alvidor.client.animation.entity.PlayerPartAnimator;
import com.alvidor.client.animation.util.data.LivingEntityAnimatorRegistry;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class KenshiAnimations {

    public static final String MOD_ID = "alvidor";

    /** Map EntityType -> part animator */
    public static final LivingEntityAnimatorRegistry ENTITY_ANIMATORS = new LivingEntityAnimatorRegistry();

    /**
     * One shared instance serves every entity whose profile resolves to it; only onClientInit
     * assigns these fields.
     */
    private static KenshiRacePartAnimator RACE_ANIM;
    private static KenshiMobPartAnimator MOB_ANIM;

    /**
     * Call this ONCE during client initialization.
     */
    public static void onClientInit() {
        ENTITY_ANIMATORS.register(EntityType.f_20532_,
                new PlayerPartAnimator());

        RACE_ANIM = new KenshiRacePartAnimator();
        MOB_ANIM = new KenshiMobPartAnimator();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static LivingEntityPartAnimator<?, ?> animatorFor(LivingEntity livingEntity) {
        if (livingEntity instanceof AbstractClientPlayer player) {
            // A player with a recorded race is animated like a race mob; without one, it falls
            // back to the registered player animator, or null.
            KenshiRace race = PlayerModelRaceRegistry.get(player.m_20148_());
            if (race != null) return forProfile(race.profile());
            return ENTITY_ANIMATORS.contains(EntityType.f_20532_)
                    ? (LivingEntityPartAnimator) ENTITY_ANIMATORS.get(EntityType.f_20532_)
                    : null;
        } else if (livingEntity instanceof KenshiMobBase mob) {
            return forProfile(mob.raceProfile());
        }

        EntityType type = livingEntity.m_6095_();
        return ENTITY_ANIMATORS.contains(type) ? (LivingEntityPartAnimator) ENTITY_ANIMATORS.get(type) : null;
    }

    private static LivingEntityPartAnimator<?, ?> forProfile(RaceProfile profile) {
        // A profile using the player rig gets the race animator, whose rest poses follow the
        // vanilla player layout; others get the mob animator.
        return profile.usesPlayerRig() ? RACE_ANIM : MOB_ANIM;
    }
}
