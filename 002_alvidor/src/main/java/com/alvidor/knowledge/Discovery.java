package com.alvidor.knowledge;

import com.alvidor.alife.Drifters;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.util.WorldNames;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * What a player has SEEN counts. Walk close to a place and you know it —
 * it stays known even when you leave, which is how a map fills in piecemeal. So
 * discovery is PRESENCE based: each tick a player's position is tested against
 * the sight radius of nearby places.
 */
public final class Discovery {

    /** Radius within which a player discovers a place. */
    public static final int SIGHT = 160;

    private Discovery() {}

    /**
     * Teaches every player the places within sight of them: named cities (with a
     * chat notice on first discovery), villages in the surrounding grid cells,
     * camps and beacons.
     */
    public static void tick(ServerLevel level) {
        // With no players there is nothing to learn, so return before loading the knowledge,
        // simulation and territory data.
        if (level.m_6907_().isEmpty()) return;
        PlayerKnowledge know = PlayerKnowledge.get(level);
        var bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        // Without an active biome source tdf stays null. City and village discovery is then
        // skipped for every player, but camps and beacons are still tested.
        var tdf = bs == null ? null : new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        WorldSim sim = WorldSim.get(level);
        // Fetched once, outside the player loop, and shared by every player this tick.
        java.util.Map<java.util.UUID, com.alvidor.territory.TerritoryData.Beacon> beacons =
                com.alvidor.territory.TerritoryData.get(level).all();
        long seed = level.m_7328_();
        for (ServerPlayer p : level.m_6907_()) {
            double px = p.m_20185_();
            double pz = p.m_20189_();
            if (tdf != null) {
                // Named cities count as seen from their edge, not just within SIGHT of the centre.
                for (com.alvidor.worldgen.city.CitySites.City c
                        : com.alvidor.worldgen.city.CitySites.named(seed, tdf)) {
                    // A city of radius 200 is seen from 232 blocks, while one of radius 100 keeps
                    // SIGHT, since max(160, 132) = 160. The chat notice only follows a true result
                    // from learn, so an already known city stays silent.
                    if (near(px, pz, c.cx(), c.cz(), Math.max(SIGHT, c.radius() + 32))
                            && know.learn(p.m_20148_(), Settlement.key(c))) {
                        p.m_5661_(Component.m_237110_("alvidor.msg.discovered",
                                WorldNames.of(c.name())), true);
                    }
                }
                // Villages: scan the player's own 1500-block cell and its +-1 ring
                // for anything inside SIGHT.
                int gx = Math.floorDiv((int) px, 1500);
                int gz = Math.floorDiv((int) pz, 1500);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (com.alvidor.worldgen.city.CitySites.City c
                                : com.alvidor.worldgen.city.CitySites.villagesIn(seed, gx + dx, gz + dz, tdf)) {
                            if (near(px, pz, c.cx(), c.cz(), SIGHT)) know.learn(p.m_20148_(), Settlement.key(c));
                        }
                    }
                }
            }
            // Camps are presence-seen.
            for (Drifters.Camp c : sim.camps()) {
                // These checks run whether or not tdf exists.
                if (near(px, pz, c.x, c.z, SIGHT)) know.learn(p.m_20148_(), c.key());
            }
            // Beacons within sight are learned too.
            for (java.util.Map.Entry<java.util.UUID, com.alvidor.territory.TerritoryData.Beacon> e
                    : beacons.entrySet()) {
                net.minecraft.core.BlockPos pos = e.getValue().pos();
                if (near(px, pz, pos.m_123341_(), pos.m_123343_(), SIGHT)) {
                    know.learn(p.m_20148_(), PlayerKnowledge.beaconKey(e.getKey()));
                }
            }
        }
    }

    /** Reveals one random not-yet-known named city to a player. Returns it, or
     *  null if there is no active biome source or all are already known. */
    @javax.annotation.Nullable
    public static com.alvidor.worldgen.city.CitySites.City revealRandom(ServerPlayer p) {
        ServerLevel level = p.m_284548_().m_7654_().m_129783_();
        var bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        var tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        PlayerKnowledge know = PlayerKnowledge.get(level);
        // Filter against the same known set the map view uses, which also draws on the faction
        // data.
        java.util.Set<String> known = know.placesOf(PlayerFactionData.get(level), p.m_20148_());
        java.util.List<com.alvidor.worldgen.city.CitySites.City> left = new java.util.ArrayList<>();
        for (com.alvidor.worldgen.city.CitySites.City c
                : com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            if (!known.contains(Settlement.key(c))) left.add(c);
        }
        if (left.isEmpty()) return null;
        // The bound is at least 1 because an empty list returned above.
        var c = left.get(p.m_217043_().m_188503_(left.size()));
        // Unlike tick, no chat notice is sent here; the caller receives the city.
        know.learn(p.m_20148_(), Settlement.key(c));
        return c;
    }

    /**
     * Squared distances avoid a square root. A point exactly r away counts as near.
     */
    private static boolean near(double px, double pz, double x, double z, double r) {
        double dx = x - px;
        double dz = z - pz;
        return dx * dx + dz * dz <= r * r;
    }
}
