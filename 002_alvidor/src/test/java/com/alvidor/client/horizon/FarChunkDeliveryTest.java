/*
 * Builds a small far chunk, round-trips it through FarChunkPacket's encode and decode, hands the
 * decoded packet to its handler, and checks that the client's known column count grew by one while
 * the horizon native stays off.
 */
package com.alvidor.client.horizon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvidor.horizon.FarChunkPacket;
import com.alvidor.horizon.FarColumns;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** A far chunk from the server crosses the wire whole and lands in the client's column
 *  store; without the kenshi_far native the synthetic horizon stays off. */
class FarChunkDeliveryTest {

    @Test
    void farChunkReachesTheClientStore() {
        System.setProperty("alvidor.dist", "client");
        new Minecraft().f_91063_ = new GameRenderer();
        FarColumns.Chunk c = FarColumns.Chunk.empty();
        // A few non-zero cells in the count, span and state arrays make the round trip carry data
        // rather than an empty chunk.
        c.count()[5] = 1;
        c.spans()[40] = 70;
        c.spans()[41] = 60;
        c.states()[20] = 42;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        FarChunkPacket.encode(new FarChunkPacket(-3, 12, c), buf);
        FarChunkPacket back = FarChunkPacket.decode(buf);
        // No bytes left over shows that decode read exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        // Counted just before handling, so the check holds whatever earlier tests stored.
        int before = HorizonColumns.known();
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null);
        FarChunkPacket.handle(back, () -> ctx);
        assertEquals(before + 1, HorizonColumns.known());
        assertFalse(HorizonNative.on());
    }
}
