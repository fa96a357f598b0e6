package com.alvidor.horizon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alvidor.TestHost;
import com.alvidor.network.KenshiPackets;
import host.Main;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Far horizon: past a joined player's view the loaded chunks are sent, the others once a ticket loads them, with their columns. */
class FarChunkServiceTest {

    @Test
    void chunksBeyondTheViewAreSentWithTheirColumns() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.server().m_129783_().m_46597_(new BlockPos(10 * 16 + 3, 70, 16 + 5), Blocks.f_50069_.m_49966_()); // chunk 10, 1: just past the view of 10
        for (int i = 0; i < 6 || i < 2000 && FarChunkReturnTest.farChunks(alice) < 8; i++) h.tick(); // the nearest ring's eight, (10, 1) among them; a loaded machine sends fewer a tick
        Map<String, FarColumns.Chunk> sent = new HashMap<>();
        for (Object m : KenshiPackets.CHANNEL.sentTo(alice)) {
            if (!(m instanceof FarChunkPacket p)) continue;
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            FarChunkPacket.encode(p, buf);
            sent.put(buf.readInt() + "," + buf.readInt(), FarColumns.read(buf));
        }
        assertTrue(sent.size() > 1 && sent.containsKey("10,1"), sent.keySet().toString());
        assertEquals(1, sent.get("10,1").count()[5 * 16 + 3], "the column with the stone has one run");
        assertEquals(0, sent.get("10,1").count()[0]);
    }
}
