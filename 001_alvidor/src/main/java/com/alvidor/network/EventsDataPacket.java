package com.alvidor.network;

import com.alvidor.client.gui.EventLogState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * <p>Полное содержимое лога событий (S2C). Каждая запись — время, ключ перевода,
 * список сырых аргументов и legacy-строка. Весь лог уходит одним пакетом.
 *
 * <p>Вместе с записями сервер шлёт снимок своего игрового времени
 * ({@link #serverGameTime}).
 *
 * <p><b>Порядок полей:</b> в {@link #encode}/{@link #decode} обе стороны зеркалят
 * одну последовательность записей/чтений {@code FriendlyByteBuf}:
 * {@link #serverGameTime} пишется В КОНЦЕ списка записей, а значит читается
 * ПОСЛЕ них.
 */
public final class EventsDataPacket {

    /** Одна запись: ключ перевода + сырые аргументы + legacy-строка. */
    public record E(long time, String key, List<String> args, String legacyText) {}

    public final List<E> events;
    /** Игровое время сервера на момент отправки пакета. */
    public final long serverGameTime;

    public EventsDataPacket(List<E> events, long serverGameTime) {
        this.events = events;
        this.serverGameTime = serverGameTime;
    }

    public static void encode(EventsDataPacket msg, FriendlyByteBuf buf) {
        // Each list (events, then each event's args) goes out as a count followed by its items, so
        // decode knows how many to read. The order of writes here must match the order of reads in
        // decode exactly.
        buf.m_130130_(msg.events.size());
        for (E e : msg.events) {
            buf.writeLong(e.time());
            // The length limits (128 for the key, 256 for each arg and the legacy text) must be
            // the same in decode.
            buf.m_130072_(e.key(), 128);
            buf.m_130130_(e.args().size());
            for (String a : e.args()) buf.m_130072_(a, 256);
            buf.m_130072_(e.legacyText(), 256);
        }
        buf.writeLong(msg.serverGameTime);
    }

    public static EventsDataPacket decode(FriendlyByteBuf buf) {
        // Reads mirror encode: count, then per event time, key, arg count, args, legacy text.
        int n = buf.m_130242_();
        List<E> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long time = buf.readLong();
            String key = buf.m_130136_(128);
            int argN = buf.m_130242_();
            List<String> args = new ArrayList<>(argN);
            for (int j = 0; j < argN; j++) args.add(buf.m_130136_(256));
            String legacy = buf.m_130136_(256);
            list.add(new E(time, key, args, legacy));
        }
        // Read last because encode writes it last.
        long now = buf.readLong();
        return new EventsDataPacket(list, now);
    }

    public static void handle(EventsDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor-шлюз гарантирует, что выделенный сервер не подтянет
        // клиентский класс.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> EventLogState.receiveSync(msg)));
        // Marked handled immediately. The queued work runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
