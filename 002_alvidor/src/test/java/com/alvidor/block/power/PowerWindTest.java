package com.alvidor.block.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Power grid: turbines turn only above their cut-in wind and give nothing under a roof. */
class PowerWindTest {

    @Test
    void turbinesFollowTheWindAndTheSite() {
        // Calm air turns no blades; half wind gives the big rotor half its power; a gale saturates.
        assertEquals(0f, PowerType.WIND_GENERATOR.windFactor(0.1f));
        assertEquals(0.5f, PowerType.WIND_GENERATOR.windFactor(0.5f), 1e-4f);
        assertEquals(1f, PowerType.WIND_GENERATOR.windFactor(1.2f));
        // The small rotor starts in lighter wind; the broken one and non-turbines never turn.
        assertTrue(PowerType.WIND_GENERATOR_SMALL.windFactor(0.15f) > 0f);
        assertEquals(0f, PowerType.WIND_GENERATOR_BROKEN.windFactor(1f));
        assertEquals(0f, PowerType.GENERATOR.windFactor(1f));

        // The site multiplies: biome, height and exposure; a roofed hub gets no wind at all.
        assertEquals(1.1f * 1.2f * 0.9f, new PowerWind.Site(1.1f, 1.2f, 0.9f, true).factor(), 1e-4f);
        assertEquals(0f, new PowerWind.Site(1.1f, 1.2f, 0.9f, false).factor());
        assertEquals(0f, PowerWind.at(new Level(), 1000f, new PowerWind.Site(1.1f, 1.1f, 1.1f, false)));
        // Only turbines probe their site; other kinds stand on neutral ground.
        assertEquals(PowerWind.Site.NEUTRAL, PowerWind.site(new Level(), null, PowerType.BATTERY_BANK));
    }
}
