package com.alvidor.gametest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Game tests of the "people" triage that pass from the console's {@code test run} once their fault is mended. */
class PeopleGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    /** A feature's place ran nothing (it returned false), and the spawner was a plain block: the madness factory builds with its spawner of madmen (run by a player up at y 60, where the factory looks for its floor). */
    @Test
    void hellFactoryBuilds() throws Exception {
        h.console(new BufferedReader(new StringReader(
                "join Ana\nop Ana\ntp Ana 0 60 0\nas Ana test run hellgametest.hellfactorybuilds\n")));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("[to Ana] hellgametest.hellfactorybuilds passed"), printed);
    }

    /** Hands held a mob's body and a player at once: a carrier holding one load, of any kind, lifts no other. */
    @Test
    void handsHoldOneLoad() throws Exception {
        TestHost.gameTestsPass(h, out, "multiplayerbodygametest.handsholdonebodyofanykind");
    }

    /** A player's lift of a player who did not consent, or of a body not her own, was reported to no witness: now it is a kidnap before the witnesses. */
    @Test
    void playerLiftIsAKidnap() throws Exception {
        TestHost.gameTestsPass(h, out, "multiplayerbodygametest.lawkidnaprecordsonlywitnessedunauthorizedpickup");
    }
}
