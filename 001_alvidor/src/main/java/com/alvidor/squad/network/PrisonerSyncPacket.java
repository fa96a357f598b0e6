/*
 * Carries a player's prisoner list from the server to the client, where handle passes the whole
 * packet to PrisonerState. The layout is a count, then each prisoner's id, name, city, releaseAt
 * and ransom, then one trailing serverGameTime. decode reads the same fields in the same order, so
 * a field added to one side must be added at the same place in the other.
 */
package com.alvidor.squad.network;

import com.alvidor.client.gui.PrisonerState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class PrisonerSyncPacket {

    public final List<PrisonerDTO> prisoners;
    public final long serverGameTime;

    /**
     * Flat view of one prisoner record for the wire. releaseAt is already the sum computed by
     * PrisonerSyncHelper, not a duration.
     */
    public static class PrisonerDTO {
        public final UUID   mobId;
        public final String mobName;
        public final String cityName;
        public final long   releaseAt;
        public final int    ransomKats;

        public PrisonerDTO(UUID mobId, String mobName, String cityName,
                           long releaseAt, int ransomKats) {
            this.mobId = mobId; this.mobName = mobName; this.cityName = cityName;
            this.releaseAt = releaseAt; this.ransomKats = ransomKats;
        }
    }

    public PrisonerSyncPacket(List<PrisonerDTO> prisoners, long serverGameTime) {
        this.prisoners = prisoners; this.serverGameTime = serverGameTime;
    }

    public static void encode(PrisonerSyncPacket m, FriendlyByteBuf b) {
        b.m_130130_(m.prisoners.size());
        for (PrisonerDTO p : m.prisoners) {
            // Name and city use a length limit of 32 here and in decode, and the two limits must
            // stay equal.
            b.m_130077_(p.mobId); b.m_130072_(p.mobName, 32); b.m_130072_(p.cityName, 32);
            b.writeLong(p.releaseAt); b.m_130130_(p.ransomKats);
        }
        // Written after the entries, so decode reads it only once all n entries are consumed.
        b.writeLong(m.serverGameTime);
    }

    public static PrisonerSyncPacket decode(FriendlyByteBuf b) {
        int n = b.m_130242_();
        List<PrisonerDTO> ls = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = b.m_130259_(); String name = b.m_130136_(32); String city = b.m_130136_(32);
            long rel = b.readLong(); int kats = b.m_130242_();
            ls.add(new PrisonerDTO(id, name, city, rel, kats));
        }
        long time = b.readLong();
        return new PrisonerSyncPacket(ls, time);
    }

    public static void handle(PrisonerSyncPacket m, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PrisonerState.receiveSync(m)));
        ctx.get().setPacketHandled(true);
    }
}
