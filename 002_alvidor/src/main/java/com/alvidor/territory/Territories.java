/*
 * Decides who controls a spot in the world and whether a player may change blocks there, using
 * stored lot claims and grace areas from TerritoryData, generated city and village plans, and
 * beacon territories. canModify checks a lot claim first, then a city, then a beacon, then a grace
 * area, and unmatched ground stays open. A beacon's radius grows with the owner's squad size and
 * is kept in TerritoryData without ever shrinking; tryActivateBeacon uses that same radius to
 * reject overlaps with cities and other beacons. The lookups and permission checks, apart from
 * tryActivateBeacon, return neutral answers on any level where territoriesApply is false.
 */
package com.alvidor.territory;

import com.alvidor.city.Enclave;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.polity.Polity;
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
import java.util.UUID;

import javax.annotation.Nullable;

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

/**
 * Территории игроков: маяки, участки, города и проверки права на
 * изменение блоков.
 */
public final class Territories {

    private Territories() {}

    /** Базовый (минимальный) радиус территории маяка. */
    public static final int BASE_RADIUS = 16;

    /** Прирост радиуса на каждого члена сквадов владельца. */
    public static final int RADIUS_PER_MEMBER = 1;

    /** Потолок радиуса. */
    public static final int MAX_RADIUS = 48;

    /** Допустимое отклонение высоты маяка от поверхности. */
    public static final int SURFACE_TOLERANCE = 4;

    public static final int HOSTILE_REP = -30;

    /** В режиме континентов высота берётся из генератора рельефа, иначе — из карты высот. */
    public static int naturalSurfaceY(ServerLevel level, int x, int z) {
        // In continents mode the height comes from a freshly built density function for the active
        // biome source's parameters, not from blocks in the level. Otherwise it is read from the
        // level's WORLD_SURFACE heightmap.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            return new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()).surfaceHeightAt(x, z);
        }
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /** Территории действуют только в верхнем мире. */
    public static boolean territoriesApply(ServerLevel level) {
        return level == level.m_7654_().m_129783_();
    }

