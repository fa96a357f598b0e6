package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game tests that stood on Forge's fake players or on a player event's players pass from the console's {@code test run}. */
class FakePlayerGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    private static String run(String... names) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String name : names) lines.append("test run ").append(name).append('\n');
        h.console(new BufferedReader(new StringReader(lines.toString())));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** FakePlayerFactory.get / getMinecraft give the level's fake player of that profile (they gave null). */
    @Test
    void fakePlayersFromTheFactory() throws Exception {
        String[] names = {
                "stationbusygametest.staleclaimdoesnotblockplayer",
                "stationbusygametest.cagewithoutfloorgetsfloor",
                "cagedplayerflaggametest.straycageflagisclearedandnpcseesplayeragain",
                "cagedplayerflaggametest.realprisonerkeepsflagandsurviveschunkunload",
                "report1129gametest.report1129nopeacewithraiders",
                "report1129gametest.report1129cagekeepsofflineplayerpastsentence",
                "report1129gametest.report1129talkearsrememberandforget"};
        String printed = run(names);
        for (String name : names) assertTrue(printed.contains(name + " passed"), printed);
    }

    /** PlayerEvent.Clone carries the new and the original player: the back slot is one container after a respawn. */
    @Test
    void cloneEventCarriesItsPlayers() throws Exception {
        String name = "report1129gametest.report1129backslotsamecontainerafterrespawn";
        String printed = run(name);
        assertTrue(printed.contains(name + " passed"), printed);
    }
}
