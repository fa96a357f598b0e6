package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Kenshi world's game tests that stood on a stand-in gap or a slip pass from the console's {@code test run}. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KworldGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.kenshi(out);
        TestHost.enterAtTheHub(h, "Ana");
        h.consoleLine("op Ana");
    }

    private static void passes(String... names) throws Exception {
        TestHost.gameTestsPass(h, out, names);
    }

    /** The test run by Ana, an operator, where she stands at The Hub (its ground in her view, so loaded): the host's first run, as later ones are placed 256 blocks on. */
    private static void passesBy(String name) {
        h.consoleLine("as Ana test run " + name);
        String printed = out.toString(java.nio.charset.StandardCharsets.UTF_8);
        org.junit.jupiter.api.Assertions.assertTrue(printed.contains("[to Ana] " + name + " passed"), printed);
    }

    /** A stack's custom name is kept in its tag (display.Name), so a caravan's saved cargo keeps it (it was a field, lost on save). */
    @Test
    void customNameSurvivesSave() throws Exception {
        passes("tradeconvoygametest.tradeconvoylifecycle");
    }

    /** A siege camp is walled with the cobblestone in its cargo: that item places its block, and a stone block is solid-render (both were plain/false). */
    @Test
    @Order(1)
    void campWallsWithCargoStone() {
        passesBy("warcampgametest.warcampbuild");
    }
}
