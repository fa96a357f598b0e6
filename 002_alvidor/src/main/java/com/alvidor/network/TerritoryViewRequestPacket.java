package com.alvidor.network;

import com.alvidor.lock.ChestLink;
import com.alvidor.territory.ChestFilterRegistry;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S "show me the territory/city outlines". The server gathers the outlines
 * near the player (bounded in size) and replies with {@link TerritoryOutlinePacket}.
 *
 * <p>We outline the city walls for every city in view, plus the beacon claim
 * boxes and /claim zones (own green / foreign red), together with shop and
 * storage markers.
 */
public final class TerritoryViewRequestPacket {

    /** Outline only territory this close to the player (data radius, before any client cull). */
    private static final int VIEW_R = 128;
    /**
     * Hard cap on outline points per reply. Walls are gathered first, then beacons, then claims,
     * so once the cap is hit the later categories are dropped silently.
     */
    private static final int MAX_PTS = 8000;

    /**
     * ARGB with full alpha.
     */
    public static final int COL_CITY    = 0xFFE7A83C;   // amber      - city wall
    public static final int COL_OWN     = 0xFF53E07A;   // green      - your claim
    public static final int COL_FOREIGN = 0xFFE0534D;   // red        - foreign claim

    /**
     * The request carries no payload; decode just builds an empty instance.
     */
    public static void encode(TerritoryViewRequestPacket pkt, FriendlyByteBuf buf) { }

    public static TerritoryViewRequestPacket decode(FriendlyByteBuf buf) {
        return new TerritoryViewRequestPacket();
    }

