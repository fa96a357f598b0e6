package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvidor.block.KenshiBlocks;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Wood: a boat's synced wood number always names a family; each tree's log names its family. */
class WoodFamilyTest {

    @Test
    void syncedWoodNumbersWrap() throws Exception {
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
        assertEquals(KWood.DUSTWOOD, KWood.byOrdinal(0));
        assertEquals(KWood.ASHWOOD, KWood.byOrdinal(7));
        assertEquals(KWood.VARNISHED, KWood.byOrdinal(-1));
        // Each tree's log names its family; varnished wood has no log, so nothing (not even null) maps to it.
        assertEquals(KWood.IRONWOOD, KWood.byLog(KenshiBlocks.IRONWOOD_LOG.get()));
        assertNull(KWood.byLog(null));
    }
}
