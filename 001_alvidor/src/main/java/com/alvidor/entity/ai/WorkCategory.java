package com.alvidor.entity.ai;

import com.alvidor.squad.SquadAiConfig;

import javax.annotation.Nullable;

/**
 * The kinds of work a mob can pick: farming, mining, repair, smelting, crafting,
 * tidying, sorting and animal breeding.
 *
 * <p>{@link WorkMind} picks one of these at a time by distance; this enum is the
 * vocabulary of what's pickable.
 *
 * <p>Each category carries the {@link SquadAiConfig.CityToggle} it is gated by, or
 * {@code null} to leave it open.
 */
public enum WorkCategory {
    /**
     * Declaration order matters: WorkMind scans values() in this order and keeps the first
     * category on an equal distance, so earlier entries win ties.
     */
    FARMING(null),                                 // open, no toggle
    MINING(SquadAiConfig.CityToggle.MINE_RESOURCES),
    REPAIR(null),                             // open, no toggle
    /**
     * SMELTING and CRAFTING share one toggle, as do TIDYING and SORTING, so switching it off
     * closes both.
     */
    SMELTING(SquadAiConfig.CityToggle.CRAFT_ITEMS),
    CRAFTING(SquadAiConfig.CityToggle.CRAFT_ITEMS),
    TIDYING(SquadAiConfig.CityToggle.USE_CHESTS),
    SORTING(SquadAiConfig.CityToggle.USE_CHESTS),
    BREEDING(SquadAiConfig.CityToggle.BREED_ANIMALS);

    /** The {@link SquadAiConfig.CityToggle} that gates this category, or {@code null} for an open category. */
    @Nullable
    public final SquadAiConfig.CityToggle toggle;

    WorkCategory(@Nullable SquadAiConfig.CityToggle toggle) { this.toggle = toggle; }
}
