package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Squad select C2S. Selecting a squad does NOT assemble/gather it on the player; instead the
 * server sends the entity ids of its loaded members back via SquadHighlightPacket so the client
 * can highlight them. No squad state changes here.
 */
public final class SquadSelectPacket {
    public final UUID squadId;

    public SquadSelectPacket(UUID squadId) {
        this.squadId = squadId;
    }

    public static void encode(SquadSelectPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.squadId);
    }

    public static SquadSelectPacket decode(FriendlyByteBuf buf) {
        return new SquadSelectPacket(buf.m_130259_());
    }

    /**
     * Read-only: no squad data is changed or marked for saving, and no squad sync follows.
     */
    public static void handle(SquadSelectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            ServerLevel level = player.m_284548_();
            // Send the selected squad's member entity ids so the client can highlight them.
            // No movement, no gather.
            Squad sq = psd.findSquad(player.m_20148_(), msg.squadId);
            // A reply is always sent. An unknown or folded squad, or one with no members loaded in
            // the player's level, yields an empty id list.
            List<Integer> ids = new ArrayList<>();
            if (sq != null && !sq.isFolded()) {
                for (UUID mid : sq.getMembers()) {
                    Entity e = level.m_8791_(mid);
                    // Int entity ids are sent rather than UUIDs. Members in other levels or not
                    // loaded are left out.
                    if (e instanceof KenshiMobBase km) ids.add(km.m_19879_());
                }
            }
            KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SquadHighlightPacket(ids.stream().mapToInt(Integer::intValue).toArray(), HIGHLIGHT_TICKS));
        });
        ctx.get().setPacketHandled(true);
    }

    private static final int HIGHLIGHT_TICKS = 60;
}
