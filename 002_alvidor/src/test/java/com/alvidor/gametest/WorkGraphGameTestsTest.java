package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The work graph's game tests that stopped in the host's furnace and hauling pass from the console's {@code test run}. */
class WorkGraphGameTestsTest {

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

    /** A worker feeds the furnace raw iron and coal; it burns the coal and smelts the iron by the host's recipe into ingots, which the worker stores. */
    @Test
    void furnaceSmeltsWhatTheWorkerFeeds() throws Exception {
        run("workgraphgametest.furnacesmeltsbetweennamedstorages",
                "workgraphgametest.fuelselectburnstopchoicefirst",
                "workgraphgametest.oneworkerservestwojobsinturn",
                "workgraphgametest.unreachablelootdoesnotstallwork");
    }

    /** The furnace's ingots reach a bench, through a storage or straight, where the host's recipe crafts an iron ingot into nuggets. */
    @Test
    void smelterFeedsTheSmith() throws Exception {
        run("workgraphgametest.smelterfeedssmiththroughstorage",
                "workgraphgametest.smelterfeedssmithdirectly");
    }

    /** The host's wheat is a crop of age 0 to 7 that drops its wheat when ripe: a farmer harvests the ripe plot and stores the wheat in the barn. */
    @Test
    void farmerHarvestsTheWheat() throws Exception {
        run("workgraphgametest.farmerharvestsintobarn");
    }

    /** A mob that picks up loot takes the items lying within a block of it that it wants: a worker standing at its own harvest takes it. */
    @Test
    void workerTakesItsOwnHarvest() throws Exception {
        run("deucefindingsgametest.farmerwalkstoownharvestandtakesit");
    }

    /** The work graph's repair (002's GarrisonRepairGoal, which takes the REPAIR task): the worker fetches building materials from the wired chest and restores both phantom holes. */
    @Test
    void repairRestoresThePhantoms() throws Exception {
        run("workgraphgametest.repairbybuildingmaterial");
    }
}
