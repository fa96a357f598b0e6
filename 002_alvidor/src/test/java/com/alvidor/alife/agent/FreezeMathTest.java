package com.alvidor.alife.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.world.FrozenWorldConfig;

import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.Test;

/** The ALife simulation: what a frozen party pays on waking, with the frozen-world settings. */
class FreezeMathTest {

    @Test
    void wakeTollAndWalk() {
        // 1.5 hours at 0.5 an hour, doubled: 1.5 expected, the draw 0.4 rounds it up to 2.
        assertEquals(2, FreezeMath.toll(5, 108_000L, 0.5, 2.0, 0.4));
        // Never the whole group.
        assertEquals(1, FreezeMath.toll(2, 1_000_000L, 5.0, 1.0, 0.0));
        assertEquals(2_700L, FreezeMath.walkedTicks(10_000L, 4_000L, 0.5));
    }

    @Test
    void frozenWorldConfigLoads() {
        FrozenWorldConfig.onConfig(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.COMMON, FrozenWorldConfig.SPEC, null, "alvidor-frozen-world.toml")));
        assertEquals(true, FrozenWorldConfig.freezeAmbient());
        assertEquals(128, FrozenWorldConfig.wake());
        assertEquals(32, FrozenWorldConfig.sleepHyst());
        assertEquals(24_000L, FrozenWorldConfig.catchupTicks());
        assertEquals(1.0, FrozenWorldConfig.density());
    }
}
