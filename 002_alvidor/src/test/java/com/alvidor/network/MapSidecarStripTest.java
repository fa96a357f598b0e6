package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import com.alvidor.TestHost;

import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** The map sidecar streamed to clients loses its city and village lists (no spoilers of
 *  undiscovered places) and keeps the rest. */
class MapSidecarStripTest {

    /** One host a JVM (the host keeps global state): the cases share it. */
    private static Main host;

    private static Main host() throws Exception {
        return host != null ? host : (host = TestHost.server(1));
    }

    @Test
    void sidecarIsSentWithoutSettlements() {
        byte[] json = "{\"ox\":1,\"cities\":[{\"name\":\"A\"}],\"villages\":[],\"specials\":[]}"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("{\"ox\":1,\"specials\":[]}",
                new String(MapStream.withoutSettlements(json), StandardCharsets.UTF_8));
    }

    /** A sidecar on disk that is not a JSON object counts as unread: it is not sent with its city list. */
    @Test
    void aSidecarThatIsNoJsonObjectIsNotSent() throws Exception {
        Main h = host();
        ServerPlayer cy = h.join("Cy");
        java.nio.file.Path sidecar = cy.m_20194_().m_129843_(LevelResource.f_78182_).resolve("kenshi_map.json");
        Files.write(sidecar, "[{\"cities\":[{\"name\":\"A\"}]}]".getBytes(StandardCharsets.UTF_8));
        TestHost.send(cy, new MapRequestPacket(3, 0L));
        long deadline = System.currentTimeMillis() + 60_000;
        while (sidecarTo(cy).isEmpty() && System.currentTimeMillis() < deadline) {
            h.tick();
            Thread.sleep(5);
        }
        Files.delete(sidecar); // the game folder outlives this test
        assertEquals(List.of(0), sidecarTo(cy).stream().map(c -> c.total).toList(), "the unread sidecar is answered as unread");
    }

    private static List<MapChunkPacket> sidecarTo(ServerPlayer p) {
        return KenshiPackets.CHANNEL.sentTo(p).stream()
                .filter(m -> m instanceof MapChunkPacket c && c.which == 3).map(m -> (MapChunkPacket) m).toList();
    }

    private static List<MapChunkPacket> chunksTo(ServerPlayer p) {
        return KenshiPackets.CHANNEL.sentTo(p).stream()
                .filter(m -> m instanceof MapChunkPacket c && c.which == 0).map(m -> (MapChunkPacket) m).toList();
    }

    /** Two players ask for the same map file while it is read from disk: the one who holds it is
     *  told it is up to date, the one who does not gets it. */
    @Test
    void eachWaitingPlayerIsAnsweredForTheMapHeHolds() throws Exception {
        Main h = host();
        ServerPlayer ann = h.join("Ann");
        ServerPlayer bob = h.join("Bob");
        byte[] map = new byte[20000];
        new Random(7).nextBytes(map);
        Files.write(ann.m_20194_().m_129843_(LevelResource.f_78182_).resolve("kenshi_map.png"), map);

        // Ann holds this map, Bob an older one; both ask before the read is done
        TestHost.send(ann, new MapRequestPacket(0, MapStream.hashOf(map)));
        TestHost.send(bob, new MapRequestPacket(0, 12345L));
        for (int i = 0; i < 400 && (chunksTo(ann).isEmpty() || chunksTo(bob).isEmpty()); i++) {
            h.tick();
            Thread.sleep(5);
        }
        assertTrue(chunksTo(ann).stream().anyMatch(c -> c.seq == MapStream.SEQ_UP_TO_DATE), "Ann was sent the map she holds");
        assertTrue(chunksTo(bob).stream().anyMatch(c -> c.seq == 0 && c.data.length > 0)
                && chunksTo(bob).stream().noneMatch(c -> c.seq == MapStream.SEQ_UP_TO_DATE),
                "Bob, who holds an older map, was told his is up to date");
    }
}
