package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The combat game tests that stood on the host's living entities pass from the console's {@code test run}. */
class CombatGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    private static void passes(String... names) throws Exception {
        TestHost.gameTestsPass(h, out, names);
    }

    /** Setting a living entity's body yaw keeps it, so its body boxes turn with it (the body yaw stayed 0: a blade on the right arm cut the left). */
    @Test
    void bodyYawIsKept() throws Exception {
        passes("bodyzonesgametest.bladehitsthepartitcrosses");
    }

    /** A hurt sets the victim's hurt time (10 ticks, run down by its tick), which the swing tests read (it stayed 0). */
    @Test
    void hurtSetsHurtTime() throws Exception {
        passes("swingcombogametest.onehandedhitseveryside");
    }
}
