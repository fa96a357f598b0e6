/*
 * Builds the prisoner list for one player and sends it to that player alone. Each record becomes a
 * PrisonerDTO with an absolute release time: a prisoner arrested at tick 1000 with a 24000-tick
 * sentence gets releaseAt 25000. The list is sent together with the level's m_46467_() value, read
 * at send time.
 */
package com.alvidor.squad.network;

import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.PrisonerData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class PrisonerSyncHelper {

    private PrisonerSyncHelper() {}

    public static void syncToPlayer(ServerPlayer p) {
        PrisonerData pd = PrisonerData.get(p.m_284548_());
        List<PrisonerSyncPacket.PrisonerDTO> list = new ArrayList<>();
        for (PrisonerData.Record r : pd.of(p.m_20148_()))
            list.add(new PrisonerSyncPacket.PrisonerDTO(r.mobId, r.mobName, r.cityName,
                    r.arrestedAt + r.sentenceTicks, r.ransomKats));
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new PrisonerSyncPacket(list, p.m_284548_().m_46467_()));
    }
}
