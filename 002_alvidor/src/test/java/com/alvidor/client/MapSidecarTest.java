/*
 * Parses a small sidecar JSON and checks its exact flag, pins, colours, texel mapping, reuse of
 * results and handling of malformed text.
 */
package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Map: the map's sidecar JSON gives the window and the pins, and places world points on the texture. */
class MapSidecarTest {

    @Test
    void sidecarReadsWindowAndPins() {
        String json = "{\"ox\":100,\"oz\":-50,\"size\":400,"
                + "\"factions\":[{\"name\":\"Holy Nation\",\"x\":300,\"z\":0},{\"x\":1}],"
                + "\"specials\":[{\"label\":\"Ashlands\",\"x\":5,\"z\":6}]}";
        MapSidecar m = MapSidecar.of(json);
        assertTrue(m.exact());
        assertEquals(1, m.factions().size());
        // The second faction entry lacks a name and z and is dropped, so only one pin remains.
        assertEquals(new MapSidecar.Pin("Holy Nation", 300, 0, 0xFFFFFFFF), m.factions().get(0));
        assertEquals(0xFFE7A83C, m.specials().get(0).color());
        // World x 300 is 200 blocks past origin x 100, half of the 400-block window, and lands at
        // texel 256 of 512.
        assertEquals(256.0, m.texelOf(300, m.originX(), 512), 1e-9);
        // Parsing the same text again returns the very same instance.
        assertSame(m, MapSidecar.of(json));
        assertFalse(MapSidecar.of("{not json").exact());
        assertEquals(2.0, MapSidecar.pixelsPerBlock(256, 64), 1e-9);
    }
}
