package com.alvidor.diag;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.ObjLongConsumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Счётчик сетевого трафика игроков для телеметрии нагрузки: исходящие пакеты по классам,
 * исходящие байты и входящие пакеты мод-канала по первому байту. Хендлеры вешаются на канал
 * соединения; счётчики атомарные, потому что пишет Netty-поток, а читает серверный тик.
 */
public final class PacketTap {

    private PacketTap() {}

    private static final String H_CLASS = "kenshi_diag_class";
    private static final String H_BYTES = "kenshi_diag_bytes";
    private static final String H_IN = "kenshi_diag_in";

    /** Канал мода, входящие пакеты которого считаются по подтипу. */
    private static final net.minecraft.resources.ResourceLocation MOD_CHANNEL =
            new net.minecraft.resources.ResourceLocation("alvidor", "main");

    private static final class Counters {
        /** Исходящие пакеты по простому имени класса. */
        final Map<String, AtomicLong> byClass = new ConcurrentHashMap<>();
        /** Исходящие байты игрока за период (см. attach). */
        final AtomicLong wireBytes = new AtomicLong();
        /** Входящие пакеты мод-канала за период по первому байту данных. */
        final AtomicIntegerArray modIn = new AtomicIntegerArray(256);

        void packet(String cls) {
            byClass.computeIfAbsent(cls, k -> new AtomicLong()).incrementAndGet();
        }
    }

    /** Вешает на канал игрока три хендлера: счёт исходящих пакетов по классу (в конце пайплайна,
     *  где ещё идут объекты Packet), счёт исходящих байтов (в начале пайплайна, где идут уже
     *  закодированные ByteBuf) и счёт входящих пакетов мод-канала. */
    public static void attach(ServerPlayer sp) {
        try {
            net.minecraft.network.Connection conn = sp.f_8906_.f_9742_;
            io.netty.channel.Channel ch = com.alvidor.network.NetChannels.channelOf(conn);
            // Without a channel nothing is registered, and attached() stays false.
            if (ch == null) return;
            // An existing H_CLASS handler marks the channel as done. A repeat call adds no
            // duplicate handlers and keeps the first counters.
            if (ch.pipeline().get(H_CLASS) != null) return;
            Counters c = new Counters();
            BY_PLAYER.put(sp.m_20148_(), c);
            // Outbound writes run from tail to head. This handler at the tail sees Packet objects
            // before encoding; the one at the head sees encoded ByteBuf.
            ch.pipeline().addLast(H_CLASS, new io.netty.channel.ChannelOutboundHandlerAdapter() {
                @Override public void write(io.netty.channel.ChannelHandlerContext ctx, Object msg,
                        io.netty.channel.ChannelPromise pr) {
                    try {
                        if (msg instanceof net.minecraft.network.protocol.Packet<?> p) {
                            c.packet(p.getClass().getSimpleName());
                        }
                    } catch (Throwable ignored) {}
                    // The message is forwarded even if counting threw; otherwise the write would
                    // never reach the socket.
                    ctx.write(msg, pr);
                }
            });
            ch.pipeline().addFirst(H_BYTES, new io.netty.channel.ChannelOutboundHandlerAdapter() {
                @Override public void write(io.netty.channel.ChannelHandlerContext ctx, Object msg,
                        io.netty.channel.ChannelPromise pr) {
                    try {
                        if (msg instanceof io.netty.buffer.ByteBuf b) {
                            // Bytes are counted when the write passes this handler, whether or not
                            // the socket write later succeeds.
                            c.wireBytes.addAndGet(b.readableBytes());
                        }
                    } catch (Throwable ignored) {}
                    ctx.write(msg, pr);
                }
            });
            // Счётчик входящих пакетов мод-канала — перед "packet_handler", по первому байту данных.
            if (ch.pipeline().get("packet_handler") != null) {
                ch.pipeline().addBefore("packet_handler", H_IN,
                        new io.netty.channel.ChannelInboundHandlerAdapter() {
                    @Override public void channelRead(io.netty.channel.ChannelHandlerContext ctx,
                            Object msg) {
                        try {
                            if (msg instanceof net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket p
                                    && MOD_CHANNEL.equals(p.m_179589_())) {
                                net.minecraft.network.FriendlyByteBuf data = p.m_179590_();
                                if (data.isReadable()) {
                                    // getUnsignedByte at readerIndex does not move the reader, so
                                    // the next handler reads the payload intact. The value 0..255
                                    // fits the 256-slot array.
                                    c.modIn.incrementAndGet(data.getUnsignedByte(data.readerIndex()));
                                }
                            }
                        } catch (Throwable ignored) {}
                        ctx.fireChannelRead(msg);
                    }
                });
            }
        } catch (Throwable t) {
            // The failure is logged, not thrown, so the caller carries on.
            com.alvidor.AlviDor.LOGGER.warn("[PacketTap] не удалось повесить счётчик: {}", t.toString());
        }
    }

    public static void detach(UUID id) {
        // Only the map entry is dropped. The handlers keep their own reference to the counters.
        BY_PLAYER.remove(id);
    }

    /** Исходящие КБ игрока за период со сбросом счётчика; -1 = игрок не подключён к счёту. */
    public static double takeWireKb(UUID id) {
        Counters c = BY_PLAYER.get(id);
        // getAndSet reads and zeroes in one step, so no bytes are lost between the read and the
        // reset. For example, 2048 bytes gives 2.0.
        return c == null ? -1 : c.wireBytes.getAndSet(0L) / 1024.0;
    }

    /**
     * Сбрасывает накопленное и отдаёт число исходящих пакетов за период по всем игрокам,
     * сложенное по классам: {@code out.accept(класс, пакетов)} один раз на класс.
     */
    public static void drainOutbound(ObjLongConsumer<String> out) {
        Map<String, long[]> sum = new HashMap<>();
        for (Counters c : BY_PLAYER.values()) {
            for (Map.Entry<String, AtomicLong> e : c.byClass.entrySet()) {
                // Each class counter is zeroed separately. Classes with zero stay in the map and
                // are skipped.
                long v = e.getValue().getAndSet(0);
                if (v <= 0) continue;
                // Totals are summed across players. A one-slot array holds each sum without
                // boxing.
                sum.computeIfAbsent(e.getKey(), k -> new long[1])[0] += v;
            }
        }
        sum.forEach((k, c) -> out.accept(k, c[0]));
    }

    /** Входящие пакеты мод-канала игрока за период со сбросом: out.accept(первый байт, count). */
    public static void drainModInbound(UUID id, BiConsumer<Integer, Integer> out) {
        Counters c = BY_PLAYER.get(id);
        if (c == null) return;
        for (int i = 0; i < 256; i++) {
            // Each slot is read and zeroed on its own, so the 256 values do not form one atomic
            // snapshot.
            int v = c.modIn.getAndSet(i, 0);
            if (v > 0) out.accept(i, v);
        }
    }

    /** Есть ли счётчики за игроком. */
    public static boolean attached(UUID id) {
        return BY_PLAYER.containsKey(id);
    }

    private static final java.util.Map<UUID, Counters> BY_PLAYER =
            new java.util.concurrent.ConcurrentHashMap<>();
}
