/*
 * Asks the server to dress the player in the race of a roster NPC shown in limbo. The handler runs
 * on the main thread and checks, in order: a sender exists, the player is in limbo, the id
 * resolves to a KenshiMobBase, that mob is a roster NPC, it is within 6 blocks, and its race tag
 * is readable. Each failed check logs a reason through reject and stops. Only when every check
 * passes does PlayerRaceState.apply run with the race and variant, followed by an action-bar
 * message naming the NPC type.
 */
package com.alvidor.network;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.race.KenshiRace;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Клиент → сервер: «выбрал расу указанным NPC-образцом — одень меня».
 *
 * Все проверки на сервере. Стороне клиента сам не доверяем — кто угодно может послать entityId.
 */
public final class RacePreviewPacket {

    /** ID сущности-образца в мире. */
    public final int entityId;

    public RacePreviewPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(RacePreviewPacket pkt, FriendlyByteBuf buf) {
        // The id is sent as a plain int, and decode reads it back with readInt.
        buf.writeInt(pkt.entityId);
    }

    public static RacePreviewPacket decode(FriendlyByteBuf buf) {
        return new RacePreviewPacket(buf.readInt());
    }

    /** Отказ пишется в лог. */
    private static void reject(ServerPlayer p, String why) {
        // Rejections only reach the server log; the player is sent nothing.
        AlviDor.LOGGER.warn("[Limbo] превью расы отклонено у {}: {}", p.m_36316_().getName(), why);
    }

    public static void handle(RacePreviewPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }

            // 1. Только в лимбе.
            if (!RaceLimbo.isIn(player)) {
                // The log entry includes the key of the dimension the player is actually in.
                reject(player, "игрок не в лимбе: " + player.m_9236_().m_46472_().m_135782_());
                return;
            }

            // 2. Цель есть.
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (e instanceof KenshiMobBase mob) {

                // 3. Только NPC из ростера лимба.
                if (!RaceLimbo.isRosterNpc(mob)) {
                    reject(player, mob.m_6095_().m_20676_().getString()
                            + " не из ростера лимба (нет метки расы)");
                    return;
                }
                // 4. Игрок должен стоять рядом.
                if (player.m_20270_(mob) > 6.0f) {
                    reject(player, "далеко: " + player.m_20270_(mob));
                    return;
                }

                KenshiRace race = RaceLimbo.rosterRaceOf(mob);
                if (race == null) {
                    reject(player, "метка расы не читается");
                    return;
                }
                // The variant is read only after the race tag has been confirmed non-null.
                int variant = RaceLimbo.rosterVariantOf(mob);

                PlayerRaceState.apply(player, race, variant);

                // Акшн-бар, не чат.
                player.m_5661_(Component.m_237110_("alvidor.msg.limbo.preview", mob.m_6095_().m_20676_()), true);

            } else {
                // This branch also covers an entity that exists but is not a KenshiMobBase.
                reject(player, "сущность " + pkt.entityId + " не найдена на сервере");
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
