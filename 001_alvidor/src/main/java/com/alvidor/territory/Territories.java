/*
 * Decides who may change blocks where in the overworld and where a player's territory beacon may
 * be placed. canModify checks, in order, the claim at a position in TerritoryData, any generated
 * city territory from CitySites and CityPlan, beacon territories, and grace areas; claims can go
 * to war and be seized when their owner's reputation with the claim's faction drops. A beacon's
 * radius grows with the owner's squad members and is stored in TerritoryData, where this code only
 * ever raises it. tryActivateBeacon checks a placement against the surface, the sky, a cooldown,
 * cities and other beacons before recording it.
 */
package com.alvidor.territory;

import com.alvidor.city.Enclave;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Territories {
    public static final int BASE_RADIUS = 16;
    public static final int RADIUS_PER_MEMBER = 1;
    public static final int MAX_RADIUS = 48;
    public static final int SURFACE_TOLERANCE = 4;
    public static final long FALLEN_COOLDOWN_TICKS = 72_000L;
    /**
     * Reputation below this counts as hostile for factions that are not raiders.
     */
    public static final int HOSTILE_REP = -30;

    private Territories() {}

    /**
     * In continents mode the height comes from the terrain function, so player-built blocks do not
     * raise it; otherwise the world-surface heightmap is used, which does include placed blocks.
     */
    public static int naturalSurfaceY(ServerLevel level, int x, int z) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            return new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()).surfaceHeightAt(x, z);
        }
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /**
     * Compares by identity with the server's overworld, so every territory rule is switched off in
     * other levels.
     */
    public static boolean territoriesApply(ServerLevel level) {
        return level == level.m_7654_().m_129783_();
    }

    /**
     * Returns a city only in continents mode: the first nearby site whose planned territory
     * contains the point, or null.
     */
    public static CitySites.City cityAt(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) return null;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || !KenshiBiomeComputer.isContinents()) return null;
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.nearby(seed, x, z, tdf))
            if (CityPlan.of(c, seed).inTerritory(x, z)) return c;
        return null;
    }

    public static UUID beaconOwnerAt(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) return null;
        TerritoryData td = TerritoryData.get(level);
        // Uses heldRadius rather than beaconRadius, so a lookup neither recounts squads nor writes
        // the stored radius.
        return td.ownerAt(x, z, o -> heldRadius(td, o));
    }

    public static int heldRadius(TerritoryData td, UUID owner) {
        // With nothing claimed yet, claimedRadius gives a smaller value and the result is 16.
        return Math.max(BASE_RADIUS, td.claimedRadius(owner));
    }

    public static boolean playerInOwnTerritory(ServerLevel level, Player player) {
        return player.m_20148_().equals(beaconOwnerAt(level, player.m_146903_(), player.m_146907_()));
    }

    /**
     * For example, 10 squad members earn 26, and 40 members earn 56, which is capped at 48; if the
     * stored radius is 30 and membership drops to 5 (earned 21), 30 is still returned.
     */
    public static int beaconRadius(ServerLevel level, UUID owner) {
        int members = 0;
        for (Squad s : PlayerSquadData.get(level).getSquads(owner)) members += s.getMembers().size();
        int earned = Math.min(MAX_RADIUS, BASE_RADIUS + members * RADIUS_PER_MEMBER);
        TerritoryData td = TerritoryData.get(level);
        int held = td.claimedRadius(owner);
        // The claimed radius only ever grows; losing members does not shrink it.
        if (earned > held) { td.setClaimedRadius(owner, earned); return earned; }
        return Math.max(BASE_RADIUS, held);
    }

    public static boolean canModify(ServerLevel level, Player player, BlockPos pos) {
        if (!territoriesApply(level)) return true;
        TerritoryData data = TerritoryData.get(level);
        TerritoryData.Claim cl = data.claimAt(pos.m_123341_(), pos.m_123343_());
        if (cl != null) {
            // The hostility checked is between the claim's owner and the claim's own faction, not
            // the acting player.
            if (playerHostileTo(level, cl.owner(), cl.faction())) {
                // Day index from the level's day time; for example, 50000 gives day 2.
                long today = level.m_46468_() / 24000L;
                // First hostile contact starts the war countdown; once it runs out the claim is seized.
                if (cl.warDay() < 0L) {
                    // The claim is removed and added again with the war day set, so the countdown
                    // is stored in TerritoryData.
                    data.removeClaim(cl);
                    data.addClaim(cl.withWarDay(today));
                    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cl.owner());
                    if (owner != null) owner.m_213846_(Component.m_237110_("alvidor.msg.house.arrested",
                            new Object[]{3L}).m_130940_(ChatFormatting.RED));
                } else if (Enclave.state(true, today - cl.warDay(), 0L) == Enclave.State.SEIZED) {
                    data.removeClaim(cl);
                    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cl.owner());
                    if (owner != null) owner.m_213846_(Component.m_237115_("alvidor.msg.house.confiscated")
                            .m_130940_(ChatFormatting.RED));
                } else if (cl.owner().equals(player.m_20148_())) {
                    return true;
                }
            } else if (cl.owner().equals(player.m_20148_())) {
                return true;
            }
        }
        CitySites.City city = cityAt(level, pos.m_123341_(), pos.m_123343_());
        // Inside a city, only its holder or an ally may build; a city with no player holder
        // refuses everyone.
        if (city != null) {
            UUID cityHolder = CityOwnership.playerHolderOf(level, city);
            if (cityHolder != null) return isOwnerOrAlly(level, cityHolder, player.m_20148_());
            return false;
        }
        UUID owner = beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        if (owner != null) return isOwnerOrAlly(level, owner, player.m_20148_());
        // Grace areas are looked up by game time, so they take part only while TerritoryData still
        // reports an owner for that tick.
        UUID graceOwner = data.graceOwnerAt(pos.m_123341_(), pos.m_123343_(), level.m_46467_());
        if (graceOwner != null) return isOwnerOrAlly(level, graceOwner, player.m_20148_());
        // Land with no claim, city, beacon or grace owner is open to all.
        return true;
    }

    public static boolean isOwnerOrAlly(ServerLevel level, UUID owner, UUID player) {
        if (owner.equals(player)) return true;
        PlayerFactionData pf = PlayerFactionData.get(level);
        // Two players are allies when leaderOf gives equal values for both.
        return pf.leaderOf(owner).equals(pf.leaderOf(player));
    }

    public static boolean isOwnerOrAllyAt(ServerLevel level, UUID player, BlockPos pos) {
        UUID owner = beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        return owner != null && isOwnerOrAlly(level, owner, player);
    }

    /**
     * Raider factions need a reputation of at least 20 to not be hostile; for example, reputation
     * 0 is hostile to raiders but not to a faction that uses the -30 threshold.
     */
    public static boolean playerHostileTo(ServerLevel level, UUID player, int worldFactionOrdinal) {
        WorldFaction wf = WorldFaction.values()[worldFactionOrdinal];
        FactionId fid = wf.toFactionId();
        if (fid == FactionId.NONE) return false;
        int threshold = fid.isRaider() ? 20 : HOSTILE_REP;
        return FactionManager.get(level).getPlayerReputation(player, fid) < threshold;
    }

    public enum BeaconResult { OK, ALREADY_HAVE, OVERLAP_CITY, OVERLAP_BEACON, NOT_SURFACE, NO_SKY, TOO_SOON }

    /**
     * Checks run in order, and the first one that fails decides the result; nothing is recorded
     * unless all pass.
     */
    public static BeaconResult tryActivateBeacon(ServerLevel level, UUID owner, BlockPos pos) {
        TerritoryData data = TerritoryData.get(level);
        if (data.beaconOf(owner) != null) return BeaconResult.ALREADY_HAVE;
        int surfY = naturalSurfaceY(level, pos.m_123341_(), pos.m_123343_());
        // For example, with the surface at 70, a beacon at y 75 is 5 away, more than 4, so the
        // result is NOT_SURFACE.
        if (Math.abs(pos.m_123342_() - surfY) > SURFACE_TOLERANCE) return BeaconResult.NOT_SURFACE;
        if (!level.m_45527_(pos.m_7494_())) return BeaconResult.NO_SKY;
        if (data.fallenCooldownAt(pos.m_123341_(), pos.m_123343_(), level.m_46467_(), owner))
            return BeaconResult.TOO_SOON;
        // This call can raise the owner's stored radius even when a later check rejects the
        // placement.
        int r = beaconRadius(level, owner);
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            long seed = level.m_7328_();
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            List<CityPlan> plans = new java.util.ArrayList<>();
            List<CitySites.City> cand = new java.util.ArrayList<>(CitySites.named(seed, tdf));
            // Villages are looked up in the 3x3 grid of village cells around the beacon.
            int vc = 1500; int gx = Math.floorDiv(pos.m_123341_(), vc); int gz = Math.floorDiv(pos.m_123343_(), vc);
            for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) cand.addAll(CitySites.villagesIn(seed, gx + ox, gz + oz, tdf));
            for (CitySites.City c : cand) {
                long dx = c.cx() - pos.m_123341_(), dz = c.cz() - pos.m_123343_();
                // Only cities whose centre lies within their radius plus 20, plus the beacon
                // radius plus 8, get a plan; for a city radius of 100 and r 16, that is 144
                // blocks.
                long reach = c.radius() + 20 + r + 8;
                if (dx * dx + dz * dz <= reach * reach) plans.add(CityPlan.of(c, seed));
            }
            // Samples every second block of the beacon's square against each nearby plan.
            for (int x = pos.m_123341_() - r; x <= pos.m_123341_() + r; x += 2) {
                for (int z = pos.m_123343_() - r; z <= pos.m_123343_() + r; z += 2) {
                    for (CityPlan p : plans)
                        if (p.inTerritory(x, z)) return BeaconResult.OVERLAP_CITY;
                }
            }
        }
        for (Map.Entry<UUID, TerritoryData.Beacon> e : data.all().entrySet()) {
            if (e.getKey().equals(owner)) continue;
            // Other beacons' radii are recomputed here, which may also raise their stored values.
            int r2 = beaconRadius(level, e.getKey());
            BlockPos bp = e.getValue().pos();
            // Square overlap per axis: with r 16 and r2 20, beacons no more than 36 apart on both
            // x and z clash.
            if (Math.abs(bp.m_123341_() - pos.m_123341_()) <= r + r2
                    && Math.abs(bp.m_123343_() - pos.m_123343_()) <= r + r2) return BeaconResult.OVERLAP_BEACON;
        }
        data.activate(owner, pos);
        return BeaconResult.OK;
    }

    public static boolean mobProtected(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) return false;
        if (beaconOwnerAt(level, x, z) != null) return true;
        if (TerritoryData.get(level).graceOwnerAt(x, z, level.m_46467_()) != null) return true;
        return cityAt(level, x, z) != null;
    }

    /**
     * A non-server level falls back to the running server's overworld, or null when no server is
     * running.
     */
    public static ServerLevel serverLevel(Level level) {
        if (level instanceof ServerLevel sl) return sl;
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        return srv == null ? null : srv.m_129783_();
    }
}
