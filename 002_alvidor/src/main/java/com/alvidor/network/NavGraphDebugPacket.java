/*
 * Sends a list of debug lines to the client, each with two block positions and an int kind code.
 * encode writes the count, then each line's from, to and kind; decode reads them back in the same
 * order. The handler passes the whole list to NavGraphDebugOverlay on the client side only.
 */
package com.alvidor.network;

import com.alvidor.client.gui.NavGraphDebugOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class NavGraphDebugPacket {
    /**
     * Kind codes come in groups of ten: 0 to 5 for single moves, 10 to 13 for regions, 20 and 21
     * for route lines.
     */
    public static final int WALK = 0, DROP = 1, JUMP = 2, CLIMB = 3, DOOR = 4, LOOSE = 5;
    public static final int REGION = 10, REGION_SWIM = 11, REGION_DOOR = 12, REGION_DISK = 13;
    /** Линии дальнего маршрута (A*). */
    public static final int ROUTE = 20, ROUTE_EST = 21;

    public record Line(BlockPos from, BlockPos to, int kind) {}
    public final List<Line> lines;

    public NavGraphDebugPacket(List<Line> lines) { this.lines = lines; }

    public static void encode(NavGraphDebugPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.lines.size());
        for (Line e : pkt.lines) {
            buf.m_130064_(e.from());
            buf.m_130064_(e.to());
            buf.m_130130_(e.kind());
        }
    }

    public static NavGraphDebugPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Line> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new Line(buf.m_130135_(), buf.m_130135_(), buf.m_130242_()));
        }
        return new NavGraphDebugPacket(list);
    }

    public static void handle(NavGraphDebugPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps NavGraphDebugOverlay from loading unless the code runs on the
        // client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> NavGraphDebugOverlay.set(pkt.lines)));
        ctx.get().setPacketHandled(true);
    }
}
