package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Game tests on the host's horse (a kit used on it, its size) pass from the console's {@code test run}. */
@Timeout(value = 10, unit = TimeUnit.MINUTES)
class HorseGameTestsTest {

    // One host for the class (a host loads once per run); what it prints goes to out.
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1, out);
    }

    /** Runs the game tests on the host's console; each is reported before the console returns. */
    private static void run(String... names) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String name : names) lines.append("test run ").append(name).append('\n');
        host.console(new BufferedReader(new StringReader(lines.toString())));
        String printed = out.toString(StandardCharsets.UTF_8);
        for (String name : names) assertTrue(printed.contains(name + " passed"), printed);
    }

    /** Forge's entity interaction is posted on a click on the horse: the medkit heals it and seats no one. */
    @Test
    void medkitClickHealsTheHorse() throws Exception {
        run("pre1hotfixgametest.pre1medkithealshorse");
    }

    /** The horse is of its kind's size: its hit boxes lie on its body. */
    @Test
    void horseHitBoxesLieOnItsBody() throws Exception {
        run("pre1hotfixgametest.pre1animalhitboxesonthebody");
    }
}
