/*
 * Carries one AI-setting change from a client to the server. There, handle applies it to the
 * sender's SquadAiConfig and replies with an AiConfigSyncPacket. The domain byte decides what idx
 * and value mean. SORTIE sets toggle idx to value. FOLLOW picks a SquadOrder.FollowStyle by
 * ordinal and also pushes that style into the order of each of the sender's SORTIE squads.
 */
package com.alvidor.squad.network;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class AiConfigSetPacket {

    public static final int SORTIE = 0;
    public static final int FOLLOW = 1;

    public final int     domain;
    public final int     idx;
    public final boolean value;

    public AiConfigSetPacket(int domain, int idx, boolean value) {
        this.domain = domain;
        this.idx    = idx;
        this.value  = value;
    }

    /**
     * Builds a SORTIE-domain change; toggle is the index that handle passes to SquadAiConfig.set.
     */
    public static AiConfigSetPacket toggle(int toggle, boolean v)
    { return new AiConfigSetPacket(SORTIE, toggle, v); }

    /**
     * value is never read in the FOLLOW domain, so false is written only to keep the three-field
     * layout.
     */
    public static AiConfigSetPacket follow(int followOrd)
    { return new AiConfigSetPacket(FOLLOW, followOrd, false); }

    public static void encode(AiConfigSetPacket m, FriendlyByteBuf buf) {
        buf.writeByte(m.domain);
        buf.writeByte(m.idx);
        buf.writeBoolean(m.value);
    }

    public static AiConfigSetPacket decode(FriendlyByteBuf buf) {
        // Only domain is masked to 0..255. idx is read as a signed byte, so an ordinal written as
        // 200 arrives as -56 and fails the FOLLOW range check.
        return new AiConfigSetPacket(buf.readByte() & 0xFF,
                buf.readByte(), buf.readBoolean());
    }

    public static void handle(AiConfigSetPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            SquadAiConfig cfg = SquadAiConfig.get(p.f_8924_);
            switch (m.domain) {
                case SORTIE -> cfg.set(p.m_20148_(), m.idx, m.value);
                case FOLLOW -> {
                    SquadOrder.FollowStyle[] styles = SquadOrder.FollowStyle.values();
                    // An out-of-range ordinal changes nothing, but the sync below is still sent.
                    if (m.idx >= 0 && m.idx < styles.length) {
                        SquadOrder.FollowStyle fs = styles[m.idx];
                        cfg.setFollowStyle(p.m_20148_(), fs);
                        // propagate live to this player's sortie squads
                        for (var sq : PlayerSquadData.get(p.f_8924_).getSquads(p.m_20148_()))
                            if (sq.getCategory() == Squad.Category.SORTIE)
                                sq.getOrder().applyFollowStyle(fs);
                        PlayerSquadData.get(p.f_8924_).m_77762_();
                    }
                }
            }
            // Sent for every packet, including unknown domains and rejected indexes, so the
            // client's view is reset to what the server holds.
            AiConfigSyncPacket.sendTo(p);   // echo the applied state
        });
        ctx.get().setPacketHandled(true);
    }
}
