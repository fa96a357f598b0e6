/*
 * Spawns blood spray particles on the server when a living entity is hurt or a creeper detonates.
 * Both event handlers feed createBloodParticles, which checks that config is loaded and the damage
 * type is not blacklisted, then picks a colour. The colour comes from the player's race first, or
 * else the first registered blood type whose entity tag matches. The number of sprays comes from
 * the damage divided by woundScale, and each spray is sent to every entry in the server's player
 * list.
 */
package com.alvidor.blood.events;

import com.alvidor.blood.KenshiBlood;
import com.alvidor.blood.client.particle.spray.BloodSprayParticleOptions;
import com.alvidor.blood.config.CommonConfig;
import com.alvidor.blood.model.BloodType;
import com.alvidor.blood.registries.BloodTypeRegistry;
import com.alvidor.blood.utils.BloodUtils;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawns directional blood sprays when an entity takes damage. The number of sprays
 * scales with the damage relative to the entity's chest health, capped at
 * {@link #SPRAY_MAX}.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public class BloodDamageEvents {

    /**
     * Path of the entity tag that marks a type as bloodless; an entity matching that tag produces
     * no particles.
     */
    private static final String doesNotBleed = "does_not_bleed";

    /** Sprays emitted for a hit that removes the full wound reference health. */
    private static final int SPRAY_PER_FULL_WOUND = 16;

    /** Hard cap on sprays emitted by a single hit. */
    private static final int SPRAY_MAX = 10;

    /** Reference health used when the entity has no limb data. */
    private static final float DEFAULT_WOUND_SCALE = 60f;

    @SubscribeEvent
    public static void bloodOnEntityDamage(LivingDamageEvent event) {
        // Particles are only spawned server-side; client levels fail this check and do nothing.
        if (event.getEntity().m_9236_() instanceof ServerLevel serverLevel) {
            createBloodParticles(serverLevel, event.getEntity(),
                    event.getSource().m_269415_(), event.getAmount());
        }
    }

    /**
     * LOWEST priority lets every other detonate handler run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void creeperExplosionEvent(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel serverLevel
                && event.getExplosion().m_253049_() instanceof Creeper creeper) {
            DamageType explosionDamageType = event.getExplosion().m_46077_().m_269415_();
            // The detonation has no real damage amount here, so a fixed 25 is used; a creeper uses
            // the 60 default scale, giving round(25/60*16) = 7 sprays.
            float explosionDamageAmount = 25f;
            createBloodParticles(serverLevel, creeper, explosionDamageType, explosionDamageAmount);
        }
    }

    /** The "full wound" health reference for this entity, for particle-count scaling. */
    private static float woundScale(LivingEntity entity) {
        // Any failure reading limb data falls back to the 60 default rather than aborting the
        // particle effect.
        try {
            if (entity instanceof KenshiMobBase km) {
                // Clamping to at least 1 keeps the later division finite when a chest limb reports
                // zero max HP.
                return Math.max(1f, km.getLimbs().getMaxHp(LimbType.CHEST));
            }
            if (!(entity instanceof Player p)) {
                return DEFAULT_WOUND_SCALE;
            }
            return Math.max(1f, PlayerLimbState.get(p)
                    .getMaxHp(LimbType.CHEST));
        } catch (Exception ignored) { return DEFAULT_WOUND_SCALE; }
    }

    /** A player's per-race blood tint, or null to use the BloodType path/default. */
    private static @Nullable String playerRaceBlood(LivingEntity entity) {
        if (entity instanceof Player p) {
            KenshiRace race = PlayerRaceState.current(p);
            if (race == null) return null; // no race selected -> default blood colour
            return switch (race) {
                case SKELETON, SKELETON_MK2, SOLDIER, SCREAMER -> "#3D2612";
                case HIVE, HIVE_WARRIOR, HIVE_PRINCE -> "#29611F";
                case DEADHIVE -> "#D1CCBD";
                default -> "#7B0505";
            };
        }
        return null;
    }

    private static void createBloodParticles(ServerLevel serverLevel, LivingEntity entity, DamageType damageType, float damageAmount) {
        if (!KenshiBlood.isCommonConfigLoaded) {
            return;
        }
        // Blacklisted damage types are matched by the identifier string of the damage type.
        if (CommonConfig.blackListDamageSources().contains(damageType.f_268677_())) {
            return;
        }

        // player race blood color; overrides BloodType when a race is selected
        String bloodColor = playerRaceBlood(entity);
        // Only non-players, and players without a race, reach this lookup. The first registered
        // blood type whose tag matches wins, so registry order decides between overlapping tags.
        if (bloodColor == null) {
            bloodColor = "#96000F";
            for (BloodType bloodType : BloodTypeRegistry.getBloodTypes()) {
                if (entity.m_6095_().m_204039_(bloodType.entityTag())) {
                    if (bloodType.entityTag().f_203868_().m_135815_().equals(doesNotBleed)) {
                        return;
                    }
                    bloodColor = bloodType.color();
                    break;
                }
            }
        }

        // Multipart entities spray from the hitbox of a randomly chosen part.
        AABB motionBoundingBox = entity.isMultipartEntity() ?
                entity.getParts()[entity.m_217043_().m_188503_(entity.getParts().length)].m_20191_()
                : entity.m_20191_();
        Vec3 center = motionBoundingBox.m_82399_();
        // A damage of Float.MAX_VALUE, and zero or negative damage, produce no sprays.
        if (damageAmount == Float.MAX_VALUE || damageAmount <= 0f) {
            return;
        }

        // wound-scaled spray count
        float fraction = Math.min(1f, damageAmount / woundScale(entity));
        // The count is at least 1 and at most 10. For example, 15 damage against a 60 scale gives
        // 0.25*16 = 4 sprays, 1 damage gives round(0.27) = 0 and is raised to 1, and 60 or more
        // damage gives 16, capped to 10.
        int count = Math.max(1, Math.min(SPRAY_MAX, Math.round(fraction * SPRAY_PER_FULL_WOUND)));
        int velRange = Math.max(3, count); // more sprays -> wider velocity band
        double baseLength = Math.max(motionBoundingBox.m_82362_() * 0.5 - 0.5, 0.0);
        double sprayLength = (motionBoundingBox.m_82362_() + 2.0) / 3.0;
        MinecraftServer server = serverLevel.m_7654_();
        // Each spray gets its own random velocity. The vertical part is always positive, while the
        // horizontal parts get a random sign through applyRandomSign.
        for (int spray = 0; spray < count; spray++) {
            Vec3 velocity = new Vec3(
                    BloodUtils.applyRandomSign(serverLevel.f_46441_.m_216332_(1, velRange) * 0.165f),
                    serverLevel.f_46441_.m_216332_(1, velRange) * 0.165f,
                    BloodUtils.applyRandomSign(serverLevel.f_46441_.m_216332_(1, velRange) * 0.165f)
            );
            // The lambda needs an effectively final copy, because bloodColor may be reassigned
            // above.
            String finalBloodColor = bloodColor;
            // Each spray is sent separately to every entry of the server's player list. It starts
            // half the box's height above the hitbox centre, with a count of 1 and a spread of 0.5
            // on each axis.
            server.m_6846_().m_11314_().forEach(p ->
                    serverLevel.m_8624_(p, new BloodSprayParticleOptions(finalBloodColor, velocity, 1f),
                            true,
                            center.f_82479_,
                            center.f_82480_ + motionBoundingBox.m_82376_() * 0.5,
                            center.f_82481_,
                            1, 0.5, 0.5, 0.5, 0.2));
        }
    }

}
