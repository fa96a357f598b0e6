package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;
import org.junit.jupiter.api.Test;

/** A host bed's part is the bed part property, so a mob sent to its foot lies at its head (the console's game test). */
class BedHeadTest {

    @Test
    void aMobSentToABedsFootLiesAtItsHead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader("test run multiblockbreakgametest.onebedonesleeper")));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("multiblockbreakgametest.onebedonesleeper passed in "), printed);
    }
}
