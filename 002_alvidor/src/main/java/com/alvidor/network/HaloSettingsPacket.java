/*
 * Carries one player's halo settings from the server to clients. of copies a stored HaloSettings
 * entry into the record, encode and decode move the fields in one fixed order, and handle passes
 * them to HaloState on the main thread, and only on the client distribution.
 */
package com.alvidor.network;

import com.alvidor.client.HaloState;
import com.alvidor.cosmetic.HaloSettings;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: halo settings for a player. */
public record HaloSettingsPacket(UUID player, boolean enabled, float speed,
                                  boolean crown, boolean lasers, int kind) {
    public static HaloSettingsPacket of(UUID id, HaloSettings.Entry e) {
        return new HaloSettingsPacket(id, e.enabled(), e.speed(), e.crown(), e.lasers(), e.kind());
    }

    public static void encode(HaloSettingsPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.player);
        b.writeBoolean(p.enabled); b.writeFloat(p.speed);
        // The kind is written shifted up by one and decode subtracts one, so a kind of -1 travels
        // as 0 and comes back as -1; encode and decode must keep the same offset.
        b.writeBoolean(p.crown); b.writeBoolean(p.lasers); b.m_130130_(p.kind + 1);
    }
    public static HaloSettingsPacket decode(FriendlyByteBuf b) {
        return new HaloSettingsPacket(b.m_130259_(), b.readBoolean(), b.readFloat(),
                b.readBoolean(), b.readBoolean(), b.m_130242_() - 1);
    }
    public static void handle(HaloSettingsPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                HaloState.acceptSettings(
                        p.player, new HaloState.Settings(
                                p.enabled, p.speed, p.crown, p.lasers, p.kind))));
        ctx.get().setPacketHandled(true);
    }
}
