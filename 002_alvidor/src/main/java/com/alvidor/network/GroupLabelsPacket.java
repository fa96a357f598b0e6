package com.alvidor.network;

import com.alvidor.client.event.GroupLabelRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → client: labels drawn over groups of entities. Each entry carries the
 * entity ids of one group, its stance, a title and a text line.
 */
public final class GroupLabelsPacket {

    /** Stance: 0 = neutral, 1 = hostile, 2 = own. */
    public static final byte NEUTRAL = 0, HOSTILE = 1, OWN = 2;

    /** One group = several entity ids. */
    public record Entry(int[] ids, byte stance, Component title, Component line) {}

    public final List<Entry> entries;

    public GroupLabelsPacket(List<Entry> entries) { this.entries = entries; }

    /** Sends {@code entries} to the player {@code to}. */
    public static void send(ServerPlayer to, List<Entry> entries) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to),
                new GroupLabelsPacket(entries));
    }

    public static void encode(GroupLabelsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entries.size());
        for (Entry e : msg.entries) {
            // The field order here must match the order decode reads them.
            buf.m_130089_(e.ids());
            buf.writeByte(e.stance());
            buf.m_130083_(e.title());
            buf.m_130083_(e.line());
        }
    }

    public static GroupLabelsPacket decode(FriendlyByteBuf buf) {
        // At most 512 entries are read. If more were sent, the rest stays unread in the buffer.
        int n = Math.min(buf.m_130242_(), 512);
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so title is read before line, matching
            // encode.
            out.add(new Entry(buf.m_130116_(16), buf.readByte(),
                    buf.m_130238_(), buf.m_130238_()));
        }
        return new GroupLabelsPacket(out);
    }

    public static void handle(GroupLabelsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Stance bytes are passed on as received. Values other than 0, 1 and 2 are not filtered
        // here.
        KenshiPackets.onClient(ctx, () ->
                GroupLabelRenderer.set(msg.entries));
    }
}
