package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.Test;

/** The console's {@code test run <name>} runs that registered game test on the plain overworld to its own result. */
class GameTestCommandTest {

    @Test
    void namedGameTestsRunToTheirOwnResults() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader(String.join("\n",
                "test run wardefensegametest.wardefenselines",
                "test run sponsorperksgametest.perksfollowsignedlist",
                "test run capturedcitygametest.capcityguardsarepveownerstaysprotected",
                "test run wardefensegametest.nosuchtest"))));
        String printed = out.toString(StandardCharsets.UTF_8);
        // its sequence waits for each side's bodies, compares the two defences and then succeeds
        assertTrue(printed.contains("wardefensegametest.wardefenselines passed in "), printed);
        // no signed supporter list ships, so the author's perks stay off and the test's own check fails it
        assertTrue(printed.contains("sponsorperksgametest.perksfollowsignedlist failed: у автора не все перки"), printed);
        // the plain overworld has no Kenshi city: its succeedWhen check never passes and its last message is reported
        assertTrue(printed.contains("capturedcitygametest.capcityguardsarepveownerstaysprotected timed out: Didn't succeed or fail within 1200 ticks: в тестовом мире нет города"), printed);
        assertTrue(printed.contains("1 test(s): 1 passed, 0 failed, 0 timed out")
                && printed.contains("1 test(s): 0 passed, 1 failed, 0 timed out")
                && printed.contains("1 test(s): 0 passed, 0 failed, 1 timed out"), printed);
        assertTrue(printed.contains("No test named wardefensegametest.nosuchtest"), printed);
    }
}
