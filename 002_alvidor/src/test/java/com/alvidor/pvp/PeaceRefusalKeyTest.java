package com.alvidor.pvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.Test;

/** A translatable text holds its key and arguments: the game test that reads a peace refusal's key (too soon, then a
 *  recent fight) passes from the console's {@code test run}. */
class PeaceRefusalKeyTest {

    @Test
    void refusalKeysAreRead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader("test run pvpchoicegametest.pvpchoicepeaceneedstimeandquiet")));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("pvpchoicegametest.pvpchoicepeaceneedstimeandquiet passed"), printed);
    }
}
