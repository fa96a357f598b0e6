package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.entity.npc.recruit.UniqueRecruitData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.SquadLimits;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: игрок подтвердил найм.
 * Сервер повторно валидирует всё сам (клиенту не доверяем),
 * списывает котов, помечает нанятым и зачисляет в отряд.
 */
public final class RecruitConfirmPacket {

    public final int entityId;

    public RecruitConfirmPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(RecruitConfirmPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static RecruitConfirmPacket decode(FriendlyByteBuf buf) {
        return new RecruitConfirmPacket(buf.readInt());
    }

    /**
     * Failed checks return silently. Only a full sortie and missing kats give the player feedback.
     */
    public static void handle(RecruitConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase recruit)) return;
            if (!Recruits.canHire(recruit)) return; // нанять нельзя
            // Reach here is 8 blocks, wider than the 6 used for race preview.
            if (player.m_20270_(recruit) > 8.0f) return; // дистанция — не доверяем клиенту

            // Место в вылазке проверяем ДО списания котов.
            if (!SquadEnlist.hasRoom(player)) {
                // SORTIE_MAX is only the number shown in the message. The actual limit check is
                // inside SquadEnlist.
                player.m_5661_(
                        Component.m_237110_("alvidor.msg.squad.sortie_full",
                                new Object[]{SquadLimits.SORTIE_MAX})
                                .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Цена с учётом того, кем игрок уже владеет.
            int price = Recruits.priceFor(recruit, SquadEnlist.owned(player));
            // The kats are taken here, and nothing below refunds them. Any new refusal check must
            // go above this line.
            if (!EconomyHelper.tryRemoveKats(player, price)) {
                recruit.say(Component.m_237115_("alvidor.speech.recruit.no_cats"));
                return;
            }

            // ─── Слот патруля, где стоял нанятый, помечается мёртвым на 12000 тиков.
            String oldHome = recruit.brain().guardHome();
            int oldSlot = recruit.brain().guardSlot();
            if (oldHome != null && !oldHome.isEmpty()) {
                PatrolSim.get(player.m_284548_())
                         .markSlotDead(oldHome, oldSlot, player.m_284548_().m_46467_() + 12000L);
            }

            // Уникальный помечается нанятым в саве (освобождённому не надо).
            if (!recruit.getUniqueRecruitId().isEmpty() && !Recruits.FREED_SLAVE.equals(recruit.getUniqueRecruitId())) {
                UniqueRecruitData.get(player.m_284548_()).markHired(recruit.getUniqueRecruitId());
            }

            SquadEnlist.enlistSortie(player, recruit);
            TalkDirector.fire(
                    TalkEvent.RECRUITED, recruit, player);
        });
        ctx.get().setPacketHandled(true);
    }
}
