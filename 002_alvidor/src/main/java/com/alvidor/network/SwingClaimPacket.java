package com.alvidor.network;

import com.alvidor.combat.swing.SwingRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: "my swing has reached its resolve frame against this target". The server checks
 * that the victim exists and is still in reach, then resolves the hit through
 * {@link com.alvidor.combat.swing.SwingRegistry#claim}; otherwise the claim is ignored. */
public final class SwingClaimPacket {

    final int victimId;
    /**
     * window is cut to a byte, so a value above 127 arrives negative.
     */
    final byte window;
    final double viewTick;

    public SwingClaimPacket(int victimId, int window, double viewTick) {
        this.victimId = victimId;
        this.window = (byte) window;
        this.viewTick = viewTick;
    }

    public static void encode(SwingClaimPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.victimId);
        buf.writeByte(pkt.window);
        buf.writeDouble(pkt.viewTick);
    }

    public static SwingClaimPacket decode(FriendlyByteBuf buf) {
        return new SwingClaimPacket(buf.m_130242_(), buf.readByte(), buf.readDouble());
    }

    public static void handle(SwingClaimPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // The id is looked up only in the sender's own level. A target elsewhere is not found,
            // and the claim is dropped.
            Entity found = sp.m_9236_().m_6815_(pkt.victimId);
            if (!(found instanceof LivingEntity victim)) return;
            // Range is re-checked server-side: a claim at a target that isn't in reach is ignored.
            if (victim.m_20280_(sp) > 8.0 * 8.0) return;
            SwingRegistry.get(sp.m_9236_())
                    .claim(sp, victim, pkt.window, pkt.viewTick);
        });
        ctx.get().setPacketHandled(true);
    }
}
