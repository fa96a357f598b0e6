package com.alvidor.network;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.ClientSwingHits;
import com.alvidor.client.renderer.WeaponTrailRenderer;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.SwingSector;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent to clients when an attacker's swing lands (or is blocked); clients
 * flash the weapon trail and play the swing-hit, hit-reaction and block-impact
 * animations.
 */
public final class SwingHitPacket {

    public final UUID   attacker;
    public final int    blockedId;  // entity id of the blocker, or -1 if unblocked
    /** Entity id of the struck victim, or {@code -1} when there is none. */
    public final int    victimId;
    /** Host-sampled contact; bytes are ×100 of the sampled unit/percent field. */
    public final byte   mx, my, mz, height, side, power, zone;

    /** Plain blocked/light-landing broadcast: no victim, neutral reaction. */
    public SwingHitPacket(UUID attacker, int blockedId) { this(attacker, blockedId, -1); }

    /** Plain (neutral-reaction) broadcast carrying a victim id. */
    public SwingHitPacket(UUID attacker, int blockedId, int victimId) {
        // Neutral contact: zero motion, height 50 (0.50 once divided by 100), side 0, power 30
        // (0.30), and zone -1 for no limb.
        this(attacker, blockedId, victimId, (byte) 0, (byte) 0, (byte) 0, (byte) 50, (byte) 0, (byte) 30, (byte) -1);
    }

    /** Unblocked broadcast with no victim and a neutral reaction. */
    public SwingHitPacket(UUID attacker) { this(attacker, -1); }

    public SwingHitPacket(UUID attacker, int blockedId, int victimId,
                          byte mx, byte my, byte mz, byte height, byte side, byte power, byte zone) {
        this.attacker  = attacker;
        this.blockedId = blockedId;
        this.victimId  = victimId;
        this.mx = mx; this.my = my; this.mz = mz; this.height = height; this.side = side;
        this.power = power; this.zone = zone;
    }

    /**
     * A null contact falls back to the neutral reaction. Power is capped at 1, so it encodes to at
     * most 100. The zone travels as the limb ordinal, or -1 when there is none.
     */
    public static SwingHitPacket hit(UUID attacker, int victimId, SwingSector.Contact c,
                                     float power, @Nullable LimbType zone) {
        if (c == null) return new SwingHitPacket(attacker, -1, victimId);
        return new SwingHitPacket(attacker, -1, victimId,
                toClampedByte(c.motion().f_82479_ * 100.0), toClampedByte(c.motion().f_82480_ * 100.0),
                toClampedByte(c.motion().f_82481_ * 100.0),
                toClampedByte(c.height() * 100.0), toClampedByte(c.side() * 100.0),
                toClampedByte(Math.min(1f, power) * 100f), (byte) (zone == null ? -1 : zone.ordinal()));
    }

    /** Round and clamp a scaled value into the signed byte wire range before narrowing. */
    private static byte toClampedByte(double scaledUnit) {
        // Clamping before the narrowing cast keeps out-of-range values from wrapping. A motion of
        // 1.5 scales to 150, which becomes 127 here; cast directly, it would turn into -106.
        // Rounding maps 0.456 to 46, and -128 is never produced.
        return (byte) (int) Math.max(-127L, Math.min(127L, Math.round(scaledUnit)));
    }

    // ── Codec ────────────────────────────────────────────────────────────────

    public static void encode(SwingHitPacket pkt, FriendlyByteBuf buf) {
        // Field order here is the wire format and must match decode exactly.
        buf.m_130077_(pkt.attacker);
        buf.m_130130_(pkt.blockedId);
        buf.m_130130_(pkt.victimId);
        buf.writeByte(pkt.mx); buf.writeByte(pkt.my); buf.writeByte(pkt.mz);
        buf.writeByte(pkt.height); buf.writeByte(pkt.side); buf.writeByte(pkt.power); buf.writeByte(pkt.zone);
    }

    public static SwingHitPacket decode(FriendlyByteBuf buf) {
        return new SwingHitPacket(buf.m_130259_(), buf.m_130242_(), buf.m_130242_(),
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readByte(), buf.readByte(), buf.readByte());
    }

    // ── Handler (client side) ────────────────────────────────────────────────

    public static void handle(SwingHitPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread, and only on the client, so client classes are never touched on
        // a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The trail flashes before the prediction check, so even a predicted hit flashes.
            WeaponTrailRenderer.flashHit(pkt.attacker);
            // An unblocked hit by the local player that was already predicted
            // client-side is consumed here instead of being played again.
            LocalPlayer me = Minecraft.m_91087_().f_91074_;
            // A consumed prediction skips everything below: the swing-hit animation, the hit
            // reaction and the block impact.
            if (pkt.blockedId < 0 && pkt.victimId >= 0 && me != null
                    && pkt.attacker.equals(me.m_20148_())
                    && ClientSwingHits.consumePredicted(pkt.victimId)) {
                return;
            }
            KenshiAnimEngine.onSwingHit(pkt.attacker, pkt.victimId, pkt.blockedId >= 0);

            // Unblocked hit on a victim: play its hit reaction from the sampled contact.
            if (pkt.victimId >= 0 && pkt.blockedId < 0) {
                // Reverses the ×100 scaling: a wire byte of 46 becomes 0.46.
                KenshiAnimEngine.onHitReaction(pkt.victimId,
                        pkt.mx / 100f, pkt.my / 100f, pkt.mz / 100f,
                        pkt.height / 100f, pkt.side / 100f, pkt.power / 100f);
            }

            if (pkt.blockedId >= 0) {
                Minecraft mc = Minecraft.m_91087_();
                // No client level yet means no block-impact animation.
                if (mc.f_91073_ != null) {
                    Entity entity = mc.f_91073_.m_6815_(pkt.blockedId);
                    if (entity instanceof LivingEntity le) {
                        KenshiAnimEngine.onBlockImpact(le);
                    }
                }
            }
        }));
        // Marked handled at once, even when the queued work later returns early.
        ctx.get().setPacketHandled(true);
    }
}
