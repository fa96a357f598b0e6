/*
 * Sends the caster state and a list of perceiving threats from server to client, where
 * `StealthEyeHud` receives them. Each threat travels as three ints: entity id, arc and tier.
 */
package com.alvidor.network;

import com.alvidor.client.gui.StealthEyeHud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the data the stealth eye HUD draws — the caster's state and the threats
 * perceiving them. */
public final class StealthEyePacket {

    /** Caster state. */
    public final byte state;
    /** Each threat: {@code {entity id, arc, tier}}. */
    public final List<int[]> threats;

    public StealthEyePacket(byte state, List<int[]> threats) {
        this.state = state;
        this.threats = threats;
    }

    public static void encode(StealthEyePacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.state);
        // The count is written as one byte and read back masked to the range 0–255, so the list
        // must hold at most 255 threats.
        buf.writeByte(pkt.threats.size());
        for (int[] t : pkt.threats) {
            buf.m_130130_(t[0]);
            // The arc is sent as a short and the tier as a byte, so each must fit in those widths
            // to survive the trip.
            buf.writeShort(t[1]);
            buf.writeByte(t[2]);
        }
    }

    public static StealthEyePacket decode(FriendlyByteBuf buf) {
        byte state = buf.readByte();
        int n = buf.readByte() & 0xFF;
        List<int[]> out = new ArrayList<>(n);
        // Array slots follow the write order: id, arc, tier.
        for (int i = 0; i < n; i++) out.add(new int[]{buf.m_130242_(), buf.readShort(), buf.readByte()});
        return new StealthEyePacket(state, out);
    }

    public static void handle(StealthEyePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The HUD update runs through `KenshiPackets.onClient`.
        KenshiPackets.onClient(ctx, () -> StealthEyeHud.accept(pkt.state, pkt.threats));
    }
}
