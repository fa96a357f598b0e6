package com.alvidor.network;

import com.alvidor.client.gui.DialogScreen;
import com.alvidor.factions.FactionId;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: structured trader lore story facts for the DialogScreen to render.
 * All values are computed on the server; the client only displays them.
 */
public final class TraderLoreResponsePacket {

    public final String cityName;          // "" when not inside a named city
    public final FactionId cityFaction;    // NONE when unknown / no city
    public final int relToPlayer;          // 0 when faction unknown
    public final FactionId rivalFaction;   // NONE when the faction has no war or enemy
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
        // Fields must be written in the order decode reads them: name, faction, reputation, rival,
        // rival relation. The 48 limit must match the one in decode.
        buf.m_130072_(pkt.cityName, 48);
        buf.m_130068_(pkt.cityFaction);
        // Paired with m_130242_ in decode; keep each writer and reader pair in step.
        buf.m_130130_(pkt.relToPlayer);
        buf.m_130068_(pkt.rivalFaction);
        buf.m_130130_(pkt.rivalRelation);
    }

    public static TraderLoreResponsePacket decode(FriendlyByteBuf buf) {
        return new TraderLoreResponsePacket(buf.m_130136_(48),
                buf.m_130066_(FactionId.class), buf.m_130242_(),
                buf.m_130066_(FactionId.class), buf.m_130242_());
    }

    public static void handle(TraderLoreResponsePacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs this only on the client, so the client-only DialogScreen is not loaded
        // on a dedicated server. The nested supplier delays touching it until then.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DialogScreen.showTraderLore(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