    public static void handle(TerritoryViewRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The sender can be null, so no reply is sent in that case.
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            List<TerritoryOutlinePacket.P> pts = gather(sp);
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp), new TerritoryOutlinePacket(pts, gatherShops(sp), gatherStorages(sp)));
            // work/haul data is sent alongside the outlines
            WorkGraphSyncPacket.sendTo(sp);
            WorkStatusPacket.sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Surface height at (x, z) if the column is loaded, otherwise the fallback. */
    private static int surfaceY(ServerLevel sl, int x, int z, int fallback) {
        // Columns that aren't loaded skip the heightmap query and use the caller's fallback Y.
        if (!LoadedChunks.column(sl, x, z)) return fallback;
        return sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * One marker per SHOP lot across the cities in view, placed just above the
     * building's roof.
     */
    private static List<TerritoryOutlinePacket.Shop> gatherShops(ServerPlayer sp) {
        List<TerritoryOutlinePacket.Shop> out = new ArrayList<>();
        ServerLevel sl = sp.m_284548_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source in continents mode there are no cities, so no shop
        // markers.
        if (bs == null || !KenshiBiomeComputer.isContinents()) return out;
        // City sites and plans are computed from the level seed here, not read from stored data.
        long seed = sl.m_7328_();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c :
                CitySites.nearby(seed, sp.m_146903_(), sp.m_146907_(), tdf)) {
            CityPlan plan = CityPlan.of(c, seed);
            for (CityPlan.Lot lot : plan.lots) {
                // lots without a shop carry -1
                if (lot.shop() < 0 || Math.abs(lot.cx() - sp.m_146903_()) > VIEW_R
                        || Math.abs(lot.cz() - sp.m_146907_()) > VIEW_R) continue;
                BuildingCatalog.Stub stub =
                        BuildingCatalog.stub(
                                BuildingCatalog.resolve(
                                        lot.building() == null ? "shop" : lot.building()));
                // above the shop's roof; 12 blocks tall if the building is unknown
                int h = stub == null ? 12 : stub.h();
                // Example: flatY 64, relief 3 and an unknown building (h 12) give y = 64 + 3 + 12
                // + 2 = 81.
                int y = c.flatY() + plan.relief(lot.cx(), lot.cz()) + h + 2;
                out.add(new TerritoryOutlinePacket.Shop(lot.cx(), y, lot.cz(), lot.shop()));
            }
        }
        return out;
    }

    /**
     * Markers on the storage chests the player owns - one marker per chest,
     * labelled with the chest's filter name.
     */
    private static List<TerritoryOutlinePacket.Storage> gatherStorages(ServerPlayer sp) {
        List<TerritoryOutlinePacket.Storage> out = new ArrayList<>();
        ServerLevel sl = sp.m_284548_();
        UUID owner = sp.m_20148_(); // only the player's own chests are marked
        int r = VIEW_R;
        ChestFilterRegistry filterReg = ChestFilterRegistry.get(sl);
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            // Same square view cull as the shop markers.
            if (Math.abs(p.m_123341_() - sp.m_146903_()) > r || Math.abs(p.m_123343_() - sp.m_146907_()) > r) continue;
            // the filter is keyed by the chest's canonical position (double chests share one)
            BlockPos key = ChestLink.canonical(sl, p);
            String name = filterReg.get(key).name();
            if (name.isBlank()) continue; // unnamed filters get no marker
            // one block above the chest
            out.add(new TerritoryOutlinePacket.Storage(p.m_123341_(), p.m_123342_() + 1, p.m_123343_(), name));
        }
        return out;
    }

    private static List<TerritoryOutlinePacket.P> gather(ServerPlayer sp) {
        ServerLevel sl = sp.m_284548_();
        int px = sp.m_146903_(), pz = sp.m_146907_();
        List<TerritoryOutlinePacket.P> pts = new ArrayList<>();

        // ── WALLS: trace every city in view along its CityPlan territory edge ──
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            long seed = sl.m_7328_();
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            List<CitySites.City> cities =
                    new ArrayList<>(CitySites.named(seed, tdf));
            // villages are looked up per grid cell; scan the 3x3 cells around the player
            int vc = 1500;
            int gx = Math.floorDiv(px, vc), gz = Math.floorDiv(pz, vc);
            for (int ox = -1; ox <= 1; ox++)
                for (int oz = -1; oz <= 1; oz++)
                    cities.addAll(CitySites.villagesIn(seed, gx + ox, gz + oz, tdf));
            for (CitySites.City c : cities) {
                // skip cities entirely out of view (cheap cull before tracing walls)
                long dx = c.cx() - px, dz = c.cz() - pz, reach = c.radius() + VIEW_R;
                if (dx * dx + dz * dz > reach * reach) continue;
                CityPlan plan = CityPlan.of(c, seed);
                plan.forEachTerritoryEdge(px, pz, VIEW_R, (x, z) -> {
                    // Returning from the callback only skips this point. Tracing continues but
                    // adds nothing past the cap.
                    if (pts.size() >= MAX_PTS) return;
                    pts.add(new TerritoryOutlinePacket.P(x, z,
                            surfaceY(sl, x, z, c.flatY() + plan.relief(x, z)), COL_CITY));
                });
            }
        }

        // ── BEACON CLAIM BOXES: a square of the beacon's radius around each beacon ──
        for (Map.Entry<UUID, TerritoryData.Beacon> e :
                TerritoryData.get(sl).all().entrySet()) {
            BlockPos bp = e.getValue().pos();
            int r = Territories.beaconRadius(sl, e.getKey());
            // A beacon is skipped only when its whole box lies outside the view square.
            if (Math.abs(bp.m_123341_() - px) > VIEW_R + r || Math.abs(bp.m_123343_() - pz) > VIEW_R + r) continue;
            int color = e.getKey().equals(sp.m_20148_()) ? COL_OWN : COL_FOREIGN;
            // Unloaded columns fall back to the beacon's Y instead of the player's.
            int by = bp.m_123342_(); // beacon's own level - follows a rooftop beacon
            // Top and bottom rows include the corners, and the side loop stops one short of each
            // end, so no corner is added twice. With r = 2 that is 5 + 5 + 3 + 3 = 16 points.
            for (int x = bp.m_123341_() - r; x <= bp.m_123341_() + r; x++) {
                addPt(sl, pts, px, pz, x, bp.m_123343_() - r, color, by);
                addPt(sl, pts, px, pz, x, bp.m_123343_() + r, color, by);
            }
            for (int z = bp.m_123343_() - r + 1; z <= bp.m_123343_() + r - 1; z++) {
                addPt(sl, pts, px, pz, bp.m_123341_() - r, z, color, by);
                addPt(sl, pts, px, pz, bp.m_123341_() + r, z, color, by);
            }
        }

        // ── /claim ZONE BOXES: claim rectangles overlapping the view square around
        //    the player; unloaded columns fall back to the player's own Y ──
        for (TerritoryData.Claim c : TerritoryData.get(sl).claims()) {
            // Inclusive rectangle-overlap test against the view square; x0..x1 and z0..z1 are both
            // inclusive.
            if (c.x1() < px - VIEW_R || c.x0() > px + VIEW_R || c.z1() < pz - VIEW_R || c.z0() > pz + VIEW_R) continue;
            int color = c.owner().equals(sp.m_20148_()) ? COL_OWN : COL_FOREIGN;
            int cy = sp.m_146904_();
            for (int x = c.x0(); x <= c.x1(); x++) {
                addPt(sl, pts, px, pz, x, c.z0(), color, cy);
                addPt(sl, pts, px, pz, x, c.z1(), color, cy);
            }
            // Corners already came from the x loop, so the side rows exclude them.
            for (int z = c.z0() + 1; z <= c.z1() - 1; z++) {
                addPt(sl, pts, px, pz, c.x0(), z, color, cy);
                addPt(sl, pts, px, pz, c.x1(), z, color, cy);
            }
        }

        return pts;
    }

    /** Add an outline point within the view radius, surface-snapped server-side. */
    private static void addPt(ServerLevel sl, List<TerritoryOutlinePacket.P> pts,
                              int px, int pz, int x, int z, int color, int fallbackY) {
        if (pts.size() >= MAX_PTS) return;
        // Each point is culled on its own, so a box that straddles the view edge is drawn only
        // partly.
        if (Math.abs(x - px) > VIEW_R || Math.abs(z - pz) > VIEW_R) return;
        pts.add(new TerritoryOutlinePacket.P(x, z, surfaceY(sl, x, z, fallbackY), color));
    }
}
