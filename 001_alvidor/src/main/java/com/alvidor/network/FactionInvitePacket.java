/*
 * Handles a request to invite an online player, found by name, into the sender's faction, on the
 * server thread. The handler first requires that the sender owns a beacon, then resolves the
 * trimmed name, then lets PlayerFactionData.invite decide. Each failed step ends the handler. A
 * missing beacon is dropped without a word, while an unknown name and a rejected invite each get a
 * message. On success the inviter's beacon screen is rebuilt after both players are told.
 */
package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.territory.TerritoryData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * <p>Приглашение онлайн-игрока по нику в свою фракцию (C2S). Приглашать может только
 * игрок, у которого есть маяк. Если приглашение создано, приглашённый получает
 * чат-сообщение, а пригласивший — обновлённый экран маяка.</p>
 */
public final class FactionInvitePacket {

    /**
     * Nickname as typed; whitespace around it is trimmed in handle before the lookup.
     */
    public final String name;

    public FactionInvitePacket(String name) { this.name = name; }

    public static void encode(FactionInvitePacket pkt, FriendlyByteBuf buf) {
        // The limit of 32 is the same in encode and decode and must stay equal on both sides.
        buf.m_130072_(pkt.name, 32);
    }

    public static FactionInvitePacket decode(FriendlyByteBuf buf) {
        return new FactionInvitePacket(buf.m_130136_(32));
    }

    public static void handle(FactionInvitePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            TerritoryData td = TerritoryData.get(sp.m_284548_());
            // A sender without a beacon is dropped with no message.
            if (td.beaconOf(sp.m_20148_()) == null) return;
            // A null result here is reported to the sender as ally not found.
            ServerPlayer target = sp.m_20194_().m_6846_().m_11255_(pkt.name.trim());
            if (target == null) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.beacon.ally_not_found"), true);
                return;
            }
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            PlayerFactionData.InviteResult result =
                    pf.invite(sp.m_20148_(), target.m_20148_());
            // Every result other than OK gives the same generic message, so the sender is not told
            // which check failed.
            if (result != PlayerFactionData.InviteResult.OK) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.faction.invite_failed"), true);
                return;
            }
            sp.m_5661_(Component.m_237110_("alvidor.msg.faction.invite_sent",
                    target.m_7755_().getString()), true);
            // The target's message names the inviter and the faction name from nameOf for the
            // inviter's UUID.
            target.m_5661_(Component.m_237110_("alvidor.msg.faction.invite_received",
                    sp.m_7755_().getString(), pf.nameOf(sp.m_20148_())), false);
            // Обновляем экран маяка у пригласившего.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // A null snapshot skips the refresh only; the invite is already recorded.
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
