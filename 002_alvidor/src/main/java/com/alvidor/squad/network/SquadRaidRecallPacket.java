package com.alvidor.squad.network;

import com.alvidor.entity.siege.RaidMarchSim;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: recall the sender's raid home (the retreat flag on a raiding squad card).
 * The packet names no squad: a player has at most one raid in flight, and the server finds it
 * by owner ({@link RaidMarchSim#recall}).
 */
public final class SquadRaidRecallPacket {

    public SquadRaidRecallPacket() {}

    public static void encode(SquadRaidRecallPacket msg, FriendlyByteBuf buf) {
        // no payload
    }

    public static SquadRaidRecallPacket decode(FriendlyByteBuf buf) {
        return new SquadRaidRecallPacket();
    }

    public static void handle(SquadRaidRecallPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // A null sender queues nothing, but the packet is still marked handled.
        if (sender != null) {
            ctx.get().enqueueWork(() -> {
                boolean any = RaidMarchSim.recall(sender.m_284548_(), sender.m_20148_());
                sender.m_5661_(Component.m_237115_(any
                        ? "alvidor.msg.squad.raid_recalled" : "alvidor.msg.squad.raid_none"), true);
                // The card loses its raiding mark once the column heads home.
                SquadSyncHelper.syncToPlayer(sender);
            });
        }
        ctx.get().setPacketHandled(true);
    }
}
