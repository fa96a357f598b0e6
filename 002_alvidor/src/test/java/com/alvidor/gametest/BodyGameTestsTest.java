package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Game tests on bodies and their owners that stopped in the host's plain part pass from the console's {@code test run}. */
class BodyGameTestsTest {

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

    /** The owner's last hurt mob is kept (setLastHurtMob): a squad fighter defends its owner, until told to stop. */
    @Test
    void fighterDefendsWhomTheOwnerHurt() throws Exception {
        run("multiplayerbodygametest.stoporderoverridesownerdefence");
    }

    /** The one that hurt a living entity is kept (setLastHurtByMob): a looter still strikes back at whom hit it first. */
    @Test
    void looterStrikesBackAtItsAttacker() throws Exception {
        run("siegegametest.lootfocusblocksonlyproactivetarget");
    }

    /** The host's bread is food: a war train shares it out among the fighters, two loaves each. */
    @Test
    void breadIsSharedOutAsFood() throws Exception {
        run("warsupplygametest.warsupply");
    }

    /** A test's template stands one block above its corner, as a structure block loads it: the floor is at y 1, feet at y 2, and the ground under a roof is that floor. */
    @Test
    void templateFloorIsUnderTheFeet() throws Exception {
        run("groundsnapgametest.simgroundstaysundertheroof");
    }

    /** The running game tests tick within the server tick, after the levels and before its end: a test reads the mobs' tick timings before the end of the tick resets them. */
    @Test
    void testsTickBeforeTheServerTickEnds() throws Exception {
        run("mobtickcostgametest.crowdtickcost");
    }

    /** A mob saves and loads its armour and hand items: a recruit folded into a column comes back with its book. */
    @Test
    void mobKeepsItsItemsThroughASave() throws Exception {
        run("livingworldgametest.recruitsurvivescolumnfold");
    }
}
