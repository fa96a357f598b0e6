package com.alvidor.network;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.SwingRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: the client has committed a swing (stamina pre-spent, lockout set); the server starts it,
 * aimed along the player's look ray. No payload, so the swing takes the default direction.
 *
 * <p>Sent by the older client attack gate only; the charge flow ({@link AttackChargePacket}) sends
 * the direction with its START.</p>
 */
public final class SwingStartPacket {

    public static void encode(SwingStartPacket pkt, FriendlyByteBuf buf) {}

    public static SwingStartPacket decode(FriendlyByteBuf buf) {
        return new SwingStartPacket();
    }

    public static void handle(SwingStartPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onServer(ctx, sp -> SwingRegistry.get(sp.m_9236_()).start(sp, null, AttackDir.RIGHT));
    }
}
