package com.alvidor.animal;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Mob;

/**
 * Capability shared by the mod's animal entities, split into state groups.
 */
public interface KenshiAnimalEntity {

    AnimalSpecies species();

    AnimalAnimState anim();

    AnimalBody body();

    AnimalSocial social();

    /** Husbandry state, or null when the animal has none. */
    default @Nullable AnimalKeep keep() {
        // No husbandry unless an implementer overrides this.
        return null;
    }

    boolean isResting();

    /** Size multiplier taken from the body. */
    default float worldScale() {
        return body().kenshiScale();
    }

    default float sturdiness() {
        // A neutral 1 unless an implementer overrides it.
        return 1f;
    }

    void setResting(boolean resting);

    /** Non-zero while the animal is burrowed. */
    int burrowState();

    void setBurrowState(int state);

    default boolean isBuried() {
        // Any non-zero burrow state counts as buried.
        return burrowState() != 0;
    }

    /**
     * Starts the attack animation and broadcasts it as entity event 61 for
     * the second attack, 4 otherwise.
     */
    default void playAttack(Mob self, boolean second) {
        // The start tick is recorded before the event goes out.
        this.anim().attackTick = self.f_19797_;
        this.anim().attack2 = second;
        self.m_9236_().m_7605_(self, second ? (byte) 61 : (byte) 4);
    }

    /** Starts the eat animation and broadcasts entity event 10. */
    default void playEat(Mob self) {
        this.anim().eatTick = self.f_19797_;
        self.m_9236_().m_7605_(self, (byte) 10);
    }

    /** Starts the alert animation and broadcasts entity event 70. */
    default void playAlert(Mob self) {
        this.anim().alertTick = self.f_19797_;
        self.m_9236_().m_7605_(self, (byte) 70);
    }
}
