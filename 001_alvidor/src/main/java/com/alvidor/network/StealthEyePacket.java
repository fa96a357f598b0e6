/*
 * Sends a stealth-eye state byte and a list of threat entries to the client, where
 * `StealthEyeHud.accept` receives them on the main thread. Each entry is packed into smaller
 * integer types, so only values within those ranges come back unchanged.
 */
package com.alvidor.network;

import com.alvidor.client.gui.StealthEyeHud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client stealth-eye state plus the list of nearby threats. */
public final class StealthEyePacket {

    public final byte state;
    /** One three-int entry per threat, sent as a var-int, a short and a byte. */
    public final List<int[]> threats;

    public StealthEyePacket(byte state, List<int[]> threats) {
        this.state   = state;
        this.threats = threats;
    }

    public static void encode(StealthEyePacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.state);
        // The count is a single byte read back unsigned, so lists of 0 to 255 entries round-trip.
        buf.writeByte(pkt.threats.size());
        for (int[] t : pkt.threats) {
            buf.m_130130_(t[0]);
            buf.writeShort(t[1]);
            buf.writeByte(t[2]);
        }
    }

    public static StealthEyePacket decode(FriendlyByteBuf buf) {
        byte state = buf.readByte();
        int  n     = buf.readByte() & 0xFF;
        List<int[]> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new int[]{ buf.m_130242_(), buf.readShort(), buf.readByte() });
        return new StealthEyePacket(state, out);
    }

    public static void handle(StealthEyePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> StealthEyeHud.accept(pkt.state, pkt.threats)));
        ctx.get().setPacketHandled(true);
    }
}
