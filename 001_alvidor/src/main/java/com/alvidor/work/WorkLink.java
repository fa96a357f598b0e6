/*
 * Holds one link from a named port on one node to a named port on another, written to a tag under
 * keys F, FP, T and TP and to a network buffer in the same field order.
 */
package com.alvidor.work;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * 포트에서 포트로 잇는 링크.
 *
 * <p>링크의 끝점은 블록이 아니라 노드 id다.
 */
public record WorkLink(int fromNode, String fromPort, int toNode, String toPort) {

    /**
     * True for a link leaving or entering the node; removeNode uses it to drop a deleted node's
     * links.
     */
    public boolean touches(int nodeId) {
        return fromNode == nodeId || toNode == nodeId;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("F", fromNode);
        t.m_128359_("FP", fromPort);
        t.m_128405_("T", toNode);
        t.m_128359_("TP", toPort);
        return t;
    }

    public static WorkLink load(CompoundTag t) {
        // Reads the keys that save writes.
        return new WorkLink(t.m_128451_("F"), t.m_128461_("FP"), t.m_128451_("T"), t.m_128461_("TP"));
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(fromNode);
        // Port names are capped at 64 here and in read; both limits must stay equal.
        buf.m_130072_(fromPort, 64);
        buf.m_130130_(toNode);
        buf.m_130072_(toPort, 64);
    }

    public static WorkLink read(FriendlyByteBuf buf) {
        return new WorkLink(buf.m_130242_(), buf.m_130136_(64), buf.m_130242_(), buf.m_130136_(64));
    }
}
