/*
 * Builds two recipes with the fluent builder and reads back the output id, count, ticks, quality
 * flag and input groups, showing how bare names gain the mod's namespace.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Production: a recipe built in code names its items in full and keeps its defaults. */
class StationRecipeTest {

    @Test
    void builderNamespacesAndDefaults() {
        // A bare name such as steel_bars becomes alvidor:steel_bars, while an id that already
        // holds a colon, such as minecraft:coal, stays as written. Each in call adds one input
        // group, and the second group here accepts either of two items.
        StationRecipe r = StationRecipe.make("steel_bars")
                .in(2, "iron_plates").in(1, "minecraft:coal", "minecraft:charcoal").ticks(360).build();
        assertEquals("alvidor:steel_bars", r.out());
        assertEquals(1, r.count());
        assertEquals(360, r.ticks());
        assertFalse(r.quality());
        assertEquals(List.of("alvidor:iron_plates"), r.in().get(0).ids());
        assertEquals(List.of("minecraft:coal", "minecraft:charcoal"), r.in().get(1).ids());
        assertEquals(2, r.in().get(0).count());

        // Unset values: one item, 200 ticks (10 s).
        StationRecipe plain = StationRecipe.make("minecraft:cobblestone").build();
        assertEquals("minecraft:cobblestone", plain.out());
        assertEquals(200, plain.ticks());
    }
}
