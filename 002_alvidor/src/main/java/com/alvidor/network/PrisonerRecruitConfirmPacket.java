/*
 * Client confirmation that the sender wants to recruit a captive, named by entity id. The server
 * looks up the id in the sender's level. For a KenshiMobBase it hands the sender and the captive
 * to Captivity.convert. Only a refusal produces a reply from this handler.
 */
package com.alvidor.network;

import com.alvidor.captivity.Captivity;
import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class PrisonerRecruitConfirmPacket {

    private static final int MAX_SQUAD_MEMBERS = 10;

    public final int entityId;

    public PrisonerRecruitConfirmPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(PrisonerRecruitConfirmPacket pkt,
                              FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static PrisonerRecruitConfirmPacket decode(FriendlyByteBuf buf) {
        return new PrisonerRecruitConfirmPacket(buf.readInt());
    }

    public static void handle(PrisonerRecruitConfirmPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // Ids that resolve to nothing or to another entity type are dropped without a message.
            if (!(e instanceof KenshiMobBase captive)) return;

            // A non-null result is the reason the captive refused
            Component refusal = Captivity.convert(player, captive);
            // A successful conversion sends nothing from here; a refusal goes back to the sender
            // in ChatFormatting.RED.
            if (refusal != null) {
                FeedbackPacket.reply(player, refusal.m_6881_()
                        .m_130940_(ChatFormatting.RED));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
