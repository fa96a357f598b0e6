package com.alvidor.animal;

import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.CombatMobEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Body mechanics for horses, called from the horse hooks.
 */
public final class HorseBody {

    private HorseBody() {}

    /** Per-tick body upkeep: carrying, limb state, rider ejection and pose. */
    public static void tick(AbstractHorse h) {
        // Carries on only while m_6084_ or m_21224_ holds.
        if (!h.m_6084_() && !h.m_21224_()) {
            return;
        }
        KenshiAnimalEntity animal = (KenshiAnimalEntity) h;
        CombatMobEntity combat = (CombatMobEntity) h;
        AnimalCarry.tick(as(h));
        // Limb state and rider ejection run only when m_5776_ is false and m_6084_ holds.
        if (!h.m_9236_().m_5776_() && h.m_6084_()) {
            // A true result from the body tick skips the rest, including the pose update.
            if (animal.body().tick((LimbCarrier) h)) {
                return;
            }
            if (cannotCarry(h) && h.m_20160_()) {
                // A downed or crawling mount stuns and throws off its riders.
                for (Entity p : h.m_20197_()) {
                    if (p instanceof LivingEntity rider) {
                        // Every living passenger is stunned before all passengers are removed
                        // below.
                        BlockDefence.stun(rider, 30);
                    }
                }
                h.m_20153_();
            }
        }
        HorsePose.tick(h, combat.isKnockedOut());
    }

    /** A downed or crawling horse can't carry a rider. */
    public static boolean cannotCarry(AbstractHorse h) {
        CombatMobEntity c = (CombatMobEntity) h;
        return c.isDown() || c.isCrawling();
    }

    /** Babies start at age zero; adults at 1.2 times the species lifespan. */
    public static void initAge(AbstractHorse h) {
        KenshiAnimalEntity animal = (KenshiAnimalEntity) h;
        // For example, a lifespan of 20 gives a non-baby an age of 24 days.
        animal.body().setAgeDays(h.m_6162_() ? 0d : animal.species().lifespan * 1.2);
    }

    public static void tickDeath(AbstractHorse h) {
        AnimalCorpse.tickDeath(h, ((KenshiAnimalEntity) h).body());
    }

    public static void carrierSynced(AbstractHorse h) {
        ((KenshiAnimalEntity) h).body().carrierSynced();
    }

    public static void onHurt(AbstractHorse h) {
        ((KenshiAnimalEntity) h).body().markHit();
    }

    /**
     * Unchecked cast. The mob must also implement KenshiAnimalEntity, or a ClassCastException
     * follows where the result is used.
     */
    private static <T extends Mob & KenshiAnimalEntity> T as(Mob m) {
        return (T) m;
    }
}
