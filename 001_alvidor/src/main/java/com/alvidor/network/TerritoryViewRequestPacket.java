/*
 * Answers a client's request, which has no payload, for the territory map around it. The server
 * builds border dots from island cities, beacon squares and claim rectangles, up to MAX_PTS in
 * total. It also builds shop and named-storage markers. Everything is limited to a square reaching
 * VIEW_R blocks each way from the player. The reply is one TerritoryOutlinePacket followed by the
 * work graph and work status packets. Each dot's y comes from the surface heightmap with leaves
 * ignored.
 */
package com.alvidor.network;

import com.alvidor.lock.ChestLink;
import com.alvidor.territory.ChestFilterRegistry;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client → server: "send me the territory map of where I'm standing". Server answers with
 *  border points of cities, beacons and claims within VIEW_R of the player, plus nearby shops
 *  and named storages. */
public final class TerritoryViewRequestPacket {
    /**
     * Half-width of the view square: a point is in view when both |x - px| and |z - pz| are at
     * most 128, so the area is 257 by 257 blocks.
     */
    private static final int VIEW_R  = 128;
    /**
     * Cap on border dots per reply. Cities are gathered first, so when the cap is hit it is beacon
     * and claim edges that get dropped.
     */
    private static final int MAX_PTS = 8000;
    /**
     * ARGB tints: COL_CITY for city edges, COL_OWN for territory whose owner UUID equals the
     * requester's, COL_FOREIGN for anyone else's.
     */
    public static final int COL_CITY    = 0xFFE7A83C;
    public static final int COL_OWN     = 0xFF53E07A;
    public static final int COL_FOREIGN = 0xFFE0534D;

    public static void encode(TerritoryViewRequestPacket pkt, FriendlyByteBuf buf) {}
    public static TerritoryViewRequestPacket decode(FriendlyByteBuf buf) { return new TerritoryViewRequestPacket(); }

    public static void handle(TerritoryViewRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A packet with no sender player is dropped.
            if (sp == null) return;
            List<TerritoryOutlinePacket.P> pts = gather(sp);
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new TerritoryOutlinePacket(pts, gatherShops(sp), gatherStorages(sp)));
            // Work data is sent along with the map.
            WorkGraphSyncPacket.sendTo(sp);
            WorkStatusPacket.sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Height of the top motion-blocking block in the column, with leaves excluded.
     */
    private static int surfaceY(ServerLevel sl, int x, int z) {
        return sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Shop lots of nearby island cities within VIEW_R, placed above the building's roof.
     *  Empty unless the world uses continents. */
    private static List<TerritoryOutlinePacket.Shop> gatherShops(ServerPlayer sp) {
        List<TerritoryOutlinePacket.Shop> out = new ArrayList<>();
        ServerLevel sl = sp.m_284548_();
        var bs = KenshiBiomeSource.getActiveInstance();
        // Cities are only looked up when a biome source is active and the world is in continents
        // mode; otherwise the list stays empty.
        if (bs == null || !KenshiBiomeComputer.isContinents()) return out;
        long seed = sl.m_7328_();
        // Built from the active biome source's seed offset and island scale, and passed to
        // CitySites to find the cities.
        var tdf = new KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());
        for (var c : CitySites.nearby(seed, sp.m_146903_(), sp.m_146907_(), tdf)) {
            var plan = CityPlan.of(c, seed);
            for (var lot : plan.lots) {
                // A lot with a negative shop type has no shop. A lot whose centre lies outside the
                // view square is skipped as well.
                if (lot.shop() < 0
                        || Math.abs(lot.cx() - sp.m_146903_()) > VIEW_R
                        || Math.abs(lot.cz() - sp.m_146907_()) > VIEW_R) continue;
                var stub = BuildingCatalog.stub(
                    BuildingCatalog.resolve(
                        lot.building() == null ? "shop" : lot.building()));
                int h = stub == null ? 12 : stub.h();
                // Example: flatY 64, relief 3 at the lot centre and a 12-high stub give y = 64 + 3
                // + 12 + 2 = 81.
                int y = c.flatY() + plan.relief(lot.cx(), lot.cz()) + h + 2; // above the roof
                out.add(new TerritoryOutlinePacket.Shop(lot.cx(), y, lot.cz(), lot.shop()));
            }
        }
        return out;
    }

    /** The player's territory chests within VIEW_R that carry a filter name. */
    private static List<TerritoryOutlinePacket.Storage> gatherStorages(ServerPlayer sp) {
        List<TerritoryOutlinePacket.Storage> out = new ArrayList<>();
        ServerLevel sl = sp.m_284548_();
        UUID owner = sp.m_20148_();
        ChestFilterRegistry filterReg = ChestFilterRegistry.get(sl);
        // Only chests registered to the requesting player are considered.
        for (var p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (Math.abs(p.m_123341_() - sp.m_146903_()) > VIEW_R
                    || Math.abs(p.m_123343_() - sp.m_146907_()) > VIEW_R) continue;
            // The filter name is looked up under the key ChestLink.canonical gives for this
            // position, not under the raw position.
            var key = ChestLink.canonical(sl, p);
            String name = filterReg.get(key).name();
            if (name.isBlank()) continue;
            // y + 1 places the marker one block above the chest.
            out.add(new TerritoryOutlinePacket.Storage(p.m_123341_(), p.m_123342_() + 1, p.m_123343_(), name));
        }
        return out;
    }

