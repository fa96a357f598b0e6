/*
 * Carries the player's chosen squad ids, intent and stance from client to server. encode and
 * decode must mirror each other: a count, that many UUIDs, then the two enum values. On the server
 * the packet goes to MusterServer.dispatch, which takes the target and cargo from the player's
 * open muster menu, not from the packet.
 */
package com.alvidor.war.muster;

import com.alvidor.war.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: отправить набранное — выбранные отряды, намерение и стойка.
 * Цель сервер берёт из открытого окна сбора (см. {@link MusterServer}).
 */
public final class MusterDispatchPacket {

    /**
     * Upper bound on squad ids accepted by decode, equal to the muster view's row limit of 64. A
     * negative or larger count aborts decoding before any list is allocated.
     */
    private static final int MAX = 64;

    public final List<UUID> squads;
    public final Campaign.Intent intent;
    public final Campaign.Stance stance;

    public MusterDispatchPacket(List<UUID> squads, Campaign.Intent intent, Campaign.Stance stance) {
        this.squads = squads;
        this.intent = intent;
        this.stance = stance;
    }

    public static void encode(MusterDispatchPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.squads.size());
        for (UUID id : p.squads) {
            buf.m_130077_(id);
        }
        buf.m_130068_(p.intent);
        buf.m_130068_(p.stance);
    }

    public static MusterDispatchPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        if (n < 0 || n > MAX) {
            throw new IllegalArgumentException("слишком много отрядов в заявке: " + n);
        }
        List<UUID> squads = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            squads.add(buf.m_130259_());
        }
        return new MusterDispatchPacket(squads, buf.m_130066_(Campaign.Intent.class),
                buf.m_130066_(Campaign.Stance.class));
    }

    public static void handle(MusterDispatchPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The dispatch is queued as work instead of running directly in the handler. A packet
        // whose sender is null is dropped without any reply.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) {
                MusterServer.dispatch(sp, p.squads, p.intent, p.stance);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
