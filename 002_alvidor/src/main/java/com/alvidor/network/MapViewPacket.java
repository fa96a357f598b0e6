/*
 * Carries one snapshot of the strategic map from server to client: an admin flag, an optional list
 * of places with an optional two-number mystery point, moving tracks, siege points and the
 * player's own raid. encode writes every field in a fixed order and decode reads them back in
 * exactly that order, so any field added to one must be added to the other at the same position.
 * decode caps list and path counts before allocating. handle passes the decoded packet to
 * MapViewState through KenshiPackets.onClient.
 */
package com.alvidor.network;

import com.alvidor.client.gui.MapViewState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** S→C: содержимое карты — места, движущиеся отряды, осады и собственный набег. */
public final class MapViewPacket {

    /** Виды мест. */
    public static final byte TOWN = 0, OUTPOST = 1, CAMP = 2, BEACON = 3;

    /** Виды отрядов на карте. */
    public static final byte PATROL = 0, CARAVAN = 1, RELIEF = 2, DRIFTER = 3,
        ARMY = 4, ARMY_HOME = 5,
        FREED = 7,
        SQUAD = 8;

    /** Битовые флаги {@link Track#flags}. */
    public static final int LIVE = 1, CAPTURE = 2, SETTLING = 4;
    /**
     * ON_ME is bit 8, next after LIVE 1, CAPTURE 2 and SETTLING 4, so all four combine in one
     * value; flags travel as one byte, so only the low eight bits reach the client.
     */
    public static final int ON_ME = 0b1000;

    public final boolean admin;
    /** null — список мест не передаётся. */
    @Nullable
    public final List<Place> places;
    /**
     * Needs at least two elements, because encode writes indexes 0 and 1; it is only sent when
     * places is non-null.
     */
    @Nullable
    public final int[] mystery;
    public final List<Track> tracks;
    /**
     * Each entry needs at least two elements; only the first two go on the wire.
     */
    public final List<int[]> sieges;
    @Nullable
    public final MyRaid myRaid;

    /**
     * Sent as its ordinal, so reordering these constants changes what a received byte means; a
     * byte outside the range decodes as OUTBOUND.
     */
    public enum RaidStatus { OUTBOUND, RETURNING, ENCAMP, BOMBARD, ASSAULT, SACK, RETREAT }

    public record MyRaid(int x, int z, int tx, int tz, String label,
                         @Nullable java.util.UUID squadId, RaidStatus status) {}

    public record Place(String name, int x, int z, byte kind, int faction, int color, boolean own,
                        String yieldKey, int perDay, boolean abandoned, boolean pvp, int ashMin) {
        /**
         * Shorter form for ordinary places: abandoned and pvp are false and ashMin is 0.
         */
        public Place(String name, int x, int z, byte kind, int faction, int color, boolean own,
                     String yieldKey, int perDay) {
            this(name, x, z, kind, faction, color, own, yieldKey, perDay, false, false, 0);
        }
    }

    /** @param pathX точки пути; пустой массив — путь неизвестен. */
    public record Track(byte kind, int flags, int x, int z, int color, String label, String dest,
                        int tx, int tz, int members, int cargo, int kats, int etaSec,
                        int[] pathX, int[] pathZ) {
        /**
         * True when any bit of the mask is set: with flags = 5 (LIVE | SETTLING), has(LIVE) is
         * true and has(CAPTURE) is false.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }
    }

    /**
     * Applied only in decode, to bound the lists and path arrays the client allocates from counts
     * it reads.
     */
    private static final int MAX_LIST = 8192, MAX_PATH = 64;

    public MapViewPacket(boolean admin, @Nullable List<Place> places, @Nullable int[] mystery, List<Track> tracks,
                         List<int[]> sieges, @Nullable MyRaid myRaid) {
        this.admin = admin;
        this.places = places;
        this.mystery = mystery;
        this.tracks = tracks;
        this.sieges = sieges;
        this.myRaid = myRaid;
    }

    public static void encode(MapViewPacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.admin);
        buf.writeBoolean(m.places != null);
        if (m.places != null) {
            buf.m_130130_(m.places.size());
            for (Place p : m.places) {
                // The 48 here must equal the limit decode passes for the name, or reading fails on
                // longer names.
                buf.m_130072_(p.name(), 48);
                buf.m_130130_(p.x());
                buf.m_130130_(p.z());
                buf.writeByte(p.kind());
                buf.m_130130_(p.faction());
                buf.writeInt(p.color());
                buf.writeBoolean(p.own());
                buf.m_130072_(p.yieldKey(), 64);
                buf.m_130130_(p.perDay());
                buf.writeBoolean(p.abandoned());
                buf.writeBoolean(p.pvp());
                buf.m_130130_(p.ashMin());
            }
            // Written inside the places branch, so decode reads this flag only when the places
            // flag was true.
            buf.writeBoolean(m.mystery != null);
            if (m.mystery != null) {
                buf.m_130130_(m.mystery[0]);
                buf.m_130130_(m.mystery[1]);
            }
        }
        buf.m_130130_(m.tracks.size());
        for (Track t : m.tracks) {
            buf.writeByte(t.kind());
            buf.writeByte(t.flags());
            buf.m_130130_(t.x());
            buf.m_130130_(t.z());
            buf.writeInt(t.color());
            buf.m_130072_(t.label(), 48);
            buf.m_130072_(t.dest(), 48);
            buf.m_130130_(t.tx());
            buf.m_130130_(t.tz());
            buf.m_130130_(t.members());
            buf.m_130130_(t.cargo());
            buf.m_130130_(t.kats());
            buf.m_130130_(t.etaSec());
            // The path length is taken from pathX alone, so pathZ must be at least as long.
            buf.m_130130_(t.pathX().length);
            for (int i = 0; i < t.pathX().length; i++) {
                buf.m_130130_(t.pathX()[i]);
                buf.m_130130_(t.pathZ()[i]);
            }
        }
        buf.m_130130_(m.sieges.size());
        for (int[] s : m.sieges) {
            buf.m_130130_(s[0]);
            buf.m_130130_(s[1]);
        }
        buf.writeBoolean(m.myRaid != null);
        if (m.myRaid != null) {
            MyRaid r = m.myRaid;
            buf.m_130130_(r.x());
            buf.m_130130_(r.z());
            buf.m_130130_(r.tx());
            buf.m_130130_(r.tz());
            buf.m_130072_(r.label(), 48);
            buf.writeBoolean(r.squadId() != null);
            if (r.squadId() != null) buf.m_130077_(r.squadId());
            buf.writeByte(r.status().ordinal());
        }
    }

