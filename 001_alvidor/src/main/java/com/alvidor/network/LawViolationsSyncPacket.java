/*
 * Sends the server's jail list to the client. The packet holds a count, then for each JailedMember
 * a player name, a city name and the remaining jail ticks. decode builds these into a fresh list,
 * and the whole packet is handed to LawViolationsClientCache on the client.
 */
package com.alvidor.network;

import com.alvidor.client.LawViolationsClientCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent S2C: server's snapshot of the current set of (player -> jailed-city)
 * associations with the remaining jail ticks.
 */
public final class LawViolationsSyncPacket {

    public final List<JailedMember> jailed;

    public record JailedMember(String playerName, String cityName, long jailRemainTicks) {}

    public LawViolationsSyncPacket(List<JailedMember> jailed) {
        this.jailed = jailed;
    }

    public static void encode(LawViolationsSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.jailed.size());
        for (JailedMember m : pkt.jailed) {
            // Player names use a 32 argument and city names 48; decode passes the same values in
            // the same order.
            buf.m_130072_(m.playerName(), 32);
            buf.m_130072_(m.cityName(), 48);
            buf.m_130103_(m.jailRemainTicks());
        }
    }

    public static LawViolationsSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // Capacity is capped by the readable bytes, so a declared count larger than the remaining
        // buffer does not reserve that many slots. The loop still runs n times.
        List<JailedMember> out = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes())));
        for (int i = 0; i < n; i++) {
            out.add(new JailedMember(buf.m_130136_(32), buf.m_130136_(48), buf.m_130258_()));
        }
        return new LawViolationsSyncPacket(out);
    }

    public static void handle(LawViolationsSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LawViolationsClientCache.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
