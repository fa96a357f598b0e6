package com.alvidor.network;

import com.alvidor.client.gui.DialogScreen;
import com.alvidor.factions.FactionId;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's answer for the trader's chat: {@code cityName} - the city's name,
 * or empty outside any city; {@code cityFaction} - who the city belongs to;
 * {@code relToPlayer} - the player's reputation with it; {@code rivalFaction} -
 * the most-hostile enemy of the city's faction, or {@code NONE};
 * {@code rivalRelation} - the exact relation value with that enemy.
 */
public final class TraderLoreResponsePacket {

    public final String cityName;
    public final FactionId cityFaction;
    public final int relToPlayer;
    public final FactionId rivalFaction;
    public final int rivalRelation;

    public TraderLoreResponsePacket(String cityName, FactionId cityFaction, int relToPlayer,
                                    FactionId rivalFaction, int rivalRelation) {
        this.cityName = cityName;
        this.cityFaction = cityFaction;
        this.relToPlayer = relToPlayer;
        this.rivalFaction = rivalFaction;
        this.rivalRelation = rivalRelation;
    }

    public static void encode(TraderLoreResponsePacket pkt, FriendlyByteBuf buf) {
        // The 48-character limit here must match the one in decode.
        buf.m_130072_(pkt.cityName, 48);
        buf.m_130068_(pkt.cityFaction);
        buf.m_130130_(pkt.relToPlayer);
        buf.m_130068_(pkt.rivalFaction);
        buf.m_130130_(pkt.rivalRelation);
    }

    /**
     * Reads in exactly the order encode writes: name, city faction, reputation, rival, rival
     * relation. Both sides must share the same FactionId enum.
     */
    public static TraderLoreResponsePacket decode(FriendlyByteBuf buf) {
        return new TraderLoreResponsePacket(buf.m_130136_(48), buf.m_130066_(FactionId.class),
                buf.m_130242_(), buf.m_130066_(FactionId.class), buf.m_130242_());
    }

    public static void handle(TraderLoreResponsePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the screen call only on a client, so the screen class is never touched
        // on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DialogScreen.showTraderLore(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
