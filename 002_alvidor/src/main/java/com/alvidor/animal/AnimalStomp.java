package com.alvidor.animal;

import com.alvidor.client.effect.GroundPress;
import com.alvidor.sound.KenshiSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Footfalls of animals tall enough to stomp: a ground-press effect on the
 * client, and on the server a step sound plus, for ordinary steps, a crush of
 * whatever small enough stands under the foot.
 */
public final class AnimalStomp {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private AnimalStomp() {}

    static <T extends Mob & KenshiAnimalEntity> void footfall(T entity, int partIdx) {
        footfall(entity, partIdx, true);
    }

    /** A slam: the footprint lands further out and nothing is crushed. */
    static <T extends Mob & KenshiAnimalEntity> void slam(T entity, int partIdx) {
        footfall(entity, partIdx, false);
    }

    /**
     * Short animals and buried ones make no footfall at all. partIdx indexes rig.parts.
     */
    private static <T extends Mob & KenshiAnimalEntity> void footfall(T entity, int partIdx, boolean crush) {
        KenshiAnimalEntity aEntity = entity;
        AnimalSpecies s = aEntity.species();
        if (!s.stomps() || aEntity.isBuried()) return;
        AnimalRig rig = AnimalRig.get(s.rig);
        AnimalRig.Part part = rig.parts.get(partIdx);
        float ag = aEntity.worldScale();
        float fm = AnimalAnimator.stepReach(rig, null, 1f);
        // A slam lands the footprint at 1.6 times the normal step reach.
        double[] fx = AnimalAnimState.footWorld(entity, rig, part, ag,
                crush ? fm : fm * 1.6f);
        // The footprint sits at the entity's own feet level, not at the foot part's height.
        double fy = entity.m_20186_();
        // Height of the animal at its current scale
        float height = s.adultHeight() * ag / s.scaleMax;

        // Height here is base height times worldScale, so LEVIATHAN at scale 1.5 gives 18. The
        // client only draws the ground press and returns. Sound and damage happen on the server
        // alone, and DistExecutor keeps the client effect class off the server.
        if (entity.m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GroundPress.footfall(entity, fx[0], fy, fx[1], height, s.quakes()));
            return;
        }
        // A voice without a step sound stays mute.
        SoundEvent step = KenshiSounds.animal(s.voice, "step");
        if (step != null) {
            // Height 18 gives 0.4 + 3.24 = 3.64. The 4.0 cap is reached from height 20.
            float vol = Math.min(4.0f, 0.4f + height * 0.18f);
            entity.m_9236_().m_6263_(null, fx[0], fy, fx[1], step,
                    SoundSource.NEUTRAL, vol, entity.m_6100_() * 0.9f);
        }
        // Slams never crush.
        if (crush) crush(entity, fx[0], fy, fx[1], height);
    }

    /** Damages and knocks back every living entity under the footprint that is less
     *  than half the stomper's height, sparing animals of the stomper's own species. */
    private static <T extends Mob & KenshiAnimalEntity> void crush(T self, double x, double y, double z, float height) {
        // Height 18 gives a radius of 2.07.
        double r = 0.45 + height * 0.09;                  // footprint radius
        AABB box = new AABB(x - r, y - 0.5, z - r, x + r, y + 0.6 + height * 0.06, z + r);
        // This value is both the damage dealt and the basis of nothing else. The knockback
        // strength is computed separately below.
        float push = height * 1.6f * self.body().vigour(); // scaled by the stomper's vigour
        // The filter keeps only living targets shorter than half the stomper's height, and skips
        // the stomper and its own species.
        for (LivingEntity t : self.m_9236_().m_6443_(LivingEntity.class, box,
                t -> t != self && t.m_6084_() && t.m_20206_() < height * 0.5f
                        && !(t instanceof KenshiAnimalEntity a && a.species() == self.species()))) {
            double dx = t.m_20185_() - x, dz = t.m_20189_() - z;
            // The box is square, so this trims the hits to a circle widened by half the target's
            // width.
            if (dx * dx + dz * dz > (r + t.m_20205_() * 0.5) * (r + t.m_20205_() * 0.5)) continue;
            // A target that took no damage also gets no knockback.
            if (!t.m_6469_(self.m_269291_().m_269333_(self), push)) continue;
            // The 0.2 floor keeps the direction finite for a target standing right at the foot
            // centre.
            double l = Math.max(0.2, Math.sqrt(dx * dx + dz * dz));
            t.m_147240_(0.6 + height * 0.04, -dx / l, -dz / l);
        }
    }
}
