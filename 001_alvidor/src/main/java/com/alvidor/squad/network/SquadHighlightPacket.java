/*
 * Tells the receiving side to make the given entity ids glow for a number of ticks through
 * SelectionGlow. The id array is decoded with a limit of 16, and ticks as a variable-length int.
 * handle passes both straight to SelectionGlow.show on the work queue.
 */
package com.alvidor.squad.network;

import com.alvidor.squad.SelectionGlow;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class SquadHighlightPacket {

    public final int[] entityIds;
    public final int   ticks;

    public SquadHighlightPacket(int[] entityIds, int ticks) {
        this.entityIds = entityIds; this.ticks = ticks;
    }

    public static void encode(SquadHighlightPacket m, FriendlyByteBuf b) {
        b.m_130089_(m.entityIds); b.m_130130_(m.ticks);
    }

    public static SquadHighlightPacket decode(FriendlyByteBuf b) {
        return new SquadHighlightPacket(b.m_130116_(16), b.m_130242_());
    }

    public static void handle(SquadHighlightPacket m, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> SelectionGlow.show(m.entityIds, m.ticks));
        ctx.get().setPacketHandled(true);
    }
}
