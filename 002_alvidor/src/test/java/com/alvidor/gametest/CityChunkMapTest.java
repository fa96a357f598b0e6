package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;
import org.junit.jupiter.api.Test;

/** On the Kenshi world the city game tests ask the level's chunk map whether a gate's chunks are saved (it was null). */
class CityChunkMapTest {

    @Test
    void cityGameTestsReadTheChunkMap() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.kenshi(out);
        h.console(new BufferedReader(new StringReader("test run citywallheightgametest.wallheightfollowscitysize\n"
                + "test run cityworkyardsgametest.workyardsgenerateconnectedandsupported\n")));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("wallheightfollowscitysize") && printed.contains("workyardsgenerateconnectedandsupported"), printed);
        assertFalse(printed.contains("NullPointerException"), printed);
    }
}
