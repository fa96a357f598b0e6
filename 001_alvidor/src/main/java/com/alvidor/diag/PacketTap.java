package com.alvidor.diag;

import com.alvidor.network.NetChannels;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Счётчик исходящего трафика игрока: по классам пакетов и по байтам на проводе.
 */
public final class PacketTap {

    private PacketTap() {}

    /**
     * These handler names also serve as the marker that this channel is already tapped.
     */
    private static final String H_CLASS = "kenshi_diag_class";
    private static final String H_BYTES = "kenshi_diag_bytes";
    /**
     * This map is concurrent because the handlers count on the channel's event loop while the
     * server thread reads and resets the values.
     */
    private static final Map<UUID, Counters> BY_PLAYER = new ConcurrentHashMap<>();

    private static final class Counters {
        final Map<String, AtomicLong> byClass = new ConcurrentHashMap<>();
        final AtomicLong wireBytes = new AtomicLong();

        void packet(String cls) {
            byClass.computeIfAbsent(cls, k -> new AtomicLong()).incrementAndGet();
        }
    }

    public static void attach(ServerPlayer sp) {
        try {
            Connection conn = sp.f_8906_.f_9742_;
            Channel ch = NetChannels.channelOf(conn);
            // A second attach on the same channel returns early and keeps the existing counters,
            // rather than adding handlers with duplicate names.
            if (ch == null || ch.pipeline().get(H_CLASS) != null) return;
            Counters c = new Counters();
            // Both handlers capture this Counters object directly, not through the map.
            BY_PLAYER.put(sp.m_20148_(), c);
            // Хвост конвейера: исходящие сообщения здесь ещё объекты Packet, до кодеков.
            ch.pipeline().addLast(H_CLASS, new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise pr) {
                    try {
                        if (msg instanceof Packet<?> p) {
                            c.packet(p.getClass().getSimpleName());
                        }
                    } catch (Throwable ignored) {
                        // сбой счёта не должен мешать отправке
                    }
                    // The message is always passed on, even if counting failed.
                    ctx.write(msg, pr);
                }
            });
            // Голова конвейера: сюда доходят уже закодированные байты.
            ch.pipeline().addFirst(H_BYTES, new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise pr) {
                    try {
                        if (msg instanceof ByteBuf b) {
                            // The size is counted at write time, before the bytes are flushed.
                            c.wireBytes.addAndGet(b.readableBytes());
                        }
                    } catch (Throwable ignored) {
                        // сбой счёта не должен мешать отправке
                    }
                    ctx.write(msg, pr);
                }
            });
        } catch (Throwable t) {
            // без счётчика работаем дальше, только пишем в лог
            ServerDiag.LOG.line("[поток] не удалось повесить счётчик: %s", t);
        }
    }

    public static void detach(UUID id) {
        BY_PLAYER.remove(id);
    }

    /** Проводные килобайты с прошлого вызова со сбросом счётчика; -1, если игрок не отслеживается. */
    public static double takeWireKb(UUID id) {
        Counters c = BY_PLAYER.get(id);
        // getAndSet reads and zeroes in one step, so bytes written between the read and the reset
        // are not lost. For example, 51200 bytes gives 50.0.
        return c == null ? -1 : c.wireBytes.getAndSet(0) / 1024.0;
    }

    /** Топ классов пакетов и сброс счётчика — зовётся из ServerDiag раз в 20 тиков. */
    public static String takeTop(UUID id, int n) {
        Counters c = BY_PLAYER.get(id);
        if (c == null) return "";
        // Take each count out of the map, so the next call covers only the following interval.
        List<Map.Entry<String, AtomicLong>> all = new ArrayList<>();
        for (String k : c.byClass.keySet()) {
            AtomicLong v = c.byClass.remove(k);
            if (v != null) all.add(Map.entry(k, v));
        }
        // Sort by count, highest first. Ties keep the map's iteration order, which is unspecified.
        all.sort((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()));
        StringBuilder sb = new StringBuilder();
        // If n exceeds the number of classes, all classes are listed.
        for (int i = 0; i < Math.min(n, all.size()); i++) {
            if (i > 0) sb.append("  ");
            sb.append(all.get(i).getKey()).append('=').append(all.get(i).getValue().get());
        }
        return sb.toString();
    }
}
