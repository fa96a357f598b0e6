package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Job 83: the map sidecar streamed to clients loses its city and village lists (no spoilers of
 *  undiscovered places) and keeps the rest. */
class MapSidecarStripTest {

    @Test
    void sidecarIsSentWithoutSettlements() {
        byte[] json = "{\"ox\":1,\"cities\":[{\"name\":\"A\"}],\"villages\":[],\"specials\":[]}"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("{\"ox\":1,\"specials\":[]}",
                new String(MapStream.withoutSettlements(json), StandardCharsets.UTF_8));
    }
}
