/*
 * Carries a player's wanted list and remaining jail time from the server to the client. of()
 * builds the snapshot from CrimeData against a given tick, encode and decode move it field by
 * field in the same order, and handle passes it, on the client only, to WantedClientCache.
 */
package com.alvidor.network;

import com.alvidor.client.WantedClientCache;
import com.alvidor.crime.CrimeData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: the player's standing snapshot — one {@link Line} per wanted
 * entry (place, crime, who posted it) plus their jail sentence remainder.
 */
public final class WantedSyncPacket {

    /** @param expireRemainTicks ticks left on the crime's forgiveness
     *                           clock; negative = never forgiven. */
    public record Line(String placeName, String crimeTitle, int jailTicks,
                       String authKey, String authName, long expireRemainTicks,
                       boolean payable, int fineKats) {
    }

    /**
     * Encoded after a count, so decode can presize its list and read exactly that many lines.
     */
    public final List<Line> lines;
    public final long jailRemainTicks;

    public WantedSyncPacket(List<Line> lines, long jailRemainTicks) {
        this.lines = lines;
        this.jailRemainTicks = jailRemainTicks;
    }

    /** Snapshot from the server's crime book (called server-side). */
    public static WantedSyncPacket of(CrimeData cd, ServerLevel level,
                                      UUID player, long now) {
        List<Line> out = new ArrayList<>();
        for (CrimeData.Entry e : cd.wantedOf(player)) {
            // Long.MAX_VALUE marks a crime that never expires and becomes -1. Otherwise the
            // remainder is clamped at 0, so expireAt 1000 with now 1200 gives 0, not -200.
            long expireRemain = e.expireAt() == Long.MAX_VALUE
                    ? -1L : Math.max(0L, e.expireAt() - now);
            // The authority's display name is resolved against the level here and sent as a plain
            // string.
            out.add(new Line(e.placeName(), e.crime().titleKey(),
                    e.crime().jailTicks, e.authority().key(),
                    e.authority().displayName(level).getString(), expireRemain,
                    e.crime().payable(), e.crime().fineKats()));
        }
        // Clamped at 0 once now passes the jailedUntil tick, so the client never sees a negative
        // sentence.
        long remain = Math.max(0L, cd.jailedUntil(player) - now);
        return new WantedSyncPacket(out, remain);
    }

    public static void encode(WantedSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.lines.size());
        for (Line l : pkt.lines) {
            // Every string uses the same limit of 48 on both writer and reader, and decode must
            // read the fields in exactly this order.
            buf.m_130072_(l.placeName(), 48);
            buf.m_130072_(l.crimeTitle(), 48);
            buf.m_130130_(l.jailTicks());
            buf.m_130072_(l.authKey(), 48);
            buf.m_130072_(l.authName(), 48);
            buf.writeLong(l.expireRemainTicks());
            buf.writeBoolean(l.payable());
            buf.m_130130_(l.fineKats());
        }
        // The jail remainder goes after all lines; decode reads it with m_130258_, which must stay
        // paired with m_130103_.
        buf.m_130103_(pkt.jailRemainTicks);
    }

    public static WantedSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            lines.add(new Line(buf.m_130136_(48), buf.m_130136_(48),
                    buf.m_130242_(), buf.m_130136_(48), buf.m_130136_(48),
                    buf.readLong(), buf.readBoolean(), buf.m_130242_()));
        }
        return new WantedSyncPacket(lines, buf.m_130258_());
    }

    public static void handle(WantedSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The cache update is queued for the main thread and runs only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WantedClientCache.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
