package com.alvidor.network;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.ClientAttackGate;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: an entity's attack recoiled. Plays the recoil animation on that entity. */
public final class SwingRecoilPacket {
    public final int entityId;
    /** Ticks of attack lockout (0 = none); applied to ClientAttackGate when the recoiling
     *  entity is the local player. */
    public final int stunTicks;
    public SwingRecoilPacket(int entityId, int stunTicks) {
        this.entityId = entityId; this.stunTicks = stunTicks;
    }

    /**
     * Write order must match decode: entityId, then stunTicks.
     */
    public static void encode(SwingRecoilPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130130_(pkt.stunTicks);
    }

    public static SwingRecoilPacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation reads entityId before stunTicks, matching encode.
        return new SwingRecoilPacket(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The body runs on the main thread and only on the client side.
     */
    public static void handle(SwingRecoilPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> {
                Minecraft mc = Minecraft.m_91087_();
                // Without a client world there is nothing to animate. Ids that are not found or
                // are not a LivingEntity are dropped silently.
                if (mc.f_91073_ == null) return;
                Entity target = mc.f_91073_.m_6815_(pkt.entityId);
                if (!(target instanceof LivingEntity le)) return;
                KenshiAnimEngine.onAttackRecoil(le);
                // The local player also loses attack input for a while.
                if (pkt.stunTicks > 0 && le == mc.f_91074_)
                    ClientAttackGate.stun(pkt.stunTicks);
            }));
        ctx.get().setPacketHandled(true);
    }
}
