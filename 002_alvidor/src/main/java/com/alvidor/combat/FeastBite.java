package com.alvidor.combat;

import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Feasting on a downed body: biting limbs and drinking blood. */
public final class FeastBite {
    private FeastBite() {}

    /** Limb data of an animal or a character; null if the entity has none. */
    @Nullable
    public static LimbHealthData limbs(LivingEntity e) {
        // Animals keep limb data in their body, everyone else in FirstAid.
        if (e instanceof KenshiAnimalEntity a) return a.body().get();
        return FirstAid.limbsOf(e);
    }

    private static void save(LivingEntity e, LimbHealthData l, @Nullable LimbType hit) {
        if (e instanceof KenshiAnimalEntity a) a.body().set(l);
        else KenshiCharacter.of(e).saveLimbs(l, hit);
    }

    /** A living, non-robot target that is down (animals, except robot spiders) or lying free. */
    public static boolean edible(LivingEntity e) {
        if (!e.m_6084_() || FirstAid.isRobot(e)) return false;
        // Animals count only when down, and the two spider species never do.
        if (e instanceof KenshiAnimalEntity a)
            return ((CombatMobEntity) a).isDown()
                    && a.species() != AnimalSpecies.ROBOT_SPIDER
                    && a.species() != AnimalSpecies.SECURITY_SPIDER;
        return CarrySystem.lyingFree(e);
    }

    /**
     * Bite: a random non-mechanical limb takes {@code damage} as cut damage. Returns false if the
     * target has no limb data, is dead, or no non-mechanical limb was found.
     */
    public static boolean bite(ServerLevel sl, LivingEntity m, float damage, IntUnaryOperator rnd) {
        LimbHealthData l = limbs(m);
        if (l == null || l.isDead()) return false;
        LimbType[] zones = LimbType.values();
        // rnd receives the bound zones.length and must return 0..bound-1.
        LimbType lt = zones[rnd.applyAsInt(zones.length)];
        // Re-roll mechanical limbs a limited number of times.
        for (int tries = 0; tries < zones.length && FirstAid.isMechanicalLimb(m, lt); tries++)
            lt = zones[rnd.applyAsInt(zones.length)];
        if (FirstAid.isMechanicalLimb(m, lt)) return false;
        // Recorded before damaging so that justSevered can detect a new severing.
        boolean wasAmp = l.isAmputated(lt);
        boolean wasPro = l.isProsthetic(lt);
        l.damageLimb(lt, damage, true, 1f);
        if (LimbDamageHandler.justSevered(l, lt, wasAmp))
            LimbDamageHandler.onLimbSevered(sl, m, l, lt, wasPro, EntitySkills.get(m, KenshiSkill.TOUGHNESS));
        // Saved with the bitten limb as the hit.
        save(m, l, lt);
        sl.m_7605_(m, (byte) 2);
        DamageNumbers.send(sl, m, damage, null);
        return true;
    }

    /** Drinks up to {@code amount} of the target's blood. Returns the amount actually drunk. */
    public static float drink(ServerLevel sl, LivingEntity m, float amount) {
        LimbHealthData l = limbs(m);
        // Nothing is drunk, and no flash shows, from a missing, dead or bloodless body.
        if (l == null || l.isDead() || l.getBlood() <= 0f) return 0f;
        // Example: asking for 5 with 3 blood left drinks 3 and leaves 0.
        float got = Math.min(amount, l.getBlood());
        l.setBlood(l.getBlood() - got);
        save(m, l, null);
        sl.m_7605_(m, (byte) 2); // hurt flash
        return got;
    }
}
