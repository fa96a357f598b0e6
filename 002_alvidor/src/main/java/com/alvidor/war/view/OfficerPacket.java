/*
 * Carries a client's request to give or take officer rank from a faction member, and applies it on
 * the server. encode and decode move the member id and then the flag, in the same order. handle
 * queues work that asks the faction data to make the change for the sending player. It then
 * replies with a feedback message and sends back a freshly built beacon screen snapshot.
 */
package com.alvidor.war.view;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.network.KenshiPackets;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Запрос клиента назначить участника фракции офицером или снять звание; сервер
 * отвечает итогом и свежим снимком экрана маяка. */
public final class OfficerPacket {

    /**
     * Id of the faction member whose rank is being changed.
     */
    public final UUID member;
    /**
     * True to grant officer rank, false to remove it.
     */
    public final boolean officer;

    public OfficerPacket(UUID member, boolean officer) {
        this.member = member;
        this.officer = officer;
    }

    public static void encode(OfficerPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.member);
        b.writeBoolean(p.officer);
    }

    public static OfficerPacket decode(FriendlyByteBuf b) {
        return new OfficerPacket(b.m_130259_(), b.readBoolean());
    }

    /**
     * The change is queued, not run inside the handler. The packet is marked handled as soon as it
     * is queued, before the queued work runs.
     */
    public static void handle(OfficerPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // With no sending player in the context the request is dropped and nothing is replied.
            if (sp == null) return;
            // The sender's own id goes in with the request, so setOfficer decides whether this
            // player may make the change; its boolean picks the reply.
            boolean ok = PlayerFactionData.get(sp.m_284548_())
                .setOfficer(sp.m_20148_(), p.member, p.officer);
            // The member's name comes from a profile lookup by id; when nothing is found the
            // message shows "?".
            String name = sp.f_8924_.m_129927_().m_11002_(p.member)
                .map(GameProfile::getName).orElse("?");
            // On success the message names the member and says whether the rank was given or
            // taken; a refusal sends a red message that does not use the name.
            FeedbackPacket.reply(sp, ok
                ? Component.m_237110_(p.officer ? "alvidor.war.officer.on"
                    : "alvidor.war.officer.off", name)
                : Component.m_237115_("alvidor.war.officer.refused")
                    .m_130940_(ChatFormatting.RED));
            /** Обновлённый снимок экрана маяка с новым составом офицеров. */
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // build can return null, and then only the feedback reply goes out.
            if (snapshot != null) KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp), snapshot);
        });
        ctx.get().setPacketHandled(true);
    }
}
