package com.alvidor.animal;

import javax.annotation.Nullable;

/**
 * Capability a horse entity exposes: its pose state and its breed.
 */
public interface HorseAnimal {

    /**
     * HorsePose reads and updates this state every tick and every frame.
     */
    HorsePose.State horsePose();

    @Nullable HorseBreed horseBreed();

    void setHorseBreed(@Nullable HorseBreed breed);
}
