package com.alvidor.gametest;

import java.io.ByteArrayOutputStream;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game tests that stood on the host's blocks, tools, tags and fire pass from the console's {@code test run}. */
class HostBlocksGameTestsTest {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, out);
    }

    private static void passes(String... names) throws Exception {
        TestHost.gameTestsPass(h, out, names);
    }

    /** A fire block sets an entity in it on fire, which then burns (its fire ticks were always 0). */
    @Test
    void fireSetsOnFire() throws Exception {
        passes("shelldepsgametest.fireignites");
    }

    /** The tag files of one name in all packs are merged (the host's logs and leaves with the mod's); the oak leaves are leaves. */
    @Test
    void tagFilesOfOneNameMerge() throws Exception {
        passes("choppedcrowngametest.choppedlogreleasescrownbutnotrelict");
    }

    /** An iron pickaxe digs stone at its tier's speed, the player's destroy speed is the tool's (it was 0), and stone drops its loot. */
    @Test
    void pickaxeDigsStone() throws Exception {
        passes("pre1hotfixgametest.pre1pickaxeminesstone");
    }

    /** The mod's doors are in the axe's tag and as strong as the host's doors they copy (their strength was 0). */
    @Test
    void doorsAreAxeMineable() throws Exception {
        passes("doorlockgametest.doorsareharvestable");
    }
}
