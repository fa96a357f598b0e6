/*
 * Sends one pain-vision parameter to the client as an id and float pair, applied through
 * PainVisionEffect.setParam.
 */
package com.alvidor.network;

import com.alvidor.client.effect.PainVisionEffect;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C. Задаёт один параметр клиентского pain-vision'а.
 * {@code paramId} берётся из {@link #THRESHOLD} и т.п., {@code value}
 * — float.
 */
public final class PainVisionThresholdPacket {

    /**
     * Parameter ids 0 to 3. They go out as one byte, so any id must stay within -128 to 127:
     * writeByte keeps the low 8 bits and readByte sign-extends them, which turns 200 into -56.
     */
    public static final int THRESHOLD        = 0;
    public static final int RED_SENSITIVITY  = 1;
    public static final int WHITE_MIN        = 2;
    public static final int BLACK_MAX        = 3;

    public final int paramId;
    public final float value;

    public PainVisionThresholdPacket(int paramId, float value) {
        this.paramId = paramId;
        this.value = value;
    }

    public static void encode(PainVisionThresholdPacket pkt, FriendlyByteBuf buf) {
        // The layout is one byte of id followed by a 4-byte float; decode reads them in the same
        // order.
        buf.writeByte(pkt.paramId);
        buf.writeFloat(pkt.value);
    }

    public static PainVisionThresholdPacket decode(FriendlyByteBuf buf) {
        return new PainVisionThresholdPacket(buf.readByte(), buf.readFloat());
    }

    /**
     * setParam receives the id without any range check in this class and runs on the client main
     * thread.
     */
    public static void handle(PainVisionThresholdPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () ->
                        () -> PainVisionEffect.setParam(pkt.paramId, pkt.value)));
        ctx.get().setPacketHandled(true);
    }
}
