package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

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

    /** FakePlayerFactory.get / getMinecraft give the level's fake player of that profile (they gave null). */
    @Test
    void fakePlayersFromTheFactory() throws Exception {
        TestHost.gameTestsPass(h, out,
                "stationbusygametest.staleclaimdoesnotblockplayer",
                "stationbusygametest.cagewithoutfloorgetsfloor",
                "cagedplayerflaggametest.straycageflagisclearedandnpcseesplayeragain",
                "cagedplayerflaggametest.realprisonerkeepsflagandsurviveschunkunload",
                "report1129gametest.report1129nopeacewithraiders",
                "report1129gametest.report1129cagekeepsofflineplayerpastsentence",
                "report1129gametest.report1129talkearsrememberandforget");
    }

    /** PlayerEvent.Clone carries the new and the original player: the back slot is one container after a respawn. */
    @Test
    void cloneEventCarriesItsPlayers() throws Exception {
        TestHost.gameTestsPass(h, out, "report1129gametest.report1129backslotsamecontainerafterrespawn");
    }
}
