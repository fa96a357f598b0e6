/*
 * Server-to-client snapshot of one player's personal marks, a map from integer keys to Mark
 * values. send addresses it to a single player. On the client the decoded map goes to
 * MarkRenderer.setPersonal through KenshiPackets.onClient.
 */
package com.alvidor.network;

import com.alvidor.client.event.MarkRenderer;
import com.alvidor.entity.Mark;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class PersonalMarksPacket {
    public final Map<Integer, Mark> marks;

    public PersonalMarksPacket(Map<Integer, Mark> marks) { this.marks = marks; }

    public static void send(ServerPlayer to, Map<Integer, Mark> marks) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to),
                new PersonalMarksPacket(marks));
    }

    /**
     * Layout is the entry count, then for each entry its key and the Mark's ordinal as one byte,
     * so decoding relies on Mark's constants having the same order on both sides.
     */
    public static void encode(PersonalMarksPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.marks.size());
        for (Map.Entry<Integer, Mark> e : msg.marks.entrySet()) {
            buf.m_130130_(e.getKey());
            buf.writeByte(e.getValue().ordinal());
        }
    }

    public static PersonalMarksPacket decode(FriendlyByteBuf buf) {
        // Cap the entry count read from the wire
        int n = Math.min(buf.m_130242_(), 4096);
        Map<Integer, Mark> m = new HashMap<>(n);
        for (int i = 0; i < n; i++) {
            m.put(buf.m_130242_(), Mark.of(buf.readByte()));
        }
        return new PersonalMarksPacket(m);
    }

    public static void handle(PersonalMarksPacket msg,
                              Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> MarkRenderer.setPersonal(msg.marks));
    }
}
