package com.alvidor.network;

import com.alvidor.client.diag.AiDiagClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * SERVER -> CLIENT: ответ AI-диагностики - заголовок и строки ({@link #kind}).
 *
 * <p>{@link #rows} - {@link Row}{section,name,a,b,c}: секция - метка группы; name - текст строки;
 * a/b/c - до трёх чисел, семантика - по {@link #kind}.</p>
 *
 * <p>На проводе не больше 400 строк, name обрезается до 400 символов.</p>
 */
public final class AiDiagPacket {

    /**
     * Строка снимка. {@link #section} - метка группы, name - текст, a/b/c - числа.
     */
    public record Row(String section, String name, float a, float b, float c) {
        /** Служебная строка без числовых полей: текст целиком в name, цифры нулевые. */
        public static Row text(String section, String line) {
            // Text-only row: all three numbers are zero.
            return new Row(section, line, 0f, 0f, 0f);
        }
    }

    public final byte kind;
    public final String header;
    public final List<Row> rows;

    public AiDiagPacket(byte kind, String header, List<Row> rows) {
        this.kind = kind;
        this.header = header;
        this.rows = rows;
    }

    public static void encode(AiDiagPacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.kind);
        // The header limit is 512 on both write and read; decode uses the same limit.
        buf.m_130072_(pkt.header, 512);
        // Rows past the 400th are dropped without notice.
        int n = Math.min(pkt.rows.size(), 400);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Row r = pkt.rows.get(i);
            buf.m_130072_(r.section(), 128);
            // длинный name обрезается, чтобы не превысить предел строки на проводе
            buf.m_130072_(r.name().length() > 400 ? r.name().substring(0, 400) : r.name(), 400);
            buf.writeFloat(r.a()); buf.writeFloat(r.b()); buf.writeFloat(r.c());
        }
    }

    public static AiDiagPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        String header = buf.m_130136_(512);
        // Clamped again on read, so the list capacity never exceeds 400 whatever count arrives.
        int n = Math.min(buf.m_130242_(), 400);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Fields are read in the exact order encode wrote them.
            rows.add(new Row(buf.m_130136_(128), buf.m_130136_(400), buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }
        return new AiDiagPacket(kind, header, rows);
    }

    public static void handle(AiDiagPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> AiDiagClient.accept(pkt));
    }
}
