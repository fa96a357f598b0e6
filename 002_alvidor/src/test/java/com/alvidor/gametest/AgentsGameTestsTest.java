package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The game tests of the squad vault and the treaties that stood on the host's server pass from the console's {@code test run}. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentsGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    private static void passes(String... names) throws Exception {
        TestHost.gameTestsPass(h, out, names);
    }

    /** The overworld keeps its spawn chunks loaded (they were loaded only where blocks were put or a player stood), so the vault sees a whole area round the first test, placed at the spawn. */
    @Test
    @Order(1)
    void spawnChunksStayLoaded() throws Exception {
        passes("squadvaultdeathgametest.deadmemberisnotresurrected");
    }

    /** Forge's current server is the running one (it was null), so a loss of reputation records the hostility that keeps peace off. */
    @Test
    @Order(2)
    void currentServerIsKept() throws Exception {
        passes("treatygametest.treatynpcpeacebreachandtrust");
    }
}
