/*
 * Sends one overlay notice to a single player, made up of a level, a ready-made text and a guide
 * key. On the client, handle clamps the level, picks a Notify.Level and posts the notice under
 * Notify.Tag.BASE.
 */
package com.alvidor.network;

import com.alvidor.client.ui.Notify;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** S→C: уведомление на оверлее — уровень, готовый текст и необязательный ключ справки. */
public record NoticePacket(int level, Component text, String guide) {
    // уровни уведомления; пустой guide — без ссылки на справку
    public static final int INFO = 0, WARN = 1, THREAT = 2;

    public static void send(ServerPlayer sp, int level, Component text, String guide) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
            new NoticePacket(level, text, guide));
    }

    public static void encode(NoticePacket p, FriendlyByteBuf b) {
        // The level is sent as one byte and read back signed, so only values from -128 to 127
        // arrive unchanged.
        b.writeByte(p.level);
        b.m_130083_(p.text);
        b.m_130072_(p.guide, 64);
    }

    public static NoticePacket decode(FriendlyByteBuf b) {
        return new NoticePacket(b.readByte(), b.m_130238_(), b.m_130136_(64));
    }

    public static void handle(NoticePacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> {
            // The clamp keeps the index between 0 and 2: a level of 5 becomes 2 and -3 becomes 0.
            Notify.Level lvl = Notify.Level.values()[Math.max(0, Math.min(2, p.level))];
            // An empty guide string is passed on as null, which means the notice has no guide
            // link.
            Notify.post(lvl, Notify.Tag.BASE, p.text, p.guide.isEmpty() ? null : p.guide);
        });
    }
}
