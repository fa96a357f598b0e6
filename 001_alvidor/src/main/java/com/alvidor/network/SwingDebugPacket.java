/*
 * Carries two lists of seven-float records, segments then boxes, to the client's
 * SwingDebugRenderer. `write` and `read` share one layout, a count followed by seven floats per
 * entry, and `encode` and `decode` call them in the same order, so the lists must not be swapped
 * on one side only.
 */
package com.alvidor.network;

import com.alvidor.client.event.SwingDebugRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Debug overlay payload: hit segments and hurtboxes.
 */
public final class SwingDebugPacket {

    /** Seven floats per segment. */
    public final List<float[]> segs;
    /** Seven floats per box. */
    public final List<float[]> boxes;

    public SwingDebugPacket(List<float[]> segs, List<float[]> boxes) {
        this.segs = segs;
        this.boxes = boxes;
    }

    public static void encode(SwingDebugPacket pkt, FriendlyByteBuf buf) {
        write(buf, pkt.segs);
        write(buf, pkt.boxes);
    }

    public static SwingDebugPacket decode(FriendlyByteBuf buf) {
        return new SwingDebugPacket(read(buf), read(buf));
    }

    /**
     * Every array must hold at least seven floats, and only the first seven are sent: two segments
     * and one box cost 21 floats plus two counts.
     */
    private static void write(FriendlyByteBuf buf, List<float[]> list) {
        buf.m_130130_(list.size());
        for (float[] v : list)
            for (int i = 0; i < 7; i++) buf.writeFloat(v[i]);
    }

    private static List<float[]> read(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<float[]> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // A new array is made for each entry, so the decoded lists never share storage.
            float[] v = new float[7];
            for (int j = 0; j < 7; j++) v[j] = buf.readFloat();
            out.add(v);
        }
        return out;
    }

    public static void handle(SwingDebugPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SwingDebugRenderer.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
