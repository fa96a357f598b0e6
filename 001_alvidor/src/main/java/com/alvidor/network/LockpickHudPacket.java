/*
 * Drives the client's lockpicking progress bar from the server. Each packet carries the current
 * progress, the success chance in percent, a label and whether the bar stays active. handle
 * forwards all four to LockpickHud.update on the client.
 */
package com.alvidor.network;

import com.alvidor.client.gui.LockpickHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: show/update the lockpicking progress bar; {@code active=false} closes. */
public final class LockpickHudPacket {

    public final float progress;
    public final int chancePct;
    public final String label;
    public final boolean active;

    public LockpickHudPacket(float progress, int chancePct, String label, boolean active) {
        this.progress = progress;
        this.chancePct = chancePct;
        this.label = label;
        this.active = active;
    }

    public static void encode(LockpickHudPacket pkt, FriendlyByteBuf buf) {
        buf.writeFloat(pkt.progress);
        // The chance travels as a single byte, so percentages from 0 to 100 come back unchanged
        // through readByte.
        buf.writeByte(pkt.chancePct);
        // The label uses a 48 argument that decode repeats.
        buf.m_130072_(pkt.label, 48);
        buf.writeBoolean(pkt.active);
    }

    public static LockpickHudPacket decode(FriendlyByteBuf buf) {
        return new LockpickHudPacket(buf.readFloat(), buf.readByte(), buf.m_130136_(48), buf.readBoolean());
    }

    public static void handle(LockpickHudPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LockpickHud.update(pkt.progress, pkt.chancePct, pkt.label, pkt.active)));
        ctx.get().setPacketHandled(true);
    }
}
