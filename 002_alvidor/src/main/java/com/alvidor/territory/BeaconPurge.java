package com.alvidor.territory;

import com.alvidor.AlviDor;
import com.alvidor.animal.AnimalKeepEvents;
import com.alvidor.block.CityBeaconBlock;
import com.alvidor.city.HolderPresence;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.event.WorldTickHandler;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpStatus;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.war.Campaigns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Снос маяков, чьи хозяева давно не заходили: горожане хозяина убираются,
 * прочие его мобы уходят со службы, территория освобождается, блок маяка снимается.
 */
public final class BeaconPurge {

    private BeaconPurge() {}

    /**
     * Кандидат на снос. {@code absentMs} — {@code -1}, если заходы хозяина
     * и его фракции не известны совсем.
     */
    public record Afk(UUID owner, BlockPos pos, String name, long absentMs, int residents) {}

    private static final long DAY_MS = 86_400_000L;

    /**
     * Маяки, у которых ни хозяин, ни кто-либо из его фракции не онлайн и не
     * заходили дольше {@code days} дней (или не заходили вовсе). Сначала —
     * отсутствующие дольше всех.
     */
    public static List<Afk> find(MinecraftServer server, int days) {
        ServerLevel ow = server.m_129783_();
        long now = System.currentTimeMillis();
        HolderPresence pres = HolderPresence.get(ow);
        PlayerFactionData pf = PlayerFactionData.get(ow);
        FallenCityData fallen = FallenCityData.get(ow);
        PlayerSquadData psd = PlayerSquadData.get(server);
        List<Afk> out = new ArrayList<>();
        for (Map.Entry<UUID, TerritoryData.Beacon> e : TerritoryData.get(ow).all().entrySet()) {
            UUID owner = e.getKey();
            // Ghost owners of fallen cities are never offered for purge.
            if (fallen.isGhost(owner)) continue;
            // присутствие любого члена фракции и её лидера держит маяк
            UUID leader = pf.leaderOf(owner);
            // A copy is made so adding the leader leaves the list from membersOf untouched.
            List<UUID> crew = new ArrayList<>(pf.membersOf(leader));
            crew.add(leader);
            boolean online = false;
            boolean known = false;
            long last = 0L;
            for (UUID u : crew) {
                // One online member keeps the beacon, so the rest need not be checked.
                if (server.m_6846_().m_11259_(u) != null) { online = true; break; }
                if (pres.known(u)) {
                    known = true;
                    // This keeps the most recent visit among known members; unknown members do not
                    // lower it.
                    last = Math.max(last, pres.lastSeen(u, 0L));
                }
            }
            if (online) continue;
            // -1 means nobody in the crew was ever seen, and such beacons are always listed.
            long absent = known ? now - last : -1L;
            // days is widened to long by DAY_MS. For example, 30 days is 2_592_000_000 ms, which
            // is beyond the int range.
            if (known && absent <= days * DAY_MS) continue;
            int residents = 0;
            for (Squad s : psd.getSquads(owner)) {
                if (s.getCategory() == Squad.Category.CITY) residents += s.getMembers().size();
            }
            out.add(new Afk(owner, e.getValue().pos(),
                    WorldTickHandler.beaconDisplayName(ow, owner), absent, residents));
        }
        // Longest absence comes first. -1 maps to Long.MAX_VALUE so never-seen beacons sort ahead
        // of all others.
        out.sort((a, b) -> Long.compare(
                b.absentMs() < 0 ? Long.MAX_VALUE : b.absentMs(),
                a.absentMs() < 0 ? Long.MAX_VALUE : a.absentMs()));
        return out;
    }

    /**
     * Снести маяк. Горожане помечаются через {@link PlayerSquadData#markPurged},
     * найденные в загруженных мирах убираются сразу; прочие мобы хозяина
     * получают {@link KenshiMobBase#leavePlayerService()}.
     *
     * @return сколько горожан убрано сразу
     */
    public static int purge(MinecraftServer server, Afk a) {
        ServerLevel ow = server.m_129783_();
        UUID owner = a.owner();
        PlayerSquadData psd = PlayerSquadData.get(server);

        // Residents are collected before the squads are cleared below, because clearing loses the
        // membership.
        Set<UUID> residents = new HashSet<>();
        for (Squad s : psd.getSquads(owner)) {
            if (s.getCategory() == Squad.Category.CITY) residents.addAll(s.getMembers());
        }
        for (UUID r : residents) psd.markPurged(r);
        // This clears the list returned by getSquads, dropping all of the owner's squads.
        psd.getSquads(owner).clear();
        psd.m_77762_();      // пометить данные изменёнными
        Campaigns.ownerDied(server, owner);
        AnimalKeepEvents.ownerGone(server, owner);

        // Мобы хозяина: горожан убрать, остальных отпустить со службы.
        List<KenshiMobBase> mine = new ArrayList<>();
        // Mobs are collected first and changed afterwards, so no entity collection is modified
        // while it is being walked. Only loaded entities are seen.
        for (ServerLevel lvl : server.m_129785_()) {
            for (Entity e : lvl.m_8583_()) {
                if (e instanceof KenshiMobBase m
                        && m.getOwnerUUID().map(owner::equals).orElse(false)) {
                    mine.add(m);
                }
            }
        }
        int removed = 0;
        for (KenshiMobBase m : mine) {
            if (residents.contains(m.m_20148_())) {
                // The purge mark is cleared only for residents removed here. Residents not found
                // stay marked.
                psd.takePurged(m.m_20148_());
                m.m_146870_();
                removed++;
            } else {
                m.leavePlayerService();
            }
        }

        UUID leader = PlayerFactionData.get(ow).leaderOf(owner);
        // Cities are returned only when the owner leads their own faction.
        if (leader.equals(owner)) PvpStatus.returnCities(ow, leader);

        TerritoryData.get(ow).releaseOwner(owner);
        // снять блок маяка, если он ещё стоит
        if (ow.m_46749_(a.pos()) && ow.m_8055_(a.pos()).m_60734_() instanceof CityBeaconBlock) {
            ow.m_7471_(a.pos(), false);
        }

        WorldEventLog.get(ow).add(ow, ow.m_46467_(),
                WorldEventLog.Scope.at(a.pos().m_123341_(), a.pos().m_123343_()),
                "alvidor.event.beacon_purged", a.name());
        AlviDor.LOGGER.warn(
                "[BeaconPurge] маяк {} ({}) снесён за отсутствие, жителей убрано сразу {} из {}",
                a.name(), owner, removed, residents.size());
        // This counts only residents removed now, not every resident that was marked.
        return removed;
    }
}
