/*
 * Carries an attacker's UUID and an optional blocker entity id from server to client. On the
 * client the handler flashes the attacker's weapon trail. When a blocker id is set, it also plays
 * the block impact on that entity. encode and decode must keep the same field order: the UUID
 * first, then the id.
 */
package com.alvidor.network;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.renderer.WeaponTrailRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the attacker's swing connected. The client flashes that attacker's weapon trail. */
public final class SwingHitPacket {
    public final UUID attacker;
    /** Id of the entity that blocked the hit (the client plays the block impact on it), else -1. */
    public final int blockedId;
    /**
     * Single-argument form for hits that were not blocked; -1 makes the handler skip the block
     * impact.
     */
    public SwingHitPacket(UUID attacker) { this(attacker, -1); }
    public SwingHitPacket(UUID attacker, int blockedId) {
        this.attacker = attacker; this.blockedId = blockedId;
    }

    public static void encode(SwingHitPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.attacker);
        buf.m_130130_(pkt.blockedId);
    }

    public static SwingHitPacket decode(FriendlyByteBuf buf) {
        return new SwingHitPacket(buf.m_130259_(), buf.m_130242_());
    }

    public static void handle(SwingHitPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> {
                WeaponTrailRenderer.flashHit(pkt.attacker);
                // Any negative id counts as no blocker, not just -1.
                if (pkt.blockedId >= 0) {
                    Minecraft mc = Minecraft.m_91087_();
                    // With no client level loaded there is no entity to look up.
                    if (mc.f_91073_ != null) {
                        Entity target = mc.f_91073_.m_6815_(pkt.blockedId);
                        // The id may name no entity on this client, or a non-living one; both
                        // cases are ignored.
                        if (target instanceof LivingEntity le) {
                            KenshiAnimEngine.onBlockImpact(le);
                        }
                    }
                }
            }));
        ctx.get().setPacketHandled(true);
    }
}
