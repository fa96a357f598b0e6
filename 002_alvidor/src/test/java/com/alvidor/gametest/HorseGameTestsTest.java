package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;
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

    private static void run(String... names) throws Exception {
        TestHost.gameTestsPass(host, out, names);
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
