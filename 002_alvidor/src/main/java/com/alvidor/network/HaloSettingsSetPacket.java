/*
 * Carries the sending client's chosen halo settings to the server, which stores them for that
 * player through HaloSettings.set. The fields travel in the same order, with the same kind offset
 * of one, as the server-to-client halo packet.
 */
package com.alvidor.network;

import com.alvidor.cosmetic.HaloSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the sender's desired halo settings. */
public record HaloSettingsSetPacket(boolean enabled, float speed, boolean crown, boolean lasers, int kind) {
    public static void encode(HaloSettingsSetPacket p, FriendlyByteBuf b) {
        b.writeBoolean(p.enabled); b.writeFloat(p.speed);
        b.writeBoolean(p.crown); b.writeBoolean(p.lasers); b.m_130130_(p.kind + 1);
    }
    public static HaloSettingsSetPacket decode(FriendlyByteBuf b) {
        return new HaloSettingsSetPacket(b.readBoolean(), b.readFloat(),
                b.readBoolean(), b.readBoolean(), b.m_130242_() - 1);
    }
    public static void handle(HaloSettingsSetPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A null sender skips the update, so nothing is stored unless a player sent the
            // packet.
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) HaloSettings.set(sp, new HaloSettings.Entry(
                    p.enabled, p.speed, p.crown, p.lasers, p.kind));
        });
        ctx.get().setPacketHandled(true);
    }
}
