package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Game tests that stopped in the host's own mobs, its bow, a chest's slots and a pressure plate pass from the console's {@code test run}. */
class HostMobsGameTestsTest {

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

    /** The host's cow, pig and husk kinds make their mob with its attributes. */
    @Test
    void hostMobsAreMade() throws Exception {
        run("report1129gametest.report1129hitcowisnotassault",
                "report1129gametest.report1129killcowisnotmurder",
                "darkwatersgametest.darkwaterskillseverythingslowly",
                "targetrangegametest.meleekeepschasingpastsearchrange",
                "targetrangegametest.meleedoesnotscanpastsearchrange");
    }

    /** The host's bow is a BowItem: an archer searches as far as it sees, past a swordsman's range. */
    @Test
    void archerSearchesWithTheHostBow() throws Exception {
        run("targetrangegametest.archerspotspastmeleerange");
    }

    /** Raiders take the stacks out of a city's chests (removeItemNoUpdate). */
    @Test
    void raidersEmptyTheChests() throws Exception {
        run("warassaultgametest.warassaultloot");
    }

    /** A place context made from a player keeps the player's level: a station's frame checks its cells (the pig's claim too). */
    @Test
    void placeContextKeepsItsLevel() throws Exception {
        run("stationbusygametest.entityincellblocksplacement", "stationbusygametest.idleliveclaimexpires");
    }

    /** A body standing on a stone pressure plate presses it. */
    @Test
    void bodyPressesThePlate() throws Exception {
        run("shelldepsgametest.pressureplatepressed");
    }
}
