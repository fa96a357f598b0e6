package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game tests that reach the server's own command source and commands, the level's data and the scoreboard pass from
 * the console's {@code test run}.
 */
class ServerCommandSourceTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    private static void pass(String... tests) throws Exception {
        TestHost.gameTestsPass(h, out, tests);
    }

    /** The server's source (level 4) runs the game's kill and tp on a mob by its UUID, and the mod's cavalry command. */
    @Test
    void serverSourceRunsCommands() throws Exception {
        pass("shelldepsgametest.killcommandremoves", "shelldepsgametest.tpcommandmovesandmirrors",
                "cavalrychargegametest.cavalrycommandfights", "cavalrychargegametest.cavalrycommandxbowvslance",
                "cavalrychargegametest.cavalrycommandmeleevsshield");
    }

    /** The level's data sets the level's game time. */
    @Test
    void levelDataSetsTheClock() throws Exception {
        pass("treatygametest.treatycallbydeednocascadenopenaltywithoutmeans");
    }

    /** With the scoreboard's teams empty, the crowd push pushes the neighbour away. */
    @Test
    void scoreboardWithoutTeamsPushes() throws Exception {
        pass("mobschedulergametest.crowdpushpushesneighbour");
    }
}