    private static List<TerritoryOutlinePacket.P> gather(ServerPlayer sp) {
        ServerLevel sl = sp.m_284548_();
        int px = sp.m_146903_(), pz = sp.m_146907_();
        List<TerritoryOutlinePacket.P> pts = new ArrayList<>();

        // Island cities: named cities plus villages in the surrounding 3x3 village cells.
        var bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            long seed = sl.m_7328_();
            var tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
            List<CitySites.City> cities = new ArrayList<>(
                CitySites.named(seed, tdf));
            // Villages are bucketed in 1500-block cells. floorDiv keeps negative coordinates in
            // the right cell: px = -10 gives cell -1, not 0.
            int vc = 1500;
            int gx = Math.floorDiv(px, vc), gz = Math.floorDiv(pz, vc);
            // The player's cell and its eight neighbours are scanned, on top of the named cities.
            for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++)
                cities.addAll(CitySites.villagesIn(seed, gx + ox, gz + oz, tdf));
            for (var c : cities) {
                // Distances are held in long so the squared values cannot overflow an int.
                long dx = c.cx() - px, dz = c.cz() - pz;
                long reach = c.radius() + VIEW_R;
                // A city is skipped when its centre is farther than radius() + VIEW_R from the
                // player. Example: radius 200 gives reach 328; a centre 300 and 200 blocks off
                // gives 90000 + 40000 = 130000 > 107584, so it is skipped.
                if (dx * dx + dz * dz > reach * reach) continue;
                var plan = CityPlan.of(c, seed);
                // The plan yields edge cells around the player; each one is added only while the
                // list is under MAX_PTS.
                plan.forEachTerritoryEdge(px, pz, VIEW_R, (x, z) -> {
                    if (pts.size() < MAX_PTS)
                        pts.add(new TerritoryOutlinePacket.P(x, z, surfaceY(sl, x, z), COL_CITY));
                });
            }
        }

        // Beacons: draw the square edge (only if it touches the player's view)
        for (var e : TerritoryData.get(sl).all().entrySet()) {
            BlockPos bp = e.getValue().pos();
            int r = Territories.beaconRadius(sl, e.getKey());
            // A beacon whose square of half-width r lies wholly outside the view on either axis is
            // skipped.
            if (Math.abs(bp.m_123341_() - px) > VIEW_R + r || Math.abs(bp.m_123343_() - pz) > VIEW_R + r) continue;
            int color = e.getKey().equals(sp.m_20148_()) ? COL_OWN : COL_FOREIGN;
            for (int x = bp.m_123341_() - r; x <= bp.m_123341_() + r; x++) {
                addPt(sl, pts, px, pz, x, bp.m_123343_() - r, color);
                addPt(sl, pts, px, pz, x, bp.m_123343_() + r, color);
            }
            // The side columns stop one short of each end so the corners are not added twice.
            for (int z = bp.m_123343_() - r + 1; z <= bp.m_123343_() + r - 1; z++) {
                addPt(sl, pts, px, pz, bp.m_123341_() - r, z, color);
                addPt(sl, pts, px, pz, bp.m_123341_() + r, z, color);
            }
        }
        // Claims: draw the rect perimeter that touches the player's view
        for (var c : TerritoryData.get(sl).claims()) {
            // Claims are inclusive rectangles x0..x1 and z0..z1; these two tests skip any claim
            // that does not overlap the view square.
            if (c.x1() < px - VIEW_R || c.x0() > px + VIEW_R) continue;
            if (c.z1() < pz - VIEW_R || c.z0() > pz + VIEW_R) continue;
            int color = c.owner().equals(sp.m_20148_()) ? COL_OWN : COL_FOREIGN;
            for (int x = c.x0(); x <= c.x1(); x++) {
                addPt(sl, pts, px, pz, x, c.z0(), color);
                addPt(sl, pts, px, pz, x, c.z1(), color);
            }
            // As with beacons, the side columns leave out the corner rows already drawn.
            for (int z = c.z0() + 1; z <= c.z1() - 1; z++) {
                addPt(sl, pts, px, pz, c.x0(), z, color);
                addPt(sl, pts, px, pz, c.x1(), z, color);
            }
        }
        return pts;
    }

    private static void addPt(ServerLevel sl, List<TerritoryOutlinePacket.P> pts,
                              int px, int pz, int x, int z, int color) {
        // Dots past the cap or outside the view square are dropped without notice, so a large
        // square contributes only its visible part.
        if (pts.size() >= MAX_PTS) return;
        if (Math.abs(x - px) > VIEW_R || Math.abs(z - pz) > VIEW_R) return;
        pts.add(new TerritoryOutlinePacket.P(x, z, surfaceY(sl, x, z), color));
    }
}
