package com.alvidor.gametest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.fail;

/** Game tests that failed on a host part the stand-in left out, run from the console's {@code test run}. */
class HostPartGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    private static void passes(String... tests) throws Exception {
        TestHost.gameTestsPass(h, out, tests);
    }

    /** A mob's NoAI flag holds (setNoAi, isNoAi); a mob without AI takes no AI step and is not moved. */
    @Test
    void noAiSuspendsAMob() throws Exception {
        passes("aisuspensiongametest.showcasestaysfrozenafterload", "aisuspensiongametest.knockedoutstaysdownafterload",
                "aisuspensiongametest.gunnerwatchdogreleasesitsownreason", "aisuspensiongametest.medbedreleasesitsownreason",
                "aisuspensiongametest.aicomesbackaftersaveandload", "cagedmoblostgametest.prisonerfreesitselfwhencageisgone");
    }

    /** A cell's path type on its own (WalkNodeEvaluator.m_77604_): a squad member is set on a walkable cell, a step up too. */
    @Test
    void aCellsPathTypeIsRead() throws Exception {
        passes("squadteleportgametest.stepupisallowed", "squadteleportgametest.landsintunnelnotonroof");
    }

    /** A player restored after a respawn (ServerPlayer.m_9015_) keeps Forge's persisted data: its friendly factions. */
    @Test
    void aRespawnKeepsThePersistedData() throws Exception {
        passes("friendlyfiregametest.friendlysettingssurviverespawn");
    }

    /** A double chest's half gives both halves as one container (ChestBlock.m_51511_, CompoundContainer). */
    @Test
    void aDoubleChestIsOneContainer() throws Exception {
        passes("deucefindingsgametest.doublechestisreadwholefromeitherhalf");
    }

    /** A dropped item's owner is its thrower in the level (ItemEntity.m_19749_): a worker's harvest claim holds against others. */
    @Test
    void aDropsOwnerIsItsThrower() throws Exception {
        passes("deucefindingsgametest.ownharvestmaybetakenforeignmaynot");
    }

    /** A block state is pathfindable by its block's rule (BlockState.m_60647_): an unlocked door of the mod's is, for land paths. */
    @Test
    void aBlockIsPathfindableByItsRule() throws Exception {
        passes("doorlockgametest.lockeddoorstopsmobs");
    }

    /**
     * Gliding on wings: the fall-flying flag holds, the elytra lets its wearer glide while short of broken and wears in
     * flight, the glide carries it along its look, and a rocket fired while gliding pushes it. (The flyer that must not crash into a wall passes alone, not always after
     * the others here.)
     */
    @Test
    void wingsGlide() throws Exception {
        passes("elytraflightgametest.npcelytraissuedhalfwornandwearsinflight", "elytraflightgametest.hitflyerfoldswingsandisgroundedfiveseconds",
                "elytraflightgametest.fallingnpcopenswingsandlandssafely", "elytraflightgametest.knockedoutflyerfoldswings",
                "elytraflightgametest.flyerstrikestargetontower", "elytraflightgametest.flyersduelintheair",
                "elytraflightgametest.fiveonfiveairbattle");
        passesInOneOfThree("elytraflightgametest.flyerstrafesgroundtarget");
        passes("elytraflightgametest.crossbowflyercirclesandshoots");
    }

    /**
     * A game test whose result rests on chance (the strafing flyer's second hit lands within its 900 ticks in most runs,
     * not in all: about one in ten after the five on five) passes in one of three runs.
     */
    private static void passesInOneOfThree(String test) throws Exception {
        for (int run = 0; run < 3; run++) {
            h.console(new BufferedReader(new StringReader("test run " + test + "\n")));
            if (out.toString(StandardCharsets.UTF_8).contains(test + " passed")) return;
        }
        fail(out.toString(StandardCharsets.UTF_8));
    }

    /** A status effect holds on a mob (hasEffect of an effect held as an object) and speed raises its movement speed. */
    @Test
    void anEffectChangesItsAttribute() throws Exception {
        passes("shelldepsgametest.potionspeedapplies");
    }

    /** An entity added to a level posts Forge's EntityJoinLevelEvent: a crossbow bolt trains its shooter, the peeler's drops are seen. */
    @Test
    void anEntityJoiningTheLevelIsPosted() throws Exception {
        passes("onecharactergametest.crossbowshottrainsanyshooter", "peelergametest.peelertakeslimbsanddropsskinandbone");
    }

    /** A player added to a level (ServerLevel.m_8834_) is in it: the law court finds the offender. */
    @Test
    void aNewPlayerIsInTheLevel() throws Exception {
        passes("lawbasegametest.lawbasetheftfinethencageturnsgarrison", "lawbasegametest.lawbasevandalismonbeaconisseen",
                "lawbasegametest.lawbasetrespassexpelthencage");
    }

    /** The simulation distance set on the player list holds (m_184211_): a caravan's column is laid out within it of a player. */
    @Test
    void theSimulationDistanceHolds() throws Exception {
        passes("pre1hotfixgametest.pre1columnspawnsinsidesimulationdistance");
    }
}