    public static MapViewPacket decode(FriendlyByteBuf buf) {
        boolean admin = buf.readBoolean();
        List<Place> places = null;
        int[] mystery = null;
        if (buf.readBoolean()) {
            // A count above MAX_LIST is cut to MAX_LIST; for example 10000 gives a list of 8192.
            int n = Math.min(buf.m_130242_(), MAX_LIST);
            places = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so these reads follow the Place
                // parameter order, which is also the order encode writes them.
                places.add(new Place(buf.m_130136_(48), buf.m_130242_(), buf.m_130242_(),
                    buf.readByte(), buf.m_130242_(), buf.readInt(), buf.readBoolean(), buf.m_130136_(64),
                    buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_()));
            }
            if (buf.readBoolean()) mystery = new int[]{buf.m_130242_(), buf.m_130242_()};
        }
        int nt = Math.min(buf.m_130242_(), MAX_LIST);
        List<Track> tracks = new ArrayList<>(nt);
        for (int i = 0; i < nt; i++) {
            byte kind = buf.readByte();
            // readByte is signed, so a flags byte with bit 7 set arrives as a negative int; has
            // still tests the lower bits correctly.
            int flags = buf.readByte();
            int x = buf.m_130242_();
            int z = buf.m_130242_();
            int color = buf.readInt();
            String label = buf.m_130136_(48);
            String dest = buf.m_130136_(48);
            int tx = buf.m_130242_(), tz = buf.m_130242_();
            int members = buf.m_130242_(), cargo = buf.m_130242_(), kats = buf.m_130242_(), eta = buf.m_130242_();
            // At most 64 path points are kept per track.
            int np = Math.min(buf.m_130242_(), MAX_PATH);
            int[] px = new int[np];
            int[] pz = new int[np];
            for (int k = 0; k < np; k++) {
                px[k] = buf.m_130242_();
                pz[k] = buf.m_130242_();
            }
            tracks.add(new Track(kind, flags, x, z, color, label, dest,
                tx, tz, members, cargo, kats, eta, px, pz));
        }
        int ns = Math.min(buf.m_130242_(), MAX_LIST);
        List<int[]> sieges = new ArrayList<>(ns);
        for (int i = 0; i < ns; i++) {
            sieges.add(new int[]{buf.m_130242_(), buf.m_130242_()});
        }
        MyRaid raid = null;
        if (buf.readBoolean()) {
            int x = buf.m_130242_(), z = buf.m_130242_();
            int tx = buf.m_130242_(), tz = buf.m_130242_();
            String label = buf.m_130136_(48);
            // The squad id is read only when its presence flag is true, mirroring encode.
            java.util.UUID squad = buf.readBoolean() ? buf.m_130259_() : null;
            int st = buf.readByte();
            RaidStatus[] vals = RaidStatus.values();
            // An unknown ordinal falls back to OUTBOUND instead of throwing.
            raid = new MyRaid(x, z, tx, tz, label, squad,
                st >= 0 && st < vals.length ? vals[st] : RaidStatus.OUTBOUND);
        }
        return new MapViewPacket(admin, places, mystery, tracks, sieges, raid);
    }

    public static void handle(MapViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> MapViewState.receive(msg));
    }
}
