package com.alvidor.knowledge;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityYield;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.MapViewPacket;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Builds and ships the per-player physical map. A player sees ONLY entitled
 * places: those they KNOW UNION everything their own leader HOLDS. Live agent
 * tracks are admin-only; every player also sees their own squads, returning
 * freed prisoners and their own raid.
 *
 * Every player gets their own packet (different knowledge); the places list
 * is only resent when its signature changed for that player.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapViewService {

    public static final int INTERVAL = 40;

    private MapViewService() {}

    /** Ship this level's map view to every connected player. The places list
     *  is sent only when it changed for that player; tracks and siege markers
     *  flow every call. */
    public static void send(ServerLevel level) {
        // With no players there is nothing to build or send.
        if (level.m_6907_().isEmpty()) return;
        var pf = com.alvidor.factions.PlayerFactionData.get(level);
        PlayerKnowledge know = PlayerKnowledge.get(level);
        WorldSim sim = WorldSim.get(level);
        // Raw world places, built ONCE; the per-viewer entitlement transform
        // lives in MapViewBuilder.
        List<MapViewBuilder.PlaceInfo> all = worldPlaces(level, pf);
        // Computed once per call and also folded into every signature.
        int[] mystery = mysteryPoint();
        // Sieges are server-wide (admin-only render) — computed at most once.
        java.util.List<int[]> sieges = null;

        for (ServerPlayer p : level.m_6907_()) {
            UUID id = p.m_20148_();
            // An op with the admin map enabled sees everything; others their known set.
            boolean admin = p.m_20310_(2) && know.adminMap(id);
            MapViewBuilder.Viewer v = new MapViewBuilder.Viewer(
                    id, pf.leaderOf(id), admin, admin ? java.util.Set.of() : know.placesOf(pf, id));
            List<MapViewPacket.Place> places = MapViewBuilder.places(v, all);

            // Delta gate: hash what this player should see; only when it
            // differs from their last send do the places ride along.
            long sig = MapViewBuilder.signature(admin, places, mystery);
            // The new signature is stored before the send, and put returns the one it replaces.
            Long prev = know.sentSignature.put(id, sig);
            // prev is a Long, so the null check must come first. After it, != unboxes and compares
            // values, not references.
            boolean fresh = prev == null || prev != sig;

            // Agent tracks are admin-only.
            java.util.List<MapViewPacket.Track> tracks = MapViewBuilder.agentTracks(v, sim.agents(), pf::leaderOf);
            // These appends rely on agentTracks returning a mutable list, even for non-admins.
            addFreed(tracks, level, id);     // your returning freed prisoners
            addSquads(tracks, level, pf, id); // your own squads, by color

            // Built lazily by the first admin in the loop, so a level with no admin viewer never
            // scans campaigns.
            if (admin && sieges == null) sieges = sieges(level);
            // Each player also receives their own raid, if any.
            com.alvidor.network.KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> p),
                new com.alvidor.network.MapViewPacket(
                        admin,
                        fresh ? places : null,
                        fresh ? mystery : null,
                        tracks,
                        // Siege markers are admin-only.
                        admin ? sieges : java.util.List.of(),
                        myRaid(level, id)));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Fresh session: forget the last signature so their first send ships
        // the full places list.
        if (e.getEntity() instanceof ServerPlayer sp)
            PlayerKnowledge.get(sp.m_284548_()).sentSignature.remove(sp.m_20148_());
    }

    /** Every world place with its raw fields + canonical known-key + holder.
     *  {@code own} is a placeholder here — the transform sets it per viewer. */
    static List<MapViewBuilder.PlaceInfo> worldPlaces(ServerLevel level, PlayerFactionData pf) {
        List<MapViewBuilder.PlaceInfo> out = new ArrayList<>();
        var bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
            // Holders, including places inherited through parent links.
            java.util.Map<String, com.alvidor.entity.npc.patrol.CityOwnership.Holder> holders = holders(level);
            com.alvidor.city.CityRuleData rule = com.alvidor.city.CityRuleData.get(level);
            for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
                String key = Settlement.key(c);
                com.alvidor.entity.npc.patrol.CityOwnership.Holder h = holders.get(key);
                // Towns show the yield of their own biome's resource.
                String yieldKey = "";
                int perDay = 0;
                if (c.town()) {
                    CityYield.Resource res = CityYield.of(
                            bs.biomeTypeAt(c.cx(), c.cz()).name().toLowerCase(java.util.Locale.ROOT), true);
                    yieldKey = res.nameKey();
                    // The daily yield depends on the city's tier and whether its rule data marks
                    // it ruined.
                    perDay = CityYield.perDay(Settlement.cityTier(c.rank()), rule.of(key).ruin);
                }
                out.add(settlement(key, c, h, pf, yieldKey, perDay));
            }
            // Villages carry no yield.
            for (CitySites.City c : CitySites.allVillages(level.m_7328_(), tdf)) {
                String key = Settlement.key(c);
                out.add(settlement(key, c, holders.get(key), pf, "", 0));
            }
        }
        // Camps: wilderness, nameless, tinted by whether they are ruined.
        for (com.alvidor.alife.Drifters.Camp c : WorldSim.get(level).camps()) {
            out.add(new MapViewBuilder.PlaceInfo(c.key(),
                    new MapViewPacket.Place("", (int) c.x, (int) c.z, (byte) 2,
                            com.alvidor.worldgen.faction.WorldFaction.WILDERNESS.ordinal(),
                            c.ruined ? 0xFF6E6A60 : 0xFFD9C08A, false, "", 0), null));
        }
        // Player beacons, tinted by their leader's color and held by that leader.
        FallenCityData fallen = FallenCityData.get(level);
        for (java.util.Map.Entry<UUID, com.alvidor.territory.TerritoryData.Beacon> e
                : com.alvidor.territory.TerritoryData.get(level).all().entrySet()) {
            UUID leader = pf.leaderOf(e.getKey());
            net.minecraft.core.BlockPos pos = e.getValue().pos();
            // A ghost beacon reads as abandoned: nameless and never flagged pvp.
            boolean abandoned = fallen.isGhost(e.getKey());
            out.add(new MapViewBuilder.PlaceInfo(PlayerKnowledge.beaconKey(e.getKey()),
                    new MapViewPacket.Place(
                            abandoned ? "" : com.alvidor.event.WorldTickHandler.beaconDisplayName(level, e.getKey()),
                            pos.m_123341_(), pos.m_123343_(), (byte) 3,
                            com.alvidor.worldgen.faction.WorldFaction.PLAYER_HELD.ordinal(),
                            0xFF000000 | pf.colorOf(leader), false, "", 0, abandoned,
                            !abandoned && com.alvidor.pvp.PvpConfig.mode()
                                    == com.alvidor.pvp.PvpConfig.Mode.CHOICE
                                    && com.alvidor.pvp.PvpStatus.isPvp(level, e.getKey()), 0),
                    leader));
        }
        // Fallen beacons that have not expired yet: nameless, with the minutes
        // left (rounded up, at least 1) as ashMin.
        long now = level.m_46467_();
        for (com.alvidor.territory.TerritoryData.Fallen f
                : com.alvidor.territory.TerritoryData.get(level).fallenSnapshot()) {
            // Expired fallen beacons and those of ghost owners are skipped.
            if (f.expireTick() <= now || fallen.isGhost(f.owner())) continue;
            // Ceiling division at 1200 ticks per minute: 1201 ticks left gives (1201 + 1199) /
            // 1200 = 2, and 1 tick left gives 1.
            int min = (int) Math.max(1, (f.expireTick() - now + 1200 - 1) / 1200);
            out.add(new MapViewBuilder.PlaceInfo(PlayerKnowledge.beaconKey(f.owner()),
                    new MapViewPacket.Place("",
                            f.pos().m_123341_(), f.pos().m_123343_(), (byte) 3,
                            com.alvidor.worldgen.faction.WorldFaction.PLAYER_HELD.ordinal(),
                            0xFF6E6A60, false, "", 0, false, false, min),
                    pf.leaderOf(f.owner())));
        }
        return out;
    }

    /** One settlement entry — a city or a village — from its roster entry. */
    private static MapViewBuilder.PlaceInfo settlement(String key, CitySites.City c,
            @javax.annotation.Nullable com.alvidor.entity.npc.patrol.CityOwnership.Holder h,
            PlayerFactionData pf, String yieldKey, int perDay) {
        // A recorded holder's faction replaces the site's generated faction.
        com.alvidor.worldgen.faction.WorldFaction f = h != null ? h.faction() : c.faction();
        // Player-held places get the holder's color; others the faction hue.
        int color = (h != null && h.player() != null)
                ? pf.colorOf(h.player())
                : 0xFF000000 | f.color;
        // Only towns are named; kind: 0=city, 1=village.
        return new MapViewBuilder.PlaceInfo(key,
                new MapViewPacket.Place(c.town() ? c.name() : "", c.cx(), c.cz(),
                        c.town() ? (byte) 0 : (byte) 1, f.ordinal(), color, false,
                        yieldKey, perDay),
                h == null ? null : h.player());
    }

    /** Effective holders: the ownership ledger, plus every linked child key
     *  without its own holder taking its parent's holder. */
    private static java.util.Map<String, com.alvidor.entity.npc.patrol.CityOwnership.Holder> holders(
            ServerLevel level) {
        java.util.Map<String, com.alvidor.entity.npc.patrol.CityOwnership.Holder> owners =
                com.alvidor.entity.npc.patrol.CityOwnership.get(level).holdersSnapshot();
        java.util.Map<String, com.alvidor.entity.npc.patrol.CityOwnership.Holder> byKey =
                new java.util.HashMap<>(owners);
        // An empty ledger gives no parent holder for a child to inherit.
        if (owners.isEmpty()) return byKey;  // no holders — no links to follow
        for (var link : com.alvidor.alife.WorldSim.get(level).parentLinksSnapshot().entrySet()) {
            // A child with its own holder keeps it.
            if (byKey.containsKey(link.getKey())) continue;
            // The parent is looked up in the raw ledger, not in byKey, so inheritance goes one hop
            // only. A child of an inheriting child gets nothing.
            var parent = owners.get(link.getValue());
            if (parent != null) byKey.put(link.getKey(), parent);
        }
        return byKey;
    }

    /** The mystery centre (Kirigiri Isle), or null without an active biome source. */
    @javax.annotation.Nullable
    private static int[] mysteryPoint() {
        var bs = KenshiBiomeSource.getActiveInstance();
        return bs == null ? null
                : com.alvidor.worldgen.KirigiriIsle.center(bs.getSeedOffset(), bs.getIslandScale());
    }

    /** Freed prisoners returning to this owner, as green dots. */
    private static void addFreed(java.util.List<MapViewPacket.Track> out, ServerLevel level, java.util.UUID owner) {
        for (double[] a : com.alvidor.squad.PrisonerData.get(level).returningPositionsOf(owner)) {
            // The dot targets its own position and carries no path and no ETA.
            out.add(new MapViewPacket.Track((byte)7, 0, (int)a[0], (int)a[1], 0x66CC66,
                    "", "", (int)a[0], (int)a[1], 0, 0, 0, -1, new int[0], new int[0]));
        }
    }

    /** Your OWN unfolded squads as owner-colored Track dots — live member
     *  centroid; folded squads and squads with no live members stay off. */
    private static void addSquads(java.util.List<MapViewPacket.Track> out, ServerLevel level,
                                  com.alvidor.factions.PlayerFactionData pf, java.util.UUID owner) {
        // The color of the owner's leader.
        int color = pf.colorOf(pf.leaderOf(owner));
        for (var sq : com.alvidor.squad.PlayerSquadData.get(level).getSquads(owner)) {
            if (sq.isFolded()) continue;
            // Only loaded, living members count toward the centroid.
            double sx = 0, sz = 0; int n = 0;
            for (var m : sq.getMembers()) {
                var e = level.m_8791_(m);
                if (e != null && e.m_6084_()) { sx += e.m_20185_(); sz += e.m_20189_(); n++; }
            }
            // No living member means no centroid, and skipping also avoids dividing by zero.
            if (n == 0) continue;
            // The cast truncates toward zero, so -3.7 becomes -3.
            int x = (int) (sx / n), z = (int) (sz / n);
            out.add(new MapViewPacket.Track((byte)8, 1, x, z, color,
                    sq.getName(), "", x, z, n, 0, 0, -1, new int[0], new int[0]));
        }
    }

    /** Target positions of campaigns currently besieging their target. */
    private static java.util.List<int[]> sieges(ServerLevel level) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        for (var c : com.alvidor.war.CampaignData.get(level).all())
            if (com.alvidor.war.siege.Besieged.atTarget(c.stage()))
                out.add(new int[]{c.target.x(), c.target.z()});
        return out;
    }

    /** The owner's first raid campaign with its route and status, or null. */
    @javax.annotation.Nullable
    private static com.alvidor.network.MapViewPacket.MyRaid myRaid(ServerLevel level, UUID owner) {
        // Only the first raid in ofOwner order is reported; later raids are ignored.
        for (var c : com.alvidor.war.CampaignData.get(level).ofOwner(owner)) {
            if (c.kind != com.alvidor.war.Campaign.Kind.RAID) continue;
            var st = c.stage();
            com.alvidor.network.MapViewPacket.RaidStatus status = switch (st) {
                case HOMEWARD, SETTLE, WITHDRAW -> com.alvidor.network.MapViewPacket.RaidStatus.RETURNING;
                case APPROACH, CAMP            -> com.alvidor.network.MapViewPacket.RaidStatus.ENCAMP;
                case BOMBARD                   -> com.alvidor.network.MapViewPacket.RaidStatus.BOMBARD;
                case ASSAULT                   -> com.alvidor.network.MapViewPacket.RaidStatus.ASSAULT;
                case OUTCOME                   -> com.alvidor.network.MapViewPacket.RaidStatus.SACK;
                default                        -> com.alvidor.network.MapViewPacket.RaidStatus.OUTBOUND;
            };
            // HOMEWARD and SETTLE point the marker at the origin. WITHDRAW reads as RETURNING but
            // still points at the target.
            boolean home = st == com.alvidor.war.Stage.HOMEWARD || st == com.alvidor.war.Stage.SETTLE;
            int tx = home ? c.origin.x() : c.target.x();
            int tz = home ? c.origin.z() : c.target.z();
            // The first squad in the set's iteration order, or null when the campaign has none.
            java.util.UUID squad = c.squads().isEmpty() ? null : c.squads().iterator().next();
            return new com.alvidor.network.MapViewPacket.MyRaid((int) c.x, (int) c.z, tx, tz,
                    "\u041f\u041e\u0425\u041e\u0414: " + c.target.name(), squad, status);
        }
        return null;
    }
}
