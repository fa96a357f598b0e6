package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The command subtrees typed at the started program's operator console. */
class CommandSubtreeTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Main host;

    @BeforeAll
    static void start() throws Exception {
        host = new Main(new PrintStream(OUT, true, StandardCharsets.UTF_8), false);
        host.load();
        host.startServer(3);
    }

    /** Runs one line and returns what it printed; the return code is checked against {@code expect}. */
    static String run(String line, int expect) {
        OUT.reset();
        int r = host.run(line);
        String out = OUT.toString(StandardCharsets.UTF_8);
        assertEquals(expect, r, line + ": " + out);
        return out;
    }

    static final String NEEDS_PLAYER = "A player is required";

    /** /kenshi debug carries its attached children (prof, cleanup) and refuses player-only ones. */
    @Test
    void debugChildren() {
        assertTrue(run("kenshi debug prof status", 1).contains("[prof]"));
        assertTrue(run("kenshi debug cleanup bolts", 0).contains("убрано гарпунов турелей: 0"));
        assertTrue(run("kenshi debug polity", 0).contains(NEEDS_PLAYER));
        assertTrue(run("kenshi debug vision", 1).contains("выкл"));
    }

    /** The two sides of /kenshi debug battle, typed by a player, each take one of the other side as its target. */
    @Test
    void debugBattleSidesTargetEachOther() {
        host.join("Alice");
        host.op("Alice");
        host.run("fill -8 -65 -12 8 -65 12 minecraft:stone"); // ground for both sides (a mob below the world dies)
        assertEquals(1, host.runAs("Alice", "kenshi debug battle"));
        // the fight goes on meanwhile: a skeleton hit by its own side's swing may turn on the hitter after it took its hive
        java.util.Set<net.minecraft.world.entity.Entity> skOnHive = new java.util.HashSet<>();
        for (int i = 0; i < 100; i++) {
            host.tick();
            for (var e : host.server().m_129783_().m_8583_())
                if (e instanceof com.alvidor.entity.SkeletonKenshiEntity sk && sk.m_5448_() instanceof com.alvidor.entity.HiveEntity) skOnHive.add(sk);
        }
        run("kc", 1);
        assertEquals(7, skOnHive.size());
    }

    /** /kenshi test is attached; a stand without a player ends with 0 and builds nothing. */
    @Test
    void testScenarioWithoutPlayer() {
        String out = run("kenshi test cage", 0);
        assertFalse(out.contains("Unknown or incomplete") || out.contains("Incorrect argument"), out);
    }

    /** Rules multipliers are set, bounded and reset; alife reports; admin regen asks first. */
    @Test
    void adminAlifeRules() {
        assertTrue(run("kenshi rules xp 2", 1).contains("xp = x2.00"));
        assertTrue(run("kenshi rules xp 20", 0).contains("must not be more than 10.0"));
        assertTrue(run("kenshi rules", 1).contains("xp = x2.00"));
        assertTrue(run("kenshi rules reset", 1).contains("xp = x1.00"));

        assertTrue(run("kenshi alife status", 1).contains("WorldSim: settlements=0"));

        assertTrue(run("kenshi admin regencities", 1).contains("alvidor.cmd.admin.regen.ask"));
        assertTrue(run("kenshi admin map on", 0).contains(NEEDS_PLAYER));
    }

    /** /ks names the known types for an unknown one, /kc and /ktbc clear, /ktb wants a player. */
    @Test
    void battleShortcuts() {
        String ks = run("ks zombie", 0);
        assertTrue(ks.contains("Unknown type") && ks.contains("hive_warrior"), ks);
        assertTrue(run("kc", 1).contains("Removed"));
        assertTrue(run("ktbc", 1).contains("Removed"));
        assertTrue(run("ktb 10 10 1", 0).contains("Players only."));
    }

    /** /kenshi debug base at its full count puts each crossbowman on a walkway and each swordsman in the open yard, none in a wall. */
    @Test
    void debugBaseStandsEveryManOnFooting() {
        host.join("Dana");
        host.op("Dana");
        host.run("tp Dana 300.5 -60 300.5");
        assertEquals(1, host.runAs("Dana", "kenshi debug base 50"));
        var level = host.server().m_129783_();
        int men = 0;
        for (var e : level.m_8583_()) {
            if (!(e instanceof com.alvidor.entity.KenshiMobBase m) || m.getTeamId() != 97 || m.m_20159_()) continue;
            men++;
            var feet = m.m_20183_();
            assertTrue(level.m_8055_(feet).m_60795_(), m.m_7755_().getString() + " stands inside a block at " + m.m_20182_());
            assertFalse(level.m_8055_(feet.m_7495_()).m_60795_(), m.m_7755_().getString() + " has no footing at " + m.m_20182_());
        }
        assertTrue(men >= 40, "only " + men + " of the base's men");
    }

    /** /kenshi spawn enemy squad, with or without a size, spawns members whose AI runs, so they can fight back. */
    @Test
    void enemySquadMembersKeepTheirAi() {
        var level = host.server().m_129783_();
        java.util.Set<net.minecraft.world.entity.Entity> before = new java.util.HashSet<>();
        for (var e : level.m_8583_()) before.add(e);
        run("kenshi spawn enemy squad", 1);
        run("kenshi spawn enemy squad 3", 1);
        int members = 0;
        for (var e : level.m_8583_()) {
            if (!(e instanceof com.alvidor.entity.KenshiMobBase m) || before.contains(m)) continue;
            members++;
            assertFalse(m.m_21525_(), m.m_7755_().getString() + " has its AI off");
        }
        assertTrue(members >= 7, "only " + members + " squad members");
    }

    /** /laws and /voicetest have no gate but need a player. */
    @Test
    void lawsAndVoicetest() {
        assertTrue(run("laws", 0).contains(NEEDS_PLAYER));
        assertTrue(run("voicetest", 0).contains(NEEDS_PLAYER));
    }

    /** Admin tools: possession needs a player, a player action needs a known player, restore needs the city map; a joined player's snapshot gives back its items. */
    @Test
    void adminTools() {
        assertTrue(run("kenshi admin unpossess", 0).contains(NEEDS_PLAYER));
        assertTrue(run("kenshi admin player Steve info", 0).contains("Unknown player"));
        assertTrue(run("kenshi admin factions restore", 0).contains("Карта городов ещё не готова."));

        host.join("Carol");
        host.op("Carol");
        host.runAs("Carol", "kenshi give kats 5");
        assertTrue(run("kenshi admin player Carol snapshot", 1).contains("Carol"));
        assertTrue(run("kenshi admin player Carol items", 1).contains("(1 "));
    }
}
