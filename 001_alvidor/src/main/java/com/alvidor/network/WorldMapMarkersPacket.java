package com.alvidor.network;

import com.alvidor.client.gui.WorldMapMarkersState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * World-map overlay state, server → one client: active sieges, in-flight raids, city holdings,
 * the mystery city's location and the viewing player's city yields.
 */
public final class WorldMapMarkersPacket {

    /** One siege: marker centre of the besieged city. */
    public record Siege(int cx, int cz) {}

    /** One holding: position + owning faction ordinal + display ARGB, and whether it is the viewer's own. */
    public record Holding(int x, int z, int faction, int color, boolean own) {}

    /**
     * Fields hold what the constructor was given; encode reads only mystery[0] and mystery[1], so
     * a non-null array needs at least two elements.
     */
    public final List<Siege> sieges;
    public final List<Raid> raids;
    public final List<Holding> holdings;
    /** Mystery-city location, or {@code null} when absent. */
    public final int[] mystery;
    /** The viewing player's city yields. */
    public final List<CityYieldInfo> yields;

    /** A city's per-day yield row: display name, the yielded resource key, and the per-day amount. */
    public record CityYieldInfo(String name, String resourceKey, int perDay) {}

    /** A raid in flight: its route, its colour + label, and the {@code capture} / {@code settling} flags. */
    public record Raid(int fromX, int fromZ, int toX, int toZ,
                       int color, String label, boolean capture, boolean settling) {}

    public WorldMapMarkersPacket(List<Siege> sieges, List<Raid> raids, List<Holding> holdings,
                                 int[] mystery, List<CityYieldInfo> yields) {
        this.sieges = sieges;
        this.raids = raids;
        this.holdings = holdings;
        this.mystery = mystery;
        this.yields = yields;
    }

    /**
     * Wire order: sieges, raids, holdings, mystery flag (then x, z), yields, each list preceded by
     * its size. decode must read in exactly this order with the same string caps: raid label 48,
     * yield name 32, resource key 48.
     */
    public static void encode(WorldMapMarkersPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.sieges.size());
        for (Siege s : msg.sieges) {
            buf.m_130130_(s.cx());
            buf.m_130130_(s.cz());
        }
        buf.m_130130_(msg.raids.size());
        for (Raid r : msg.raids) {
            buf.m_130130_(r.fromX());
            buf.m_130130_(r.fromZ());
            buf.m_130130_(r.toX());
            buf.m_130130_(r.toZ());
            // Colours go through writeInt/readInt, not the call used for coordinates and counts;
            // each field must be read back in the form it was written.
            buf.writeInt(r.color());
            buf.m_130072_(r.label(), 48);
            buf.writeBoolean(r.capture());
            buf.writeBoolean(r.settling());
        }
        buf.m_130130_(msg.holdings.size());
        for (Holding h : msg.holdings) {
            buf.m_130130_(h.x());
            buf.m_130130_(h.z());
            buf.m_130130_(h.faction());
            buf.writeInt(h.color());
            buf.writeBoolean(h.own());
        }
        // Presence flag: false stands for null, and then no coordinates follow.
        buf.writeBoolean(msg.mystery != null);
        if (msg.mystery != null) {
            buf.m_130130_(msg.mystery[0]);
            buf.m_130130_(msg.mystery[1]);
        }
        buf.m_130130_(msg.yields.size());
        for (CityYieldInfo y : msg.yields) {
            buf.m_130072_(y.name(), 32);
            buf.m_130072_(y.resourceKey(), 48);
            buf.m_130130_(y.perDay());
        }
    }

    public static WorldMapMarkersPacket decode(FriendlyByteBuf buf) {
        int ns = buf.m_130242_();
        List<Siege> sieges = new ArrayList<>(ns);
        for (int i = 0; i < ns; i++) sieges.add(new Siege(buf.m_130242_(), buf.m_130242_()));
        int nr = buf.m_130242_();
        List<Raid> raids = new ArrayList<>(nr);
        for (int i = 0; i < nr; i++) {
            // Arguments are evaluated left to right, so the reads follow Raid's component order:
            // from, to, colour, label, capture, settling.
            raids.add(new Raid(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readInt(), buf.m_130136_(48), buf.readBoolean(), buf.readBoolean()));
        }
        int nc = buf.m_130242_();
        List<Holding> holdings = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++) {
            holdings.add(new Holding(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readInt(), buf.readBoolean()));
        }
        // Mirrors the presence flag written in encode: false gives null and nothing more is read
        // for it.
        int[] mystery = buf.readBoolean() ? new int[]{buf.m_130242_(), buf.m_130242_()} : null;
        int ny = buf.m_130242_();
        List<CityYieldInfo> yields = new ArrayList<>(ny);
        for (int i = 0; i < ny; i++) yields.add(new CityYieldInfo(buf.m_130136_(32), buf.m_130136_(48), buf.m_130242_()));
        return new WorldMapMarkersPacket(sieges, raids, holdings, mystery, yields);
    }

    public static void handle(WorldMapMarkersPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client dist; a dedicated server ignores it.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WorldMapMarkersState.set(msg)));
        ctx.get().setPacketHandled(true);
    }
}
