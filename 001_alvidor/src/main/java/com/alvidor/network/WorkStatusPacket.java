package com.alvidor.network;

import com.alvidor.client.gui.ClientWorkStatus;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * City work status, server → client. For each live {@code city:WORK} citizen, whether they are
 * work-driven and, if so, the category of their current step. The client caches it via
 * {@link ClientWorkStatus}.
 */
public final class WorkStatusPacket {

    /** Per-worker state. {@code kind}: 0 = free-roaming, 1 = work-driven with an active step,
     *  2 = driven but without an active step. {@code job} is the active step's kind ordinal, or -1. */
    public record Entry(UUID id, String name, byte kind, int job) {}

    /**
     * Entries keep the order in which squads and their members were walked in sendTo.
     */
    public final List<Entry> entries;

    public WorkStatusPacket(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * Wire layout: count, then per entry the id, name (cap 32), kind and job. decode reads the
     * same fields in the same order with the same cap, so change both together.
     */
    public static void encode(WorkStatusPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entries.size());
        for (Entry e : pkt.entries) {
            buf.m_130077_(e.id());
            buf.m_130072_(e.name().length() > 32 ? e.name().substring(0, 32) : e.name(), 32);
            buf.writeByte(e.kind());
            buf.m_130130_(e.job());
        }
    }

    public static WorkStatusPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so the reads follow Entry's
            // component order: id, name, kind, job.
            list.add(new Entry(buf.m_130259_(), buf.m_130136_(32), buf.readByte(), buf.m_130242_()));
        }
        return new WorkStatusPacket(list);
    }

    public static void handle(WorkStatusPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread, and only on the client dist; on a dedicated server the packet
        // does nothing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientWorkStatus.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /** Snapshot the status of the player's city work-squad workers and send it to them. */
    public static void sendTo(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        List<Entry> out = new ArrayList<>();
        for (Squad s : PlayerSquadData.get(level).getSquads(owner)) {
            // Only CITY squads with the WORK role are reported; members of any other squad get no
            // entry.
            if (s.getCategory() != Squad.Category.CITY || s.getCityRole() != Squad.CityRole.WORK) continue;
            for (UUID memberId : s.getMembers()) {
                // A member that doesn't resolve to a KenshiMobBase (null included), or isn't a
                // city worker right now, is left out, so the list can be shorter than the squad.
                if (level.m_8791_(memberId) instanceof KenshiMobBase mob
                        && SquadAiConfig.isCityWorker(mob, level)) {
                    byte kind;
                    // Stays -1 unless an active step is found, so kind 0 and kind 2 always carry
                    // -1.
                    int job = -1;
                    if (!WorkDispatch.isDriven(mob, level)) {
                        kind = 0;
                    } else {
                        WorkPlan.WorkTask active = mob.work.peekActive(level);
                        // job is an enum ordinal, so reordering that enum changes what the client
                        // reads.
                        if (active != null) { kind = 1; job = active.kind().ordinal(); } else kind = 2;
                    }
                    out.add(new Entry(memberId, mob.m_7755_().getString(), kind, job));
                }
            }
        }
        // Sent only to this player, and sent even when the list is empty.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new WorkStatusPacket(out));
    }
}
