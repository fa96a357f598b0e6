/*
 * Sends a player's limb-visibility flags and a series number to clients. The flags short packs
 * eight per-limb bits, AMP and PRO for each arm and leg, with a weapon-arm value in bits 8 and 9.
 * On the client the handler splits them between ClientLimbVisibilityTracker and
 * WeaponArm.setClient.
 */
package com.alvidor.network;

import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.combat.limb.WeaponArm;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlayerLimbVisibilityPacket(UUID playerUUID,
                                          short flags,
                                          short series) {

    /**
     * Bit positions inside the low byte of flags: bits 0 to 3 are the AMP bits, bits 4 to 7 the
     * PRO bits.
     */
    public static final int BIT_RIGHT_ARM_AMP = 0;

    public static final int BIT_LEFT_ARM_AMP  = 1;

    public static final int BIT_RIGHT_LEG_AMP = 2;

    public static final int BIT_LEFT_LEG_AMP  = 3;

    public static final int BIT_RIGHT_ARM_PRO = 4;

    public static final int BIT_LEFT_ARM_PRO  = 5;

    public static final int BIT_RIGHT_LEG_PRO = 6;

    public static final int BIT_LEFT_LEG_PRO  = 7;

    /**
     * Shift to reach the weapon-arm field; masked with 0b11 it holds 0 to 3.
     */
    public static final int ARMS_DOWN_SHIFT = 8;

    public static void encode(PlayerLimbVisibilityPacket pkt,
                              FriendlyByteBuf buf) {
        buf.m_130077_(pkt.playerUUID);
        buf.writeShort(pkt.flags);
        buf.writeShort(pkt.series);
    }

    public static PlayerLimbVisibilityPacket decode(FriendlyByteBuf buf) {
        return new PlayerLimbVisibilityPacket(
                buf.m_130259_(), buf.readShort(), buf.readShort());
    }

    public static void handle(PlayerLimbVisibilityPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        // series is passed to the tracker untouched, while flags is cut into two parts.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    // Low byte carries the limb bits, the two bits above it the weapon arm
                    ClientLimbVisibilityTracker.apply(
                            pkt.playerUUID, (byte) pkt.flags, pkt.series);
                    // Example: flags 0x0205 gives limb byte 0x05, with BIT_RIGHT_ARM_AMP and
                    // BIT_RIGHT_LEG_AMP set, and a weapon-arm value of 2.
                    WeaponArm
                            .setClient(pkt.playerUUID,
                                    (byte) ((pkt.flags >> ARMS_DOWN_SHIFT) & 0b11));
                }));
        ctx.get().setPacketHandled(true);
    }
}
