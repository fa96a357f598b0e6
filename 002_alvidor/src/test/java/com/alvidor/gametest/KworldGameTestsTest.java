package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Kenshi world's game tests that stood on a stand-in gap or a slip pass from the console's {@code test run}. */
class KworldGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.kenshi(out);
    }

    private static void passes(String... names) throws Exception {
        TestHost.gameTestsPass(h, out, names);
    }

    /** A stack's custom name is kept in its tag (display.Name), so a caravan's saved cargo keeps it (it was a field, lost on save). */
    @Test
    void customNameSurvivesSave() throws Exception {
        passes("tradeconvoygametest.tradeconvoylifecycle");
    }
}
