package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.Test;

/** Game tests that failed on a host part the stand-in left out, run from the console's {@code test run}. */
class HostPartGameTestsTest {

    /** Runs the game tests on a plain world's console and checks that each passed. */
    private static void passes(String... tests) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        StringBuilder lines = new StringBuilder();
        for (String t : tests) lines.append("test run ").append(t).append('\n');
        h.console(new BufferedReader(new StringReader(lines.toString())));
        String printed = out.toString(StandardCharsets.UTF_8);
        for (String t : tests) assertTrue(printed.contains(t + " passed"), printed);
    }

    /** A mob's NoAI flag holds (setNoAi, isNoAi); a mob without AI takes no AI step and is not moved. */
    @Test
    void noAiSuspendsAMob() throws Exception {
        passes("aisuspensiongametest.showcasestaysfrozenafterload", "aisuspensiongametest.knockedoutstaysdownafterload",
                "aisuspensiongametest.gunnerwatchdogreleasesitsownreason", "aisuspensiongametest.medbedreleasesitsownreason",
                "aisuspensiongametest.aicomesbackaftersaveandload", "cagedmoblostgametest.prisonerfreesitselfwhencageisgone");
    }
}
