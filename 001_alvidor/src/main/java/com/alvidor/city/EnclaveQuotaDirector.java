package com.alvidor.city;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.CitySites.City;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Troop soft cap per city, enforced as a server-side pass: a player whose troops
 * inside a city exceed {@link Enclave#troopQuota} for their enclaves there gets a
 * warning, and if the excess persists for {@link #GRACE_TICKS} the director logs a
 * trespassing violation via {@code LawWitnesses}; nothing is despawned or disbanded.
 *
 * The player holding the city is exempt, as is everyone while a {@link Slaughter}
 * is ongoing in that city.
 */
public final class EnclaveQuotaDirector {
    /** Grace before trespassing charges hit an over-quota city's occupier. */
    public static final int GRACE_TICKS = 20 * 60;

    private EnclaveQuotaDirector() {}

    /** Player uuid -> game time when the over-quota warning was last delivered or charged. */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    /**
     * Drops all pending warnings and grace timers.
     */
    public static void clear() { WARNED.clear(); }

    /**
     * Any tick a player is outside a city, holds it, is under a slaughter or is within quota drops
     * their entry, so the grace period restarts from zero.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129783_();

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source no city lookup is possible, so the pass is skipped.
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        TerritoryData data = TerritoryData.get(level);
        long now = level.m_46467_();
        WARNED.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Only players in this level are checked against its cities.
            if (sp.m_9236_() != level) { WARNED.remove(sp.m_20148_()); continue; }
            City city = cityAround(level, tdf, sp);
            if (city == null
                    || sp.m_20148_().equals(CityOwnership.playerHolderOf(level, city))) { WARNED.remove(sp.m_20148_()); continue; }
            // No infraction while a slaughter is ongoing in this city.
            var defRec = CityDefenseData.get(level)
                    .rec(PatrolSim.key(city));
            if (Slaughter.ongoing(defRec.lastSlaughter, now)) { WARNED.remove(sp.m_20148_()); continue; }

            int enclaves = enclavesIn(data, sp.m_20148_(), city);
            int quota = Enclave.troopQuota(enclaves);
            int troops = troopsIn(level, sp.m_20148_(), city);
            if (troops <= quota) { WARNED.remove(sp.m_20148_()); continue; }

            Long warnedAt = WARNED.get(sp.m_20148_());
            if (warnedAt == null) {
                WARNED.put(sp.m_20148_(), now);
                sp.m_5661_(Component.m_237110_(
                        "alvidor.msg.enclave.over_quota", troops, quota)
                        .m_130940_(ChatFormatting.RED), false);
            } else if (now - warnedAt >= GRACE_TICKS) {
                LawWitnesses.later(
                        sp, city,
                        Deed.ENTER_LAND);
                // Resetting the time means a further charge every GRACE_TICKS (1200 ticks) while
                // the excess lasts.
                WARNED.put(sp.m_20148_(), now); // re-charge per grace period while they keep overstaying
            }
        }
    }

    /**
     * Picks the first city whose disk holds the player's block x/z, edge included: dx 3, dz 4,
     * radius 5 gives 25 <= 25, so inside. Squares are taken in long so large coordinates cannot
     * overflow int.
     */
    private static City cityAround(ServerLevel level, KenshiTerrainDensityFunction tdf, ServerPlayer sp) {
        for (City c : CitySites.nearby(level.m_7328_(), sp.m_146903_(), sp.m_146907_(), tdf)) {
            long dx = sp.m_146903_() - c.cx(), dz = sp.m_146907_() - c.cz();
            if (dx * dx + dz * dz <= (long) c.radius() * c.radius()) return c;
        }
        return null;
    }

    /**
     * A claim counts only if its x0/z0 corner lies within the city radius, not by overlap.
     */
    private static int enclavesIn(TerritoryData data, UUID owner, City c) {
        int n = 0;
        for (var claim : data.claims()) {
            if (!claim.owner().equals(owner)) continue;
            long dx = claim.x0() - c.cx(), dz = claim.z0() - c.cz();
            if (dx * dx + dz * dz <= (long) c.radius() * c.radius()) n++;
        }
        return n;
    }

    /**
     * Counts over the city's bounding square at full level height, with no radius test, so owned
     * mobs in the square's corners count too. Only mobs that pass the liveness check and are not
     * down are counted.
     */
    private static int troopsIn(ServerLevel level, UUID owner, City c) {
        AABB box = new AABB(
                c.cx() - c.radius(), level.m_141937_(), c.cz() - c.radius(),
                c.cx() + c.radius(), level.m_151558_(),     c.cz() + c.radius());
        int n = 0;
        for (KenshiMobBase mob : level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && !m.isDown())) {
            if (mob.getOwnerUUID().map(owner::equals).orElse(false)) n++;
        }
        return n;
    }
}
