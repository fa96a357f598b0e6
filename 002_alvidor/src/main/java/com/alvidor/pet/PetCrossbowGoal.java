/*
 * Reuses CrossbowFightGoal for the pet, letting it start or keep going only while shotReady()
 * reports that the shot cooldown has passed.
 */
package com.alvidor.pet;

import com.alvidor.mob.combat.CrossbowFightGoal;

/** Crossbow fighting, gated by the pet's shot cooldown. */
final class PetCrossbowGoal extends CrossbowFightGoal<PetEntity> {
    private final PetEntity pet;

    PetCrossbowGoal(PetEntity pet) {
        super(pet);
        this.pet = pet;
    }

    @Override
    public boolean m_8036_() { return pet.shotReady() && super.m_8036_(); }

    @Override
    public boolean m_8045_() { return pet.shotReady() && super.m_8045_(); }
}