    /**
     * Works only in continents mode, where it builds a CityPlan for each CitySites.nearby
     * candidate and returns the first whose territory contains x,z. In any other mode it returns
     * null.
     */
    public static CitySites.City cityAt(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) {
            return null;
        }
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            long seed = level.m_7328_();
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            for (CitySites.City c : CitySites.nearby(seed, x, z, tdf)) {
                if (CityPlan.of(c, seed).inTerritory(x, z)) {
                    return c;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The radius passed to ownerAt comes from heldRadius, so a lookup uses the stored radius and
     * never recounts squads or changes stored data.
     */
    public static UUID beaconOwnerAt(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) {
            return null;
        }
        TerritoryData td = TerritoryData.get(level);
        return td.ownerAt(x, z, o -> heldRadius(td, o));
    }

    /**
     * A stored radius below BASE_RADIUS, such as 5, still yields 16.
     */
    public static int heldRadius(TerritoryData td, UUID owner) {
        return Math.max(BASE_RADIUS, td.claimedRadius(owner));
    }

    public static boolean playerInOwnTerritory(ServerLevel level, Player player) {
        // A null owner gives false, because the player's UUID never equals null.
        return player.m_20148_().equals(beaconOwnerAt(level, player.m_146903_(), player.m_146907_()));
    }

    /** Радиус, заработанный численностью сквадов владельца. */
    public static int earnedRadius(PlayerSquadData squads, UUID owner) {
        // For example, squads of 5, 4 and 7 members total 16, giving 16 + 16 = 32; 40 members
        // would give 56, which is clamped to 48.
        int members = 0;
        for (Squad s : squads.getSquads(owner)) {
            members += s.getMembers().size();
        }
        return Math.min(MAX_RADIUS, BASE_RADIUS + members * RADIUS_PER_MEMBER);
    }

    /** Текущий радиус маяка; заработанный прирост закрепляется и уже не уменьшается. */
    public static int beaconRadius(ServerLevel level, UUID owner) {
        // This has a side effect: an earned radius above the stored one is written back. If squads
        // later shrink, the stored value wins; for example, with 30 held and 20 earned the result
        // is 30.
        int earned = earnedRadius(PlayerSquadData.get(level), owner);
        TerritoryData td = TerritoryData.get(level);
        int held = td.claimedRadius(owner);
        if (earned > held) {
            td.setClaimedRadius(owner, earned);
            return earned;
        }
        return Math.max(BASE_RADIUS, held);
    }

    /**
     * The first matching layer decides: a claim, then a city, then a beacon, then a grace area. A
     * claim that does not grant access falls through to the later layers for the same position.
     */
    public static boolean canModify(ServerLevel level, Player player, BlockPos pos) {
        if (!territoriesApply(level)) {
            return true;
        }
        TerritoryData data = TerritoryData.get(level);
        TerritoryData.Claim cl = data.claimAt(pos.m_123341_(), pos.m_123343_());
        if (cl != null) {
            if (playerHostileTo(level, cl.owner(), cl.faction())) {
                // Владелец враждебен фракции участка: сначала арест, затем конфискация.
                long today = level.m_46468_() / 24000L;
                // A warDay from 0 up to today means an arrest is already running, and
                // Enclave.state turns the elapsed days into a state. When the state is SEIZED the
                // claim is deleted and the position is judged by the later layers; otherwise only
                // the lot owner keeps access.
                if (cl.warDay() >= 0L && cl.warDay() <= today) {
                    if (Enclave.state(true, today - cl.warDay(), 0L) == Enclave.State.SEIZED) {
                        data.removeClaim(cl);
                        EventJournal.write("house",
                                "конфискован: " + cl.owner()
                                + " лот " + cl.x0() + "," + cl.z0()
                                + " фракция " + cl.faction());
                        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cl.owner());
                        if (owner != null) {
                            owner.m_213846_(Component.m_237115_("alvidor.msg.house.confiscated")
                                    .m_130940_(ChatFormatting.RED));
                        }
                    } else if (cl.owner().equals(player.m_20148_())) {
                        return true;
                    }
                } else {
                    // With no arrest yet, or a warDay set in the future, the claim is swapped for
                    // a copy stamped with today. The current player gets no access from the claim
                    // in this call.
                    data.removeClaim(cl);
                    data.addClaim(cl.withWarDay(today));
                    EventJournal.write("house",
                            "арест: " + cl.owner() + " лот " + cl.x0() + ","
                            + cl.z0() + " фракция " + cl.faction());
                    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cl.owner());
                    if (owner != null) {
                        owner.m_213846_(Component.m_237110_("alvidor.msg.house.arrested", 3L)
                                .m_130940_(ChatFormatting.RED));
                    }
                }
            } else {
                // Вражды нет — арест снимается.
                if (cl.warDay() >= 0L) {
                    cl = cl.withWarDay(-1L);
                    data.addClaim(cl);
                }
                // After any arrest is cleared, the owner is allowed in, and everyone else is
                // judged by the later layers.
                if (cl.owner().equals(player.m_20148_())) {
                    return true;
                }
            }
        }
        CitySites.City city = cityAt(level, pos.m_123341_(), pos.m_123343_());
        // A city held by a player admits only that holder's polity, and a city with no player
        // holder refuses everyone.
        if (city != null) {
            UUID cityHolder = CityOwnership.playerHolderOf(level, city);
            if (cityHolder != null) {
                return isOwnerOrAlly(level, cityHolder, player.m_20148_());
            }
            return false;
        }
        UUID owner = beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        if (owner != null) {
            return isOwnerOrAlly(level, owner, player.m_20148_());
        }
        // Grace areas are checked against the level's current game time, so they only count while
        // still in effect.
        UUID graceOwner = data.graceOwnerAt(pos.m_123341_(), pos.m_123343_(), level.m_46467_());
        if (graceOwner != null) {
            return isOwnerOrAlly(level, graceOwner, player.m_20148_());
        }
        return true;
    }

    public static boolean isOwnerOrAlly(ServerLevel level, UUID owner, UUID player) {
        // The alliance rule lives in Polity.same, so canModify and isOwnerOrAllyAt share it.
        return Polity.same(level, owner, player);
    }

    @Nullable
    public static UUID privateOwnerAt(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) {
            return null;
        }
        TerritoryData data = TerritoryData.get(level);
        TerritoryData.Claim cl = data.claimAt(x, z);
        if (cl != null) {
            return cl.owner();
        }
        CitySites.City city = cityAt(level, x, z);
        if (city != null && CityOwnership.playerHolderOf(level, city) != null) {
            return null;
        }
        UUID owner = beaconOwnerAt(level, x, z);
        return owner != null ? owner : data.graceOwnerAt(x, z, level.m_46467_());
    }

    /**
     * True only where there is no claim and no city, and the beacon or grace owner is a ghost in
     * FallenCityData. When no fallen cities are recorded, the territory data is not read at all.
     */
    public static boolean abandonedAt(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) {
            return false;
        }
        FallenCityData fallen = FallenCityData.get(level);
        if (fallen.all().isEmpty()) {
            return false;
        }
        TerritoryData data = TerritoryData.get(level);
        if (data.claimAt(x, z) == null && cityAt(level, x, z) == null) {
            UUID owner = beaconOwnerAt(level, x, z);
            if (owner == null) {
                owner = data.graceOwnerAt(x, z, level.m_46467_());
            }
            return fallen.isGhost(owner);
        }
        return false;
    }

    public static boolean isOwnerOrAllyAt(ServerLevel level, UUID player, BlockPos pos) {
        // Only beacon territory counts here; claims, cities and grace areas are ignored.
        UUID owner = beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        return owner != null && isOwnerOrAlly(level, owner, player);
    }

    public static boolean playerHostileTo(ServerLevel level, UUID player, int worldFactionOrdinal) {
        // The int indexes WorldFaction.values() directly, so an ordinal outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        WorldFaction wf = WorldFaction.values()[worldFactionOrdinal];
        FactionId fid = wf.toFactionId();
        return FactionManager.get(level).hostileToPlayer(player, fid);
    }

    /**
     * The outcomes of tryActivateBeacon, which returns the first failing check in the order the
     * checks run.
     */
    public enum BeaconResult {
        /** Маяк активирован. */
        OK,
        /** У игрока уже есть активный маяк. */
        ALREADY_HAVE,
        /** Пересекается с территорией города или деревни. */
        OVERLAP_CITY,
        /** Пересекается с чужим маяком. */
        OVERLAP_BEACON,
        /** Только на поверхности — не в воздухе и не под землёй. */
        NOT_SURFACE,
        /** Над маяком должно быть открытое небо. */
        NO_SKY,
        /** На этом месте ещё действует кулдаун. */
        TOO_SOON
    }

    /**
     * Активировать маяк на {@code pos} для {@code owner}. Территория не должна
     * пересекаться с городами и деревнями и с территориями чужих маяков.
     */
    public static BeaconResult tryActivateBeacon(ServerLevel level, UUID owner, BlockPos pos) {
        // Cheap checks run first: an existing beacon, height, sky and cooldown. For example, with
        // a natural surface at 70, a beacon at 74 passes the height check and one at 75 fails with
        // NOT_SURFACE.
        TerritoryData data = TerritoryData.get(level);
        if (data.beaconOf(owner) != null) return BeaconResult.ALREADY_HAVE;

        if (Math.abs(pos.m_123342_() - naturalSurfaceY(level, pos.m_123341_(), pos.m_123343_())) > SURFACE_TOLERANCE)
            return BeaconResult.NOT_SURFACE;

        if (!level.m_45527_(pos.m_7494_())) return BeaconResult.NO_SKY;

        if (data.fallenCooldownAt(pos.m_123341_(), pos.m_123343_(), level.m_46467_(), owner))
            return BeaconResult.TOO_SOON;

        // beaconRadius may write a larger stored radius here even if activation fails later.
        int newRadius = beaconRadius(level, owner);

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            long seed = level.m_7328_();
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

            List<CityPlan> plans = new ArrayList<>();
            // The candidates are every named city plus the villages from a 3×3 block of 1500-wide
            // cells around the beacon. floorDiv keeps negative coordinates in the right cell; for
            // example, x = -10 falls in cell -1, not 0.
            List<CitySites.City> cand = new ArrayList<>(CitySites.named(seed, tdf));
            // Деревни из соседних ячеек сетки 3×3.
            int cellSize = 1500;
            int gx = Math.floorDiv(pos.m_123341_(), cellSize);
            int gz = Math.floorDiv(pos.m_123343_(), cellSize);
            for (int ox = -1; ox <= 1; ox++)
                for (int oz = -1; oz <= 1; oz++)
                    cand.addAll(CitySites.villagesIn(seed, gx + ox, gz + oz, tdf));
            for (CitySites.City c : cand) {
                // Грубый отсев по расстоянию до построения плана.
                long dx = c.cx() - pos.m_123341_(), dz = c.cz() - pos.m_123343_();
                // The squared distances use long arithmetic. For example, a city radius of 100
                // with newRadius 16 gives reach 144, so a centre at dx = dz = 100 (20000 ≤ 20736)
                // gets a plan built.
                long reach = c.radius() + 20 + newRadius + 8;
                if (dx * dx + dz * dz <= reach * reach) {
                    plans.add(CityPlan.of(c, seed));
                }
            }
            // Проверка квадрата территории с шагом 2.
            for (int x = pos.m_123341_() - newRadius; x <= pos.m_123341_() + newRadius; x += 2)
                for (int z = pos.m_123343_() - newRadius; z <= pos.m_123343_() + newRadius; z += 2) {
                    for (var p : plans) if (p.inTerritory(x, z)) return BeaconResult.OVERLAP_CITY;
                }
        }

        // Чужой маяк: квадраты территорий (по Чебышёву) не должны пересекаться.
        for (var e : data.all().entrySet()) {
            if (e.getKey().equals(owner)) continue;
            int rOther = beaconRadius(level, e.getKey());
            BlockPos otherPos = e.getValue().pos();
            if (Math.abs(otherPos.m_123341_() - pos.m_123341_()) <= newRadius + rOther && Math.abs(otherPos.m_123343_() - pos.m_123343_()) <= newRadius + rOther)
                return BeaconResult.OVERLAP_BEACON;
        }

        // This is reached only after every check has passed, so a failed attempt never stores a
        // beacon.
        data.activate(owner, pos);
        return BeaconResult.OK;
    }

    /**
     * Mobs are barred in beacon territory, active grace areas and any city, whether or not a
     * player holds it.
     */
    public static boolean mobProtected(ServerLevel level, int x, int z) {
        if (!territoriesApply(level)) {
            return false;
        }
        if (beaconOwnerAt(level, x, z) != null) {
            return true;
        }
        if (TerritoryData.get(level).graceOwnerAt(x, z, level.m_46467_()) != null) {
            return true;
        }
        return cityAt(level, x, z) != null;
    }

    public static ServerLevel serverLevel(Level level) {
        // For any other Level, this falls back to the current server's m_129783_ level, and
        // returns null when no server is running.
        if (level instanceof ServerLevel sl) {
            return sl;
        }
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        return srv == null ? null : srv.m_129783_();
    }

}
