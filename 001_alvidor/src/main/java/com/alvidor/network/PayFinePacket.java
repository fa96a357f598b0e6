package com.alvidor.network;

import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.EconomyHelper;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: the player pays off the fine a law authority holds against them.
 *
 * The authority is identified by a key resolved server-side. The cost is taken
 * from the server's stored fine, never from the client, and the payment only
 * goes through if the player can actually hand over that many kats.
 */
public final class PayFinePacket {

    public final String authKey;

    public PayFinePacket(String authKey) { this.authKey = authKey; }

    public static void encode(PayFinePacket pkt, FriendlyByteBuf buf) {
        // The length cap of 48 must match the one in decode.
        buf.m_130072_(pkt.authKey, 48);
    }

    public static PayFinePacket decode(FriendlyByteBuf buf) {
        return new PayFinePacket(buf.m_130136_(48));
    }

    public static void handle(PayFinePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            // The key is parsed on the main thread. An unknown key ends the handler quietly.
            LawAuthority law = LawAuthority.parse(pkt.authKey);
            if (law.isNone()) return;           // unknown authority key
            CrimeData cd = CrimeData.get(player.m_284548_());
            // The fine is looked up from the server's own record for this player and authority.
            // The packet carries only the key.
            int cost = cd.fineCost(player.m_20148_(), law);
            if (cost <= 0) return;              // nothing outstanding with this authority

            // Take the exact amount first; if the player can't pay, nothing is
            // deducted and the fine stands.
            if (!EconomyHelper.tryRemoveKats(player, cost)) {
                player.m_213846_(Component.m_237110_(
                        "alvidor.msg.law.fine_no_kats", cost)
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            // The fine is cleared only after the kats were removed. If that removal fails, the
            // fine stays on record.
            cd.payFine(player.m_20148_(), law);
            // A faction's fine also settles the player's debt with that faction.
            if (!law.isPlayer()) {
                // A player authority has no faction debt, so only faction authorities settle one.
                FactionManager.get(player.m_284548_()).settleDebt(player.m_20148_(), law.faction());
            }
            player.m_213846_(Component.m_237110_("alvidor.msg.law.fine_paid",
                    law.displayName(player.m_284548_()), cost).m_130940_(ChatFormatting.GOLD));
            // The wanted state is resynced after the fine and debt are cleared, so the client sees
            // the new state.
            CrimeHandler.syncWanted(player.m_284548_(), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
