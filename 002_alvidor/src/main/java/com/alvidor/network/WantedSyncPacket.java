/*
 * Sends a server-to-client snapshot of a player's active wanted entries and remaining jail time.
 * The server builds it with of, which reads CrimeData and turns each authority's display name into
 * a plain string, so the client does no lookup of its own. encode and decode move the lines field
 * by field in one fixed order. handle passes the decoded packet to WantedClientCache on the
 * client's work queue.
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
 * S2C 스냅샷: 현재 유효한 수배 목록 + 구금 잔여 틱. 장소명과 당국 이름은
 * 인코드 전에 서버에서 해석해 함께 전송한다.
 *
 * lines: 활성 수배 목록(expireRemainTicks = -1 이면 만료 없음).
 * jailRemainTicks: 구금 잔여 틱(0=비구금).
 */
public final class WantedSyncPacket {

    /**
     * One wanted entry as the client sees it. expireRemainTicks is relative to the server tick the
     * snapshot was built at, not an absolute time, and fineKats carries the entry's ransom value.
     */
    public record Line(String placeName, String crimeTitle,
                       int jailTicks, String authKey, String authName,
                       long expireRemainTicks, boolean payable, int fineKats) {}

    public final List<Line> lines;
    public final long jailRemainTicks;

    public WantedSyncPacket(List<Line> lines, long jailRemainTicks) {
        this.lines = lines;
        this.jailRemainTicks = jailRemainTicks;
    }

    /** 서버 측 빌드 — 스냅샷 조립. */
    public static WantedSyncPacket of(CrimeData crimeData, ServerLevel level,
                                      UUID player, long now) {
        List<Line> out = new ArrayList<>();
        for (CrimeData.Entry e : crimeData.wantedOf(player)) {
            // Long.MAX_VALUE marks an entry that never expires and is sent as -1. Otherwise the
            // remaining time is clamped at zero: expireAt 1200 at now 1000 gives 200, and expireAt
            // 900 gives 0.
            long expireRemain = e.expireAt() == Long.MAX_VALUE ?
                    -1L : Math.max(0, e.expireAt() - now);
            out.add(new Line(e.placeName(), e.title(),
                    e.jailTicks(), e.authority().key(),
                    e.authority().displayName(level).getString(),
                    expireRemain, e.payable(), e.ransom()));
        }
        // The clamp keeps a past release time at 0, which the client reads as not jailed;
        // jailedUntil 5000 at now 4800 gives 200 ticks left.
        long remain = Math.max(0, crimeData.jailedUntil(player) - now);
        return new WantedSyncPacket(out, remain);
    }

    public static void encode(WantedSyncPacket pkt, FriendlyByteBuf buf) {
        // The count goes first so decode can size its list and loop exactly n times.
        buf.m_130130_(pkt.lines.size());
        for (Line l : pkt.lines) {
            // Each string limit here (48) must equal the one decode passes for the same field, or
            // the two sides disagree on the payload.
            buf.m_130072_(l.placeName(), 48);
            buf.m_130072_(l.crimeTitle(), 48);
            buf.m_130130_(l.jailTicks());
            buf.m_130072_(l.authKey(), 48);
            buf.m_130072_(l.authName(), 48);
            // A signed long keeps the -1 "never expires" value intact.
            buf.writeLong(l.expireRemainTicks());
            buf.writeBoolean(l.payable());
            buf.m_130130_(l.fineKats());
        }
        // jailRemainTicks is written after all lines, so decode reads it only once the loop is
        // done.
        buf.m_130103_(pkt.jailRemainTicks);
    }

    public static WantedSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The arguments are evaluated left to right, so their order must match the write order
            // in encode field for field.
            lines.add(new Line(buf.m_130136_(48), buf.m_130136_(48),
                    buf.m_130242_(), buf.m_130136_(48), buf.m_130136_(48),
                    buf.readLong(), buf.readBoolean(), buf.m_130242_()));
        }
        return new WantedSyncPacket(lines, buf.m_130258_());
    }

    public static void handle(WantedSyncPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the main thread through enqueueWork, and DistExecutor limits it to the
        // client, where WantedClientCache exists.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WantedClientCache.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
