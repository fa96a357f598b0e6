package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game tests that stood on the host's plain parts pass from the console's {@code test run}. */
class HostbitsGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    /** A running test's place is forced, so the squad vault finds its area ticking 256 blocks from the spawn (the second test's place). */
    @Test
    void testPlaceIsForced() throws Exception {
        TestHost.gameTestsPass(h, out, "livingworldgametest.campstagezeroisbuilt", "squadvaultdeathgametest.deadmemberisnotresurrected");
    }
}
