/*
 * Carries the marching groups near one player from server to client. encode writes a count and
 * then, for each entry: id, version, stance, two texts, the route points as float pairs, one speed
 * per segment, the offset along the route, and an optional look blob. decode reads them back in
 * that exact order, and handle passes the list to ProcessionClient.receive.
 */
package com.alvidor.war.view;

import com.alvidor.client.war.ProcessionClient;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Отряды в пути рядом с игроком: отрезок маршрута, скорости на нём, подписи и
 * облик бойцов. */
public final class ProcessionPacket {

    /** {@code look} — облик бойцов (тип, данные сущности, снаряжение); шлётся только
     * при смене {@code version}, иначе {@code null}. */
    public record Entry(UUID id, int version, byte stance, Component title, Component line,
                        double[] xs, double[] zs, float[] speed, double along,
                        @Nullable byte[] look) {}

    /**
     * One entry per group in range; an empty list is a valid packet.
     */
    public final List<Entry> entries;

    public ProcessionPacket(List<Entry> entries) {
        this.entries = entries;
    }

    public static void encode(ProcessionPacket p, FriendlyByteBuf b) {
        // Number of entries, read back by decode as the loop bound.
        b.m_130130_(p.entries.size());
        for (Entry e : p.entries) {
            b.m_130077_(e.id());
            b.m_130130_(e.version());
            b.writeByte(e.stance());
            b.m_130083_(e.title());
            b.m_130083_(e.line());
            // Only the length of xs is written, and zs is read at the same indices. Decode then
            // expects exactly that many points and one fewer speeds.
            b.m_130130_(e.xs().length);
            for (int i = 0; i < e.xs().length; i++) {
                // Coordinates are narrowed from double to float on the wire, so positions far from
                // the world origin lose precision.
                b.writeFloat((float) e.xs()[i]);
                b.writeFloat((float) e.zs()[i]);
            }
            for (float s : e.speed()) b.writeFloat(s);
            b.writeFloat((float) e.along());
            // A flag comes before the look bytes so decode knows whether to read them or leave
            // look null.
            b.writeBoolean(e.look() != null);
            if (e.look() != null) b.m_130087_(e.look());
        }
    }

    public static ProcessionPacket decode(FriendlyByteBuf b) {
        int n = b.m_130242_();
        List<Entry> out = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            UUID id = b.m_130259_();
            int version = b.m_130242_();
            byte stance = b.readByte();
            Component title = b.m_130238_();
            Component line = b.m_130238_();
            // The point count read back is capped at 256, above the 200 points the server's slice
            // builder allows.
            int pts = Math.min(256, b.m_130242_());
            double[] xs = new double[pts], zs = new double[pts];
            for (int i = 0; i < pts; i++) {
                xs[i] = b.readFloat();
                zs[i] = b.readFloat();
            }
            // A route of pts points has pts − 1 segments, one speed each; zero points gives an
            // empty array rather than a negative size.
            float[] speed = new float[Math.max(0, pts - 1)];
            for (int i = 0; i < speed.length; i++) speed[i] = b.readFloat();
            // The offset arrives as float and is widened back to double.
            double along = b.readFloat();
            // Look bytes are read with a size limit of 1 << 20, that is 1,048,576 bytes.
            byte[] look = b.readBoolean() ? b.m_130101_(1 << 20) : null;
            out.add(new Entry(id, version, stance, title, line, xs, zs, speed, along, look));
        }
        return new ProcessionPacket(out);
    }

    public static void handle(ProcessionPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Client-side handling is handed to KenshiPackets.onClient with a call into
        // ProcessionClient.receive.
        KenshiPackets.onClient(ctx, () -> ProcessionClient.receive(p.entries));
    }
}
