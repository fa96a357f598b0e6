package com.alvidor.combat.limb;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.kenshi.Kenshi;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * The per-body medical core: keep max blood in line with race or strength, run
 * the {@link LimbHealthData#tick} simulation, and report whether anything
 * changed.
 */
public final class LimbTick {
    private LimbTick() {}

    /**
     * One step of the shared medical simulation for a {@link LimbCarrier}:
     * runs {@link #medTick}, persists the limbs when they changed, and calls
     * {@code onLimbDeath} whenever the limbs are dead.
     *
     * @return true when the body's limbs are dead.
     */
    public static boolean tick(LimbCarrier carrier) {
        LimbHealthData limbs = carrier.getLimbHealth();
        boolean dirty = medTick(limbs, carrier.limbEntity(), carrier.limbToughness(),
                carrier.maxBloodOverride(), carrier.limbStrength(), carrier.limbResting(),
                carrier.canBloodRegen());
        // Persist only on change, so unchanged bodies cost no write.
        if (dirty) carrier.persistLimbHealth(limbs);
        // onLimbDeath fires on every tick the limbs stay dead, not just once.
        if (limbs.isDead()) { carrier.onLimbDeath(); return true; }
        return false;
    }

    /**
     * One step of the shared medical simulation, with the vitals passed as
     * raw values.
     *
     * @param e              backing entity for FirstAid queries, or null
     * @param maxBloodOverride ≥0 → that fixed blood pool; &lt;0 → the entity's
     *                       race blood when an entity is given, and if that is
     *                       still &lt;0, derived from {@code strength}
     * @param strength       body strength used for the blood lookup
     * @param resting        body is asleep (4× rest rate)
     * @param bloodRegen     whether blood may regenerate
     * @return true when the limb data changed
     */
    public static boolean medTick(LimbHealthData limbs, @Nullable LivingEntity e, int tgh,
                                  float maxBloodOverride, int strength, boolean resting,
                                  boolean bloodRegen) {
        // Re-derive max blood every step; only mark dirty when it changed.
        float own = maxBloodOverride;
        // Race blood is used only when no override is set and an entity exists.
        if (own < 0 && e != null)
            own = KenshiCharacter.raceOf(e).fixedBlood();
        // With override -1 and no entity, max blood comes from strength alone.
        float maxBlood = own >= 0 ? own : LimbHealthData.bloodForStrength(strength);
        boolean dirty = false;
        // Exact comparison: any different value, however small the change, marks the data dirty.
        if (limbs.getMaxBlood() != maxBlood) { limbs.setMaxBlood(maxBlood); dirty = true; }
        // Without an entity, heal and bleed multipliers stay at 1.
        float heal  = e != null ? FirstAid.healMult(e)  : 1f;
        float bleed = e != null ? FirstAid.bleedMult(e) : 1f;
        float rest  = resting ? Kenshi.RESTING_HEAL_MULT : 1f;
        // Without an entity no limb is treated as mechanical, since mech is passed as null.
        Predicate<LimbType> mech = e != null ? l -> FirstAid.isMechanicalLimb(e, l) : null;
        // Each step advances the simulation by a fixed 1.0. The result is ORed so a max-blood
        // change alone still reports dirty.
        dirty |= limbs.tick(1.0f, tgh, heal, bleed, rest, bloodRegen, mech);
        return dirty;
    }
}
